import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the billing server that the activation request (ActivationRequest) posts to: it
 * listens on 127.0.0.1, reads the form body and answers unpaid, status 115 (service not ordered).
 * Only a test's own call to answerPaid makes it answer paid (status 1300).
 */
public class BillingServer implements HttpHandler
{
    private final HttpServer server;
    private volatile String status = "115";
    volatile String lastRequest;

    public BillingServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        lastRequest = body.toString("UTF-8");
        byte[] answer = ("hRet=0&status=" + status + "&").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    void answerPaid()
    {
        status = "1300";
    }

    void stop()
    {
        server.stop(0);
    }

    /** Runs beside the game: java -cp target/game.jar BillingServer [port], 8088 by default. */
    public static void main(String[] args) throws IOException
    {
        new BillingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
    }
}

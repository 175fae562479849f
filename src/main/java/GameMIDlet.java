/*
 * Builds the shared game data and canvas and shows a splash screen first; startGame then launches
 * the frame loop on its own thread and switches the display to the game canvas. Each frame
 * increments frameCount, calls ActivationScreen.handleKey while ActivationScreen.activated is set,
 * sleeps frameDelay milliseconds and asks the game canvas to repaint.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
    private static short frameDelay = 100;
    static int frameCount = 0;
    static GameMIDlet instance;
    static MainCanvas gameScreen = new MainCanvas();
    private Thread gameThread;
    static ActivationRequest gameData;

    final void startGame() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public GameMIDlet() {
        gameData = new ActivationRequest();
        instance = this;
        final SplashCanvas splashScreen = new SplashCanvas(this, gameScreen);
        Display.getDisplay(this).setCurrent(splashScreen);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(final boolean b) {
    }

    /**
     * Clearing instance after notifyDestroyed makes the loop's instance check fail, so the thread
     * ends at its next pass.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        GameMIDlet.instance = null;
    }

    @Override
    public void run() {
        // Any exception in a frame is swallowed and the loop goes on, so one failed frame never
        // stops the thread; exitApp clears instance, which ends it.
        while (GameMIDlet.instance == this) {
            try {
                ++GameMIDlet.frameCount;
                if (ActivationScreen.activated) {
                    ActivationScreen.handleKey();
                }
                Thread.sleep(GameMIDlet.frameDelay);
                GameMIDlet.gameScreen.repaint();
            }
            catch (Exception ex) {}
        }
    }
}

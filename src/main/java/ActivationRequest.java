/*
 * Sends a form-encoded POST to a billing server on a background thread and turns its reply into a
 * user-facing message in result, setting the static activated flag. Callers build the body with
 * clearParams and addParam, then call startRequest. run posts the body and reads the reply. It
 * pulls out the value between "status=" and the next "&", maps it to a message, and finally
 * switches ActivationScreen to its result state, which reads result and activated.
 */
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ActivationRequest implements Runnable {
	/**
	 * Static, so it is shared by all instances and read by ActivationScreen; it is set true only
	 * for the two status codes that map to success.
	 */
	public static boolean activated = false;
	private int responseCode = 0;
	/**
	 * Holds the raw reply, or "1" or "2" on HTTP failure or exception, and finally the message
	 * shown to the user.
	 */
	public String result = "";

	private String requestBody = "";
	private String lastResponse = "";
	private boolean running = false;

	public ActivationRequest() {
		// Loads the saved record store bytes, so ActivationScreen's persisted activation flag is
		// current before any request is made.
		ActivationScreen.loadData();
	}
	
	public final void startRequest() {
		new Thread(this).start();
	}
	
	private static int parseStatus(String s) {
		Integer i = Integer.valueOf(s);
		return i.intValue();
	}

	/**
	 * Appends key=value with an "&" separator and no URL encoding; for example addParam("a","1")
	 * then addParam("b","2") gives "a=1&b=2".
	 */
	public final void addParam(String key, String value) {
		if (!requestBody.equals("")) {
			requestBody += "&";
        }
		requestBody += key + "=" + value;
	}

	public final void clearParams() {
		requestBody = "";
	}

	/**
	 * Synchronized, so two started threads on the same object cannot overlap while rewriting
	 * result, responseCode and lastResponse.
	 */
	public final synchronized void run() {
		result = "";
		HttpConnection conn = null;
		DataOutputStream os = null;
		InputStream is = null;
		try {
			String serverAddress = GameMIDlet.instance.getAppProperty("Billing-URL");
			// Uses the Billing-URL application property when it is set, and a built-in address
			// otherwise.
			if (serverAddress == null) {
				serverAddress = "http://10.0.0.172:80/bizcontrol/OrderSingleGame";
			}
            conn = (HttpConnection)Connector.open(serverAddress);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-Online-Host", "billing.example");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bData = requestBody.toString().getBytes();
            conn.setRequestProperty("Content-Length", Integer.toString(bData.length));
            os = conn.openDataOutputStream();
            os.write(bData);
            os.close();
            responseCode = conn.getResponseCode();
            if (this.responseCode == HttpConnection.HTTP_OK) {
				is = conn.openInputStream();
				// Reads the body only when the server reports a positive length; with an unknown
				// length (-1) result stays empty.
				int length = (int)conn.getLength();
				if (length > 0) {
					byte[] response = new byte[length];
					is.read(response);
					result = new String(response);
				}
			} else {
				// These codes are not status replies: "1".substring(4) throws in the parse below,
				// so the catch shows the code as the failure value.
				result = "1";
			}
		} catch (Exception e) {
			System.out.println("error" + e.getMessage());
			responseCode = -1;
			result = "2";
		} finally {
			try {
				if (conn != null) {
					conn.close();
                }
				if (os != null) {
					os.close();
                }
				if (is != null) {
					is.close();
                }
			} catch (Exception e) {}
		}

		lastResponse = result;
		try {
			// Takes the text between "status=" and the next "&"; for example
			// "hRet=0&status=1301&x=y" yields "1301". A reply with no "&" after it makes substring
			// throw, which reaches the catch.
			int status = result.indexOf("hRet=");
			String str = result.substring(status + 5);
			status = result.indexOf("status=");
			str = result.substring(status + 7);
			status = str.indexOf("&");
			str = str.substring(0, status);
			str = str.trim();
            
            if (str.trim().equals("1300")) {
				activated = true;
                result = "激活成功,本次操作扣费9元";
			} else if (str.trim().equals("1301")) {
				activated = true;
                result = "激活成功,本次操作未扣费";
			} else if (str.trim().equals("1312")) {
				activated = false;
				result = "非套餐用户，请先订购套餐";
			} else if (str.trim().equals("1316")) {
				activated = false;
				result = "请确认您已经定购了包月套餐。状态码：1316";
			} else if (str.trim().equals("115")) {
				activated = false;
				result = "您还没有订购本业务，请先订购。状态码：115";
			} else if (str.trim().equals("118")) {
				activated = false;
				result = "您已经订购本业务。状态码：118";
			} else if (str.trim().equals("139")) {
				activated = false;
				result = "您的手机号码无法使用本业务。状态码：139";
			} else if (str.trim().equals("140")) {
				activated = false;
				result = "您没有点播本业务。状态码：140";
			} else if (str.trim().equals("141")) {
				activated = false;
				result = "您的手机号码无法使用本业务。状态码：141";
			} else if (str.trim().equals("1832")) {
				activated = false;
				result = "此业务未上线，敬请期待。状态码：1832";
			} else if (str.trim().equals("1836")) {
				activated = false;
				result = "此业务待测试。状态码：1836";
			} else if (str.trim().equals("1874")) {
				activated = false;
				result = "您的手机号码无法使用本业务。状态码：1874";
			} else if (str.trim().equals("1875")) {
				activated = false;
				result = "无法获取您的手机号请稍候再试。状态码：1875";
			} else if (str.trim().equals("1877")) {
				activated = false;
				result = "请使用手机访问。状态码：1877";
			} else if (parseStatus(str) >= 9000) {
				activated = false;
				result = "系统繁忙，请您稍后再试。状态码：" + parseStatus(str);
			} else {
				activated = false;
                result = "激活失败,状态码：" + str + "，请返回重试。";
			}
        } catch (Exception e) {
			activated = false;
            result = "激活失败，状态码：" + lastResponse + ", xin hãy thử lại.";
		}

		// Runs on the request thread; the screen takes its text from result and persists the flag
		// when activated.
		ActivationScreen.setState(ActivationScreen.STATE_RESULT);

	}
}

package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's payment server at GPV3Purchase.GPV3Config.PayURL, on 127.0.0.1.
 * model=1 records an order and answers {"payId":...}; model=receipt reads the order id from the
 * developer payload of signedData and answers [{"status":1}] the first time, [{"status":4}] once
 * delivered, [{"status":2}] for an unknown order or another product.
 */
public class PayServer implements HttpHandler {
	private final HttpServer mServer;
	private final Map<String, String> mOrderProducts = new HashMap<String, String>();
	private final Set<String> mDelivered = new HashSet<String>();
	private int mNextOrder = 1;

	public PayServer() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pay/googleplay";
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) {
		try {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : read(exchange.getRequestBody()).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String answer;
			if ("1".equals(form.get("model"))) {
				answer = order(form.get("productid"), form.get("pkgid"));
			} else if ("receipt".equals(form.get("model"))) {
				answer = new JSONArray().put(new JSONObject().put("status", receipt(form.get("signedData")))).toString();
			} else {
				answer = new JSONObject().put("error", "unknown model").toString();
			}
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			exchange.close();
		}
	}

	private String order(String productid, String pkgid) throws Exception {
		if (productid == null || productid.isEmpty())
			return new JSONObject().put("error", "no productid").toString();
		String orderId = "TF" + (mNextOrder++);
		// Billing sells the product under the package-prefixed id when the id has no dot.
		mOrderProducts.put(orderId, productid.contains(".") ? productid : pkgid + "." + productid);
		return new JSONObject().put("payId", orderId).toString();
	}

	private int receipt(String signedData) throws Exception {
		JSONObject purchase = new JSONObject(signedData);
		String orderId = new JSONObject(purchase.getString("developerPayload")).getString("orderid");
		if (!purchase.getString("productId").equals(mOrderProducts.get(orderId)))
			return 2;
		return mDelivered.add(orderId) ? 1 : 4;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		return buf.toString("UTF-8");
	}
}

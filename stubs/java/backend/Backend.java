package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on this machine
 * that answers the URLs of the app's configuration (res/raw/config.json) from the requests it gets
 * and the state it keeps per device. A GET on a URL lists back what reached it.
 * On the next port it plays the network's part: as the app's HTTP proxy (-Dhttp.proxyHost and
 * -Dhttp.proxyPort) it answers every request for a public host with an empty page, so that the
 * app's probe of the internet finds it up without leaving this machine.
 * Start: java backend.Backend PORT [ADS_FILE] (the configuration names port 8642).
 */
public class Backend {

	/** Every form that reached each path, oldest first. */
	public static final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
	/** What is kept per device (DEVICE_ID or userId). */
	public static final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>();

	private static HttpServer server;

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			ads = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[1])), "UTF-8");
		}
		start(Integer.parseInt(args[0]));
		System.out.println("Backend stand-in listening on port " + args[0]);
	}

	public static synchronized void start(int port) throws Exception {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", Backend::handle);
		server.start();
		final ServerSocket proxy = new ServerSocket(port + 1, 50, InetAddress.getLoopbackAddress());
		Thread network = new Thread(() -> {
			while (true) {
				try (Socket client = proxy.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
				} catch (Exception e) {
				}
			}
		});
		network.setDaemon(true);
		network.start();
	}

	/** Forgets everything kept, between runs. */
	public static synchronized void clear() {
		received.clear();
		devices.clear();
		audios.clear();
		outbox.clear();
		downApis.clear();
	}

	private static void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			if (image(exchange, path)) return;
			if (sent(exchange, path)) return;
			byte[] reply;
			if (exchange.getRequestMethod().equals("GET") && received.containsKey(path)) {
				reply = list(received.get(path)).getBytes("UTF-8");
			} else {
				Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), "UTF-8"));
				synchronized (Backend.class) {
					if (!received.containsKey(path)) {
						received.put(path, new ArrayList<Map<String, String>>());
					}
					received.get(path).add(form);
					reply = answer(path, form).getBytes("UTF-8");
				}
			}
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private static String answer(String path, Map<String, String> form) {
		String device = form.containsKey("DEVICE_ID") ? form.get("DEVICE_ID") : form.get("userId");
		if (path.startsWith("/fb/") || path.startsWith("/tw/")) return share(path, form, device);
		if (path.equals("/upload") || path.startsWith("/sms")) return send(path, form, device);
		if (path.equals("/reset")) {
			devices.remove(device);
			return "DONE";
		}
		if (path.equals("/sync")) return sync(form, device(device));
		return "OK";
	}

	/** The ads (AdsBean in JSON) given at the start: main's second argument names a file with them. */
	public static String ads;

	/** Keeps what the device sends, and hands it the ads once. */
	private static String sync(Map<String, String> form, Map<String, String> state) {
		state.putAll(form);
		if (ads == null || state.containsKey("ADS_SENT")) {
			return "OK";
		}
		state.put("ADS_SENT", "true");
		return "OK|" + ads;
	}

	/** Ad images by file name, served at GET /img/<name>: tests or main() fill it. */
	public static final Map<String, byte[]> images = new HashMap<String, byte[]>();

	/** Sends the bytes of an image held under the name a GET /img/<name> asks; false for any other request. */
	private static boolean image(HttpExchange exchange, String path) throws Exception {
		byte[] bytes = images.get(path.substring(path.lastIndexOf('/') + 1));
		if (!path.startsWith("/img/") || bytes == null) {
			return false;
		}
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
		return true;
	}

	/** Messages a device must send (forms at /sms) after a credited share before it may share again. */
	static final int SHARE_AFTER = 3;

	/**
	 * Sharing for credit: the checks answer how many messages the device sent since its last credited
	 * share and how many it must ("/fb/share/check" adds YES when the device was credited for a Facebook
	 * post before); the updates record the credited share. "/tw/search" finds the handle's latest tweet,
	 * one for each tweet the checks allowed, as handle-n; the third field tells it is LAST_POST_ID.
	 */
	private static String share(String path, Map<String, String> form, String device) {
		Map<String, String> state = device(device);
		int sent = 0;
		for (Map<String, String> sms : received.containsKey("/sms") ? received.get("/sms") : new ArrayList<Map<String, String>>()) {
			sent += device != null && device.equals(sms.get("DEVICE_ID")) ? 1 : 0;
		}
		int have = sent - (state.containsKey("SHARED_AT") ? Integer.parseInt(state.get("SHARED_AT")) : 0);
		int tweets = state.containsKey("TWEETS") ? Integer.parseInt(state.get("TWEETS")) : 0;
		if (path.endsWith("/check")) {
			if (path.equals("/tw/check") && have >= SHARE_AFTER) {
				state.put("TWEETS", String.valueOf(tweets + 1));
			}
			return "SHARE|" + have + "|" + SHARE_AFTER + (path.equals("/fb/share/check") ? (state.containsKey("FB_SHARED") ? "|YES" : "|NO") : "");
		}
		if (path.endsWith("/update")) {
			state.put("SHARED_AT", String.valueOf(sent));
			if (path.equals("/fb/share/update")) {
				state.put("FB_SHARED", "true");
			}
			return "DONE";
		}
		String handle = form.get("TWITTER_ID");
		if (!path.equals("/tw/search") || handle == null || !handle.matches("\\w{1,15}") || tweets == 0) {
			return "KO";
		}
		String post = handle + "-" + tweets;
		return "OK|" + post + (post.equals(form.get("LAST_POST_ID")) ? "|OLD" : "");
	}

	/** Uploaded recordings by the id /upload answered ("OK|<id>"), served back at GET /audio/<id>. */
	public static final Map<String, byte[]> audios = new HashMap<String, byte[]>();
	/** The messages /sms sent (answered "OK"), listed back on GET /sms. */
	public static final List<Map<String, String>> outbox = new ArrayList<Map<String, String>>();
	/** APIs (the app's AppConstants.APIS names) held down: /sms answers "KO" for them, /sms/state leaves them out. */
	public static final Set<String> downApis = new HashSet<String>();
	/** Messages a device may send by the server without extra credit (its form's EXTRA). */
	static final int FREE_SMS = 2;
	private static final String[] SMS_APIS = { "SMSAPI", "PLIVO", "CLICKATEL", "GATEWAY1", "GATEWAY2" };

	/**
	 * /upload keeps the FILE (Base64); /sms/state answers "N:<normal>;B:<best>;F:0" with the indexes
	 * of the APIs up (CLICKATEL is best, then the normal ones); /sms sends by the form's API, or
	 * answers "KO" when it is down, "NO_CREDIT" once the device used its free messages.
	 */
	private static String send(String path, Map<String, String> form, String device) {
		if (path.equals("/upload")) {
			String id = String.valueOf(audios.size() + 1);
			audios.put(id, Base64.getDecoder().decode(form.get("FILE")));
			return "OK|" + id;
		}
		if (path.equals("/sms/state")) {
			String normal = "";
			for (int i = 0; i < SMS_APIS.length; i++) {
				normal += i == 2 || downApis.contains(SMS_APIS[i]) ? "" : (normal.isEmpty() ? "" : ",") + i;
			}
			String best = downApis.contains(SMS_APIS[2]) ? normal : "2" + (normal.isEmpty() ? "" : ",") + normal;
			return "N:" + normal + ";B:" + best + ";F:0";
		}
		if (downApis.contains(form.get("API"))) {
			return "KO";
		}
		Map<String, String> state = device(device);
		int sent = state.containsKey("SMS_SENT") ? Integer.parseInt(state.get("SMS_SENT")) : 0;
		if (sent >= FREE_SMS && Integer.parseInt(form.get("EXTRA")) <= 0) {
			return "NO_CREDIT";
		}
		state.put("SMS_SENT", String.valueOf(sent + 1));
		outbox.add(form);
		return "OK";
	}

	/** Answers a GET /audio/<id> with the recording's bytes and a GET /sms with the outbox; false for any other request. */
	private static boolean sent(HttpExchange exchange, String path) throws Exception {
		if (!exchange.getRequestMethod().equals("GET") || !(path.startsWith("/audio/") || path.equals("/sms"))) {
			return false;
		}
		byte[] bytes;
		synchronized (Backend.class) {
			bytes = path.equals("/sms") ? list(outbox).getBytes("UTF-8") : audios.get(path.substring(7));
		}
		exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
		return true;
	}

	/** One form a line, as k=v pairs. */
	private static synchronized String list(List<Map<String, String>> forms) {
		StringBuilder text = new StringBuilder();
		for (Map<String, String> form : forms) {
			text.append(form).append('\n');
		}
		return text.toString();
	}

	static Map<String, String> device(String id) {
		if (!devices.containsKey(id)) {
			devices.put(id, new HashMap<String, String>());
		}
		return devices.get(id);
	}

	private static Map<String, String> parse(String body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}

/*
 * A plain stand-in of the sign-in server, for the tests only: not the real service. It answers the
 * three addresses TWMAuth calls, keeps the tokens it issued in memory, and listens on 127.0.0.1:
 * HTTPS on 443 (production) and HTTP on 80 (staging), one token store for both. stubs/hosts points
 * the code's host names here. Its certificate, stubs/sso.p12, was made once with
 *   keytool -genkeypair -alias sso -keyalg RSA -validity 36500 -dname CN=sso.example
 *     -ext san=dns:sso.example -storetype PKCS12 -keystore sso.p12 -storepass standin
 * and pom.xml gives it to the test JVM as its key and trust store.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public class SignInServer {

	private static final Map<String, String[]> tokens = new ConcurrentHashMap<>(); // token -> uid, keep_alive
	private static HttpServer[] servers;

	public static void start() throws Exception {
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		servers = new HttpServer[] { https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0) };
		for (HttpServer server : servers) {
			server.createContext("/auth/member_login_client.jsp", SignInServer::login);
			server.createContext("/auth/get_login_data.jsp", SignInServer::loginData);
			server.createContext("/auth/logout_client.jsp", SignInServer::logout);
			server.start();
		}
	}

	public static void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	// The login form; submitted, it sends the WebView on to twmconn://success
	private static void login(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		if (!q.containsKey("uid") && !q.containsKey("password")) {
			StringBuilder page = new StringBuilder("<html><body><form action=\"member_login_client.jsp\">");
			for (Map.Entry<String, String> e : q.entrySet()) {
				page.append("<input type=\"hidden\" name=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\">");
			}
			page.append("uid <input name=\"uid\"> password <input type=\"password\" name=\"password\">"
					+ "<input type=\"submit\" value=\"Login\"></form>"
					+ "<a href=\"twmconn://cancel?ret_code=11\">Cancel</a></body></html>");
			send(ex, 200, "text/html", page.toString());
			return;
		}
		String location = "twmconn://success?ret_code=3";
		if (!q.getOrDefault("uid", "").isEmpty() && !q.getOrDefault("password", "").isEmpty()) {
			String token = new BigInteger(128, new SecureRandom()).toString(16);
			String keepAlive = q.getOrDefault("keep_alive", "0");
			tokens.put(token, new String[] { q.get("uid"), keepAlive });
			location = "twmconn://success?token=" + token + "&is_auto_login=" + ("1".equals(keepAlive) ? "Y" : "N")
					+ "&ret_code=0";
		}
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "text/plain", "");
	}

	private static void loginData(HttpExchange ex) throws IOException {
		String token = query(ex).get("token");
		String[] user = token == null ? null : tokens.get(token);
		String json = token == null ? "{\"ret_code\":\"3\"}"
				: user == null ? "{\"ret_code\":\"12\"}"
				: "{\"ret_code\":\"0\",\"uid\":\"" + user[0] + "\",\"keep_alive\":\"" + user[1]
						+ "\",\"expire_in\":\"3600\"}";
		send(ex, 200, "application/json", json);
	}

	private static void logout(HttpExchange ex) throws IOException {
		String token = query(ex).get("token");
		boolean ended = token != null && tokens.remove(token) != null;
		send(ex, 200, "application/json", "{\"ret_code\":" + (ended ? 0 : 1) + "}");
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

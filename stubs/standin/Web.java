/*
 * Part of the stand-in for the platform's servers (see PlatformServer): small HTTP helpers for
 * query strings, form bodies, HTML pages and replies.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Web {

	private Web() {
	}

	/** "a=1&b=2" into a map, URL-decoded; a later repeat of a key wins. */
	static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query == null || query.isEmpty()) {
			return map;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(key), decode(value));
		}
		return map;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String readBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A plain page: title, paragraphs (already escaped) and links (href, label). */
	static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>\n<body><h1>"
				+ html(title) + "</h1>\n" + body + "</body></html>\n";
	}

	static String link(String cssClass, String href, String label) {
		return "<p><a class=\"" + cssClass + "\" href=\"" + html(href) + "\">" + html(label) + "</a></p>\n";
	}

	static String para(String text) {
		return "<p>" + html(text) + "</p>\n";
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
		sendText(exchange, status, "application/json", org.json.simple.JSONValue.toJSONString(json));
	}

	static void sendPage(HttpExchange exchange, int status, String title, String body) throws IOException {
		sendText(exchange, status, "text/html", page(title, body));
	}
}

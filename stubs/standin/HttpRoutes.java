/*
 * Part of the stand-in for the platform's servers (see PlatformServer): every HTTP address that
 * res/xml/wm_server_list.xml, wm_oauth.xml and the gate reply name. Pages are plain HTML whose
 * links are the return links the SDK's dialogs wait for.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
final class HttpRoutes implements HttpHandler {

	/** Where PlatformWebViewDialog waits for the platform, invite and payment pages to end (it sends no returnurl for the first two). */
	static final String PLATFORM_RETURN_URL = "http://www.gamevendor.example/sdkreturn";

	private final Platform platform;
	private final OAuthRoutes oauth;

	HttpRoutes(Platform platform) {
		this.platform = platform;
		this.oauth = new OAuthRoutes(platform);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			Map<String, String> query = Web.parseQuery(rawQuery);
			String[] parts = path.split("/");
			if (path.startsWith("/oauth/")) {
				oauth.handle(exchange, path, query);
			} else if (path.equals("/gate/service.json")) {
				JSONObject gate = platform.gate(query);
				if (gate == null) {
					JSONObject error = new JSONObject();
					error.put("error", "no such game, domain, market or client version");
					Web.sendJson(exchange, 404, error);
				} else {
					Web.sendJson(exchange, 200, gate);
				}
			} else if (path.equals("/device/auth")) {
				deviceAuth(exchange, query);
			} else if (path.equals("/device/change")) {
				deviceChange(exchange, query);
			} else if (path.equals("/1.0/platformView")) {
				platformView(exchange, query);
			} else if (path.startsWith("/payment/history/") && parts.length == 5) {
				payment(exchange, parts[3], parts[4], query.get("returnurl"));
			} else if (path.startsWith("/invite/") && parts.length == 5 && parts[4].equals("aos")) {
				invite(exchange, parts[3], query.get("playerKey"));
			} else if (path.equals("/policy/view") || path.equals("/policy/agree")) {
				policy(exchange, path.endsWith("agree"), query.get("returnurl"));
			} else if (path.startsWith("/othergames/games/") && parts.length == 4) {
				otherGames(exchange, parts[3], rawQuery);
			} else if (path.startsWith("/promotion/") && parts.length == 3) {
				promotionPage(exchange, parts[2]);
			} else if (path.startsWith("/image/") && path.endsWith(".png") && parts.length == 3) {
				image(exchange, parts[2].substring(0, parts[2].length() - 4));
			} else if (path.startsWith("/tracking/1.0/install/games/") && parts.length == 10) {
				tracking(exchange, parts[5], parts[7], parts[9]);
			} else if (path.startsWith("/bi/")) {
				bi(exchange);
			} else {
				Web.sendPage(exchange, 404, "Not found", Web.para(path));
			}
		} catch (Exception e) {
			PlatformServer.log("http " + exchange.getRequestURI() + ": " + e);
			try {
				Web.sendText(exchange, 500, "text/plain", e.toString());
			} catch (IOException ignored) {
				// the reply was already under way
			}
		} finally {
			exchange.close();
		}
	}

	/** WemeDeviceAuthService.insertDevice: the same device_id always gets the same device_seq. */
	private void deviceAuth(HttpExchange exchange, Map<String, String> query) throws IOException {
		JSONObject reply = new JSONObject();
		String deviceId = query.get("device_id");
		if (deviceId == null || deviceId.isEmpty()) {
			reply.put("result", "false");
			reply.put("message", "device_id is missing");
		} else if (platform.game(query.get("game_id")) == null) {
			reply.put("result", "false");
			reply.put("message", "unknown game_id");
		} else {
			reply.put("result", "true");
			reply.put("device_seq", platform.registerDevice(deviceId));
		}
		Web.sendJson(exchange, 200, reply);
	}

	/**
	 * DeviceChangeDialog: shows this device's account and the code that moves it to another device,
	 * and takes another device's account over when given that device's code.
	 */
	private void deviceChange(HttpExchange exchange, Map<String, String> query) throws IOException {
		String returnUrl = query.get("returnurl");
		if (returnUrl == null || returnUrl.isEmpty()) {
			Web.sendPage(exchange, 400, "Device change", Web.para("returnurl is missing."));
			return;
		}
		String back = returnUrl + (returnUrl.contains("?") ? "&" : "?");
		String deviceId = query.get("device_id");
		if (deviceId == null || deviceId.isEmpty() || platform.game(query.get("game_id")) == null) {
			Web.sendPage(exchange, 400, "Device change", Web.para("Unknown game or no device.")
					+ Web.link("return", back + "result=false&reason=bad_request", "Back to the game"));
			return;
		}
		String code = query.get("code");
		if (code != null) {
			String seq = platform.takeOver(deviceId, code);
			if (seq == null) {
				Web.sendPage(exchange, 200, "Device change", Web.para("That transfer code is not valid.")
						+ Web.link("return", back + "result=false&reason=invalid_code", "Back to the game"));
			} else {
				Web.sendPage(exchange, 200, "Device change", Web.para("The account " + seq + " is now on this device.")
						+ Web.link("return", back + "result=true&device_seq=" + seq, "Continue with this account"));
			}
			return;
		}
		String seq = platform.registerDevice(deviceId);
		StringBuilder body = new StringBuilder();
		body.append(Web.para("This device's account: " + seq + "."));
		body.append(Web.para("To move it to another device, enter this code there: " + platform.transferCode(seq)));
		body.append(Web.link("return", back + "result=true&device_seq=" + seq, "Keep this device's account"));
		body.append("<form method=\"get\" action=\"/device/change\">\n");
		for (Map.Entry<String, String> entry : query.entrySet()) {
			body.append("<input type=\"hidden\" name=\"").append(Web.html(entry.getKey())).append("\" value=\"")
					.append(Web.html(entry.getValue())).append("\">\n");
		}
		body.append("<p>Code from the other device: <input type=\"text\" name=\"code\"> <input type=\"submit\" value=\"Take over\"></p>\n</form>\n");
		body.append(Web.link("deny", back + "result=false", "Cancel"));
		Web.sendPage(exchange, 200, "Device change", body.toString());
	}

	/** The player of this game with this key, or null. */
	private Platform.Player player(String gameId, String playerKey) {
		Platform.Player player = platform.playerByKey(playerKey);
		return player != null && player.gameId.equals(gameId) ? player : null;
	}

	private void platformView(HttpExchange exchange, Map<String, String> query) throws IOException {
		Platform.Player player = player(query.get("gameId"), query.get("playerKey"));
		if (player == null || !player.provider.equalsIgnoreCase(query.get("idp")) || !player.userId.equals(query.get("userId"))) {
			Web.sendPage(exchange, 403, "Platform", Web.para("This player is not signed in here."));
			return;
		}
		StringBuilder body = new StringBuilder();
		if ("event".equals(query.get("viewType"))) {
			for (JSONObject promotion : (List<JSONObject>) platform.promotionInfo(player).get("exposeList")) {
				body.append(Web.para(promotion.get("gameName") + ": " + promotion.get("exposeMessage")));
			}
		} else {
			body.append(Web.para("Player " + player.key + ", signed in with " + player.provider + " as " + player.userId + "."));
			JSONObject flags = platform.pushFlags(player);
			body.append(Web.para("Push: " + flags.get("notifyYn") + ", at night: " + flags.get("atNightYn") + ", ads: " + flags.get("advertisementYn")));
		}
		body.append(Web.link("return", PLATFORM_RETURN_URL, "Back to the game"));
		Web.sendPage(exchange, 200, "event".equals(query.get("viewType")) ? "Events" : "My account", body.toString());
	}

	private void payment(HttpExchange exchange, String gameCode, String playerKey, String returnUrl) throws IOException {
		JSONObject game = platform.game(gameCode);
		Platform.Player player = game == null ? null : player((String) game.get("gameId"), playerKey);
		if (player == null || returnUrl == null) {
			Web.sendPage(exchange, 403, "Payments", Web.para("Unknown game or player, or no returnurl."));
			return;
		}
		Web.sendPage(exchange, 200, "Payments", Web.para(player.key + " has made no purchases in " + game.get("name") + ".")
				+ Web.link("return", returnUrl, "Back to the game"));
	}

	private void invite(HttpExchange exchange, String gameId, String playerKey) throws IOException {
		Platform.Player player = player(gameId, playerKey);
		if (player == null) {
			Web.sendPage(exchange, 403, "Invite friends", Web.para("This player is not signed in here."));
			return;
		}
		JSONObject game = platform.gameById(gameId);
		String installLink = game.get("marketUrl") + "&referrer=" + Web.encode("offer_id=" + platform.offer(player));
		String message = "Join me in " + game.get("name") + ": " + installLink;
		Web.sendPage(exchange, 200, "Invite friends", Web.link("send", "invite://sendmessage?text=" + Web.encode(message), "Send an invitation")
				+ Web.link("copy", "invite://copyurl?url=" + Web.encode(installLink), "Copy the link")
				+ Web.link("return", PLATFORM_RETURN_URL, "Back to the game"));
	}

	/** Terms (view) and the agreement (agree), whose return links carry the push choices. */
	private void policy(HttpExchange exchange, boolean agree, String returnUrl) throws IOException {
		if (returnUrl == null || returnUrl.isEmpty()) {
			Web.sendPage(exchange, 400, "Terms of service", Web.para("returnurl is missing."));
			return;
		}
		String terms = Web.para("These are the terms of service and the privacy policy of the platform, version " + platform.policyVersion() + ".");
		if (!agree) {
			Web.sendPage(exchange, 200, "Terms of service", terms + Web.link("return", returnUrl, "Close"));
			return;
		}
		String back = returnUrl + (returnUrl.contains("?") ? "&" : "?");
		Web.sendPage(exchange, 200, "Agreement", terms + Web.para("Push messages at night and advertising push messages are optional.")
				+ Web.link("return", back + "atNightYn=Y&advertisementYn=Y", "Agree to all")
				+ Web.link("return", back + "atNightYn=N&advertisementYn=N", "Agree to the required terms only"));
	}

	private void otherGames(HttpExchange exchange, String gameId, String rawQuery) throws IOException {
		if (platform.gameById(gameId) == null) {
			Web.sendPage(exchange, 404, "More games", Web.para("Unknown game."));
			return;
		}
		List<String> installed = new ArrayList<String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.startsWith("installed=")) {
					installed.add(Web.decode(pair.substring("installed=".length())));
				}
			}
		}
		StringBuilder body = new StringBuilder();
		for (JSONObject game : (List<JSONObject>) platform.recommendedGames(gameId)) {
			String marketUrl = Web.encode((String) game.get("marketUrl"));
			if (installed.contains(game.get("gameId"))) {
				body.append(Web.link("launch", "weme://LaunchApp?urlScheme=" + Web.encode((String) game.get("customUrlScheme")) + "&marketUrl=" + marketUrl,
						"Play " + game.get("gameName")));
			} else {
				body.append(Web.link("market", "weme://LaunchMarket?marketUrl=" + marketUrl, "Get " + game.get("gameName")));
			}
		}
		Web.sendPage(exchange, 200, "More games", body.toString());
	}

	private void promotionPage(HttpExchange exchange, String promoId) throws IOException {
		JSONObject promotion = promoId.matches("\\d+") ? platform.promotion(Long.parseLong(promoId)) : null;
		if (promotion == null) {
			Web.sendPage(exchange, 404, "Promotion", Web.para("Unknown promotion."));
			return;
		}
		Web.sendPage(exchange, 200, (String) promotion.get("gameName"), Web.para((String) promotion.get("exposeMessage"))
				+ Web.para((String) promotion.get("rewardMessage"))
				+ Web.link("market", "weme://LaunchMarket?marketUrl=" + Web.encode((String) promotion.get("marketUrl")), "Get the game"));
	}

	private void image(HttpExchange exchange, String name) throws IOException {
		JSONObject image = platform.image(name);
		if (image == null) {
			Web.sendPage(exchange, 404, "Not found", Web.para(name));
			return;
		}
		Web.send(exchange, 200, "image/png", Png.encode(((Number) image.get("width")).intValue(), ((Number) image.get("height")).intValue(),
				Integer.parseInt((String) image.get("background"), 16), Integer.parseInt((String) image.get("shape"), 16)));
	}

	/** InstallReferrerService: POST {weme_tracking}1.0/install/games/{game}/playerkeys/{pk}/tracks/{track}. */
	private void tracking(HttpExchange exchange, String gameCode, String playerKey, String trackId) throws IOException {
		JSONObject reply = new JSONObject();
		if (!exchange.getRequestMethod().equals("POST")) {
			reply.put("error", "POST only");
			Web.sendJson(exchange, 405, reply);
			return;
		}
		JSONObject game = platform.game(gameCode);
		if (game == null || player((String) game.get("gameId"), playerKey) == null || !platform.isTrack(trackId)) {
			reply.put("error", "unknown game, player or track");
			Web.sendJson(exchange, 404, reply);
			return;
		}
		platform.track(gameCode + " " + playerKey + " " + trackId);
		reply.put("result", "ok");
		Web.sendJson(exchange, 200, reply);
	}

	/** A push message's biUrl: POST takes the open (which is not kept). */
	private void bi(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			Web.sendText(exchange, 405, "text/plain", "POST only");
			return;
		}
		Web.send(exchange, 200, "text/plain", new byte[0]);
	}
}

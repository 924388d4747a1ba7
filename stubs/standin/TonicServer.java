/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the Tonic websocket. A
 * request frame is ["uri", {header}, {body}]; the reply is ["the same uri", {"code": n, "status":
 * ...}, body], where a 200 body carries its result in "content" (or at the top level for the calls
 * the client reads raw) and an error body is {"code": n, "desc": ..., "content"?: ...}.
 * auth://1.0/record/client and prs://1.0/heartbeat get no reply. A connection signs in with
 * auth://1.0/checkauth/{provider}; every other call needs a signed-in connection.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultThreadFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
final class TonicServer {

	private static final List<String> PLATFORM_SCHEMES = Arrays.asList("auth", "prs", "push", "promotion", "banner", "invite");
	private static final AttributeKey<Session> SESSION = AttributeKey.valueOf(TonicServer.class, "session");

	private final Platform platform;

	/** What a connection has signed in as. */
	private static final class Session {
		Platform.Player player;
	}

	private static final class Reply {
		final int code;
		final Object body;

		Reply(int code, Object body) {
			this.code = code;
			this.body = body;
		}
	}

	TonicServer(Platform platform) {
		this.platform = platform;
	}

	/** Serves ws://HOST:TONIC_PORT/tonic on daemon threads; returns once the socket is bound, or throws what stopped it. */
	void start() throws Exception {
		EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, new DefaultThreadFactory("standin-tonic", true), NioIoHandler.newFactory());
		try {
			new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).option(ChannelOption.SO_REUSEADDR, true)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel channel) {
							channel.attr(SESSION).set(new Session());
							channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new WebSocketServerProtocolHandler("/tonic"),
									new FrameHandler());
						}
					}).bind(PlatformServer.HOST, PlatformServer.TONIC_PORT).sync();
		} catch (Exception e) {
			group.shutdownGracefully();
			throw e;
		}
	}

	private final class FrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
			onMessage(ctx.channel(), frame.text());
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			PlatformServer.log("tonic error: " + cause);
			ctx.close();
		}
	}

	private void onMessage(Channel conn, String message) {
		Object parsed = JSONValue.parse(message);
		if (!(parsed instanceof JSONArray) || ((JSONArray) parsed).size() != 3 || !(((JSONArray) parsed).get(0) instanceof String)) {
			PlatformServer.log("tonic: dropped a frame that is not [uri, header, body]: " + message);
			return;
		}
		JSONArray frame = (JSONArray) parsed;
		String uri = (String) frame.get(0);
		Reply reply;
		if (!(frame.get(1) instanceof JSONObject) || !(frame.get(2) instanceof JSONObject)) {
			reply = error(400, "header and body must be objects", null);
		} else {
			try {
				reply = route(conn.attr(SESSION).get(), uri, (JSONObject) frame.get(1), (JSONObject) frame.get(2));
			} catch (RuntimeException e) {
				PlatformServer.log("tonic: " + uri + ": " + e);
				reply = error(400, "bad request: " + e, null);
			}
		}
		if (reply != null) {
			JSONObject header = new JSONObject();
			header.put("code", reply.code);
			header.put("status", reply.code == 200 ? "OK" : "Error");
			JSONArray out = new JSONArray();
			out.add(uri);
			out.add(header);
			out.add(reply.body);
			conn.writeAndFlush(new TextWebSocketFrame(out.toJSONString()));
		}
	}

	private Reply route(Session session, String uri, JSONObject header, JSONObject body) {
		int schemeEnd = uri.indexOf("://");
		if (schemeEnd <= 0) {
			return error(400, "not a tonic uri", null);
		}
		String scheme = uri.substring(0, schemeEnd);
		String rest = uri.substring(schemeEnd + 3);
		int queryStart = rest.indexOf('?');
		String path = queryStart < 0 ? rest : rest.substring(0, queryStart);
		Map<String, String> query = Web.parseQuery(queryStart < 0 ? null : rest.substring(queryStart + 1));
		boolean noReply = (scheme.equals("auth") && path.equals("1.0/record/client")) || (scheme.equals("prs") && path.equals("1.0/heartbeat"));

		if (scheme.equals("auth") && path.startsWith("1.0/checkauth/")) {
			return checkAuth(session, path.substring("1.0/checkauth/".length()), body);
		}
		Platform.Player player = session.player;
		if (player == null) {
			return noReply ? null : error(401, "not signed in", null);
		}
		String src = query.get("src");
		if (src != null && !src.equals(player.key)) {
			return noReply ? null : error(403, "src is not the signed-in player", null);
		}
		if (!PLATFORM_SCHEMES.contains(scheme)) {
			// a game's own call: answered with what it sent
			JSONObject echo = new JSONObject();
			echo.put("header", header);
			echo.put("body", body);
			return new Reply(200, echo);
		}
		if (body.containsKey("playerKey") && !player.key.equals(body.get("playerKey"))) {
			return noReply ? null : error(403, "playerKey is not the signed-in player", null);
		}
		if (body.containsKey("gameId") && !player.gameId.equals(body.get("gameId"))) {
			return noReply ? null : error(403, "gameId is not the signed-in game", null);
		}

		String[] parts = path.split("/");
		String api = scheme + "://" + path;
		switch (api) {
		case "auth://1.0/logout":
			session.player = null;
			return ok(null);
		case "auth://1.0/delete/player":
			platform.deletePlayer(player);
			session.player = null;
			return ok(null);
		case "auth://1.0/record/client":
			// taken without a reply; nothing is kept
			return null;
		case "prs://1.0/heartbeat":
			platform.heartbeat(player, body.get("seq"));
			return null;
		case "push://push/2.1/register":
			return pushRegister(player, body);
		case "push://push/2.1/allow":
			return pushAllow(player, body);
		case "push://push/2.1/logout":
			platform.pushSetting(player).remove("deviceToken");
			return ok(null);
		case "invite://invite_friends/1.0/put":
			return invite(player, body);
		default:
			break;
		}
		if (scheme.equals("promotion") && parts.length >= 5 && parts[0].equals("whitewine") && parts[1].equals("2.0")) {
			return promotion(player, parts, query, body);
		}
		if (scheme.equals("banner") && parts.length == 5 && path.startsWith("banner/1.0/ending/games/")) {
			if (!parts[4].equals(player.gameId)) {
				return error(403, "not the signed-in game", null);
			}
			JSONObject ending = platform.endingPopup(parts[4]);
			// a game without an ending banner gets an empty answer, which the client takes as no banner
			return new Reply(200, ending == null ? new JSONObject() : ending);
		}
		return error(404, "unknown api: " + api, null);
	}

	private Reply checkAuth(Session session, String provider, JSONObject body) {
		String gameId = (String) body.get("gameId");
		if (gameId == null || platform.gameById(gameId) == null) {
			return error(400, "unknown gameId", null);
		}
		String[] keys;
		switch (provider) {
		case "weme":
			keys = new String[] { "wemeMemberNo", "accessToken", "wemeClientSecret" };
			break;
		case "facebook":
			keys = new String[] { "fbUserId", "accessToken" };
			break;
		case "twitter":
			keys = new String[] { "twitterUserId", "accessToken", "accessTokenSecret", "consumerKey", "consumerSecret" };
			break;
		case "google":
			keys = new String[] { "googleUserId", "accessToken" };
			break;
		case "naver":
			keys = new String[] { "naverUserId", "accessToken" };
			break;
		case "yahoojp":
			keys = new String[] { "yahoojpUserId", "yahoojpIdToken", "yahoojpNonce" };
			break;
		case "device":
			keys = new String[] { "deviceId", "deviceSeq" };
			break;
		default:
			return error(400, "unsupported provider: " + provider, null);
		}
		for (String key : keys) {
			Object value = body.get(key);
			if (!(value instanceof String) || ((String) value).isEmpty()) {
				return error(400, "missing " + key, null);
			}
		}
		String userId = (String) body.get(keys[0]);
		boolean valid;
		if (provider.equals("device")) {
			valid = platform.deviceHolds((String) body.get("deviceId"), (String) body.get("deviceSeq"));
			userId = (String) body.get("deviceSeq");
		} else if (provider.equals("yahoojp")) {
			Platform.Grant grant = platform.find((String) body.get("yahoojpIdToken"), provider, "id");
			valid = grant != null && grant.userId.equals(userId) && grant.binding.equals(body.get("yahoojpNonce"));
		} else {
			Platform.Grant grant = platform.find((String) body.get("accessToken"), provider, "access");
			valid = grant != null && grant.userId.equals(userId);
			if (valid && provider.equals("weme")) {
				JSONObject client = platform.client("weme");
				valid = grant.clientId.equals(client.get("client_id")) && client.get("client_secret").equals(body.get("wemeClientSecret"));
			} else if (valid && provider.equals("twitter")) {
				JSONObject client = platform.client("twitter");
				valid = grant.secret.equals(body.get("accessTokenSecret")) && grant.clientId.equals(body.get("consumerKey"))
						&& client.get("client_secret").equals(body.get("consumerSecret"));
			}
		}
		if (!valid) {
			return error(401, "credentials were not issued here or have expired", null);
		}
		JSONObject account = provider.equals("device") ? null : platform.account(provider, userId);
		if (account != null && account.get("restriction") != null) {
			return error(403, "restricted player", (JSONObject) account.get("restriction"));
		}
		Platform.Player player = platform.player(gameId, provider, userId);
		session.player = player;
		JSONObject content = new JSONObject();
		content.put("playerKey", player.key);
		content.put("gameId", gameId);
		content.put("idp", provider);
		return ok(content);
	}

	private Reply pushRegister(Platform.Player player, JSONObject body) {
		Object token = body.get("deviceToken");
		if (!(token instanceof String) || ((String) token).isEmpty()) {
			return error(400, "missing deviceToken", null);
		}
		platform.pushSetting(player).put("deviceToken", token);
		// read raw by the client: the flags sit at the top level
		return new Reply(200, platform.pushFlags(player));
	}

	private Reply pushAllow(Platform.Player player, JSONObject body) {
		String[][] fields = { { "notification", "notifyYn" }, { "atNightYn", "atNightYn" }, { "advertisementYn", "advertisementYn" } };
		for (String[] field : fields) {
			if (!"Y".equals(body.get(field[0])) && !"N".equals(body.get(field[0]))) {
				return error(400, field[0] + " must be Y or N", null);
			}
		}
		JSONObject setting = platform.pushSetting(player);
		for (String[] field : fields) {
			setting.put(field[1], body.get(field[0]));
		}
		return ok(platform.pushFlags(player));
	}

	private Reply invite(Platform.Player player, JSONObject body) {
		int code = platform.acceptOffer((String) body.get("uri"), player);
		if (code == 404) {
			return error(404, "unknown offer", null);
		} else if (code == 400) {
			return error(400, "own offer", null);
		}
		JSONObject content = new JSONObject();
		content.put("offerId", body.get("uri"));
		return ok(content);
	}

	/** whitewine/2.0/{info|action|click|expose}/games/{gameId}/playerkeys/{pk} and whitewine/2.0/close/playerkeys/{pk}; read raw by the client. */
	private Reply promotion(Platform.Player player, String[] parts, Map<String, String> query, JSONObject body) {
		String call = parts[2];
		boolean closeCall = call.equals("close") && parts.length == 5 && parts[3].equals("playerkeys");
		boolean gameCall = parts.length == 7 && parts[3].equals("games") && parts[5].equals("playerkeys");
		if (!closeCall && !gameCall) {
			return error(404, "unknown promotion api", null);
		}
		if (!parts[parts.length - 1].equals(player.key) || (gameCall && !parts[4].equals(player.gameId))) {
			return error(403, "not the signed-in player", null);
		}
		JSONObject reply = new JSONObject();
		switch (call) {
		case "info":
			if (query.get("mac") == null) {
				return error(400, "missing mac", null);
			}
			return new Reply(200, platform.promotionInfo(player));
		case "action":
			if (!(body.get("actionCode") instanceof String) || !(body.get("mac") instanceof String)) {
				return error(400, "missing actionCode or mac", null);
			}
			reply.put("completed", platform.action(player, (String) body.get("actionCode"), (String) body.get("mac")));
			return new Reply(200, reply);
		case "click":
			if (!(body.get("promoId") instanceof Number) || !(body.get("mac") instanceof String)) {
				return error(400, "missing promoId or mac", null);
			}
			long clickedId = ((Number) body.get("promoId")).longValue();
			if (platform.shownPromotion(player.gameId, clickedId) == null) {
				return error(404, "unknown promotion " + clickedId, null);
			}
			platform.click(player, clickedId, (String) body.get("mac"));
			reply.put("promoId", clickedId);
			return new Reply(200, reply);
		case "expose":
			if (!(body.get("promoIds") instanceof List)) {
				return error(400, "missing promoIds", null);
			}
			for (Object id : (List<Object>) body.get("promoIds")) {
				if (!(id instanceof Number) || platform.shownPromotion(player.gameId, ((Number) id).longValue()) == null) {
					return error(404, "unknown promotion " + id, null);
				}
			}
			reply.put("promoIds", body.get("promoIds"));
			return new Reply(200, reply);
		case "close":
			if (!(body.get("promoId") instanceof Number)) {
				return error(400, "missing promoId", null);
			}
			if (!platform.close(player, ((Number) body.get("promoId")).longValue())) {
				return error(404, "no completed promotion " + body.get("promoId"), null);
			}
			reply.put("promoId", body.get("promoId"));
			return new Reply(200, reply);
		default:
			return error(404, "unknown promotion api", null);
		}
	}

	private static Reply ok(Object content) {
		JSONObject body = new JSONObject();
		if (content != null) {
			body.put("content", content);
		}
		return new Reply(200, body);
	}

	private static Reply error(int code, String desc, JSONObject content) {
		JSONObject body = new JSONObject();
		body.put("code", code);
		body.put("desc", desc);
		if (content != null) {
			body.put("content", content);
		}
		return new Reply(code, body);
	}
}

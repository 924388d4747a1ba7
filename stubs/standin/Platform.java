/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the data file's games,
 * accounts, sign-in clients and promotions, and everything the server issues and keeps in memory
 * (tokens and codes, devices, players and player keys, push settings, promotion clicks and
 * completions, invite offers, tracking records).
 */
package standin;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
final class Platform {

	static final String TONIC_URL = "ws://" + PlatformServer.HOST + ":" + PlatformServer.TONIC_PORT + "/tonic";

	/** Something the server issued: an access, refresh, id or request token, a code or a verifier. */
	static final class Grant {
		String token;
		String provider;
		String kind;
		String userId;
		String clientId;
		String redirect;
		/** weme: the uuid; yahoojp: the nonce; twitter verifier: its request token. */
		String binding;
		String secret;
		long expiresAt;

		boolean expired() {
			return expiresAt != 0 && expiresAt < System.currentTimeMillis();
		}
	}

	static final class Player {
		final String key;
		final String gameId;
		final String provider;
		final String userId;

		Player(String key, String gameId, String provider, String userId) {
			this.key = key;
			this.gameId = gameId;
			this.provider = provider;
			this.userId = userId;
		}

		String identity() {
			return provider + ":" + userId;
		}
	}

	private final JSONObject data;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Grant> grants = new HashMap<String, Grant>();
	private final Map<String, String> deviceSeqs = new HashMap<String, String>();
	private final Map<String, String> transferCodes = new HashMap<String, String>();
	private final Map<String, String> playerKeys = new HashMap<String, String>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Map<String, JSONObject> pushSettings = new HashMap<String, JSONObject>();
	private final List<String[]> clicks = new ArrayList<String[]>();
	private final Map<String, List<JSONObject>> completions = new HashMap<String, List<JSONObject>>();
	private final Map<String, String> offers = new HashMap<String, String>();
	private final Map<String, Set<String>> invited = new HashMap<String, Set<String>>();
	private final Map<String, Long> heartbeats = new HashMap<String, Long>();
	private final List<String> trackRecords = new ArrayList<String>();
	private long lastDeviceSeq = 1000;
	private long lastPlayerKey = 100000;

	Platform(String dataFile) throws Exception {
		try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data = (JSONObject) new JSONParser().parse(reader);
		}
		for (Object completion : (JSONArray) data.get("completions")) {
			JSONObject seed = (JSONObject) completion;
			JSONObject entry = new JSONObject();
			entry.put("promoId", seed.get("promoId"));
			entry.put("completeTime", seed.get("completeTime"));
			entry.put("message", seed.get("message"));
			completionsOf((String) seed.get("account")).add(entry);
		}
	}

	// ---- data file ----

	JSONObject game(String gameCode) {
		for (Object game : (JSONArray) data.get("games")) {
			if (((JSONObject) game).get("game").equals(gameCode)) {
				return (JSONObject) game;
			}
		}
		return null;
	}

	JSONObject gameById(String gameId) {
		for (Object game : (JSONArray) data.get("games")) {
			if (((JSONObject) game).get("gameId").equals(gameId)) {
				return (JSONObject) game;
			}
		}
		return null;
	}

	List<JSONObject> games() {
		return (List<JSONObject>) data.get("games");
	}

	JSONObject client(String provider) {
		return (JSONObject) ((JSONObject) data.get("clients")).get(provider);
	}

	List<JSONObject> accounts(String provider) {
		List<JSONObject> list = (List<JSONObject>) ((JSONObject) data.get("accounts")).get(provider);
		return list == null ? new ArrayList<JSONObject>() : list;
	}

	JSONObject account(String provider, String userId) {
		for (JSONObject account : accounts(provider)) {
			if (account.get("id").equals(userId)) {
				return account;
			}
		}
		return null;
	}

	JSONObject image(String name) {
		return (JSONObject) ((JSONObject) data.get("images")).get(name);
	}

	JSONObject promotion(long promoId) {
		for (Object promotion : (JSONArray) data.get("promotions")) {
			if (((Number) ((JSONObject) promotion).get("promoId")).longValue() == promoId) {
				return (JSONObject) promotion;
			}
		}
		return null;
	}

	boolean isTrack(String trackId) {
		return ((JSONArray) data.get("tracks")).contains(trackId);
	}

	Object policyVersion() {
		return ((JSONObject) data.get("policy")).get("version");
	}

	static String imageUrl(String name) {
		return name == null ? null : PlatformServer.BASE + "/image/" + name + ".png";
	}

	// ---- gate ----

	/** The gate reply for the request, or null when the game, domain, market or version is not registered. */
	JSONObject gate(Map<String, String> query) {
		JSONObject game = game(query.get("game"));
		if (game == null || !game.get("domain").equals(query.get("domain"))
				|| !((JSONArray) game.get("markets")).contains(query.get("market"))) {
			return null;
		}
		String status = (String) ((JSONObject) game.get("clientStatus")).get(query.get("version"));
		if (status == null) {
			return null;
		}

		JSONObject reply = new JSONObject();
		reply.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

		JSONObject gameSection = new JSONObject();
		gameSection.put("game", game.get("game"));
		gameSection.put("name", game.get("name"));
		gameSection.put("description", game.get("description"));
		reply.put("game", gameSection);

		reply.put("domain", ((JSONObject) data.get("domains")).get(game.get("domain")));

		JSONObject gameDomain = new JSONObject();
		gameDomain.putAll((JSONObject) game.get("gameDomain"));
		gameDomain.put("game", game.get("game"));
		gameDomain.put("gameName", game.get("name"));
		gameDomain.put("domain", game.get("domain"));
		gameDomain.put("gameId", game.get("gameId"));
		gameDomain.put("customURLScheme", game.get("urlScheme"));
		gameDomain.put("tonic", TONIC_URL);
		reply.put("game_domain", gameDomain);

		JSONObject client = new JSONObject();
		client.put("game", game.get("game"));
		client.put("domain", game.get("domain"));
		client.put("version", query.get("version"));
		client.put("market", query.get("market"));
		client.put("osType", "android");
		client.put("clientStatus", status);
		reply.put("client", client);

		JSONObject common = new JSONObject();
		common.put("pushSenderId", game.get("pushSenderId"));
		reply.put("common", common);

		JSONObject policySource = (JSONObject) data.get("policy");
		JSONObject policy = new JSONObject();
		policy.put("version", policySource.get("version"));
		policy.put("agreeUrl", PlatformServer.BASE + "/policy/agree");
		policy.put("agreeUrlType", policySource.get("agreeUrlType"));
		policy.put("viewUrl", PlatformServer.BASE + "/policy/view");
		policy.put("viewUrlType", policySource.get("viewUrlType"));
		JSONArray policies = new JSONArray();
		policies.add(policy);
		reply.put("policy", policies);

		if (game.get("maintenance") != null) {
			reply.put("maintenance", game.get("maintenance"));
		}
		if (game.get("notice") != null) {
			reply.put("notice", game.get("notice"));
		}
		return reply;
	}

	// ---- tokens and codes ----

	synchronized Grant issue(String provider, String kind, String userId, String clientId, long lifetimeMillis) {
		Grant grant = new Grant();
		grant.token = newToken();
		grant.provider = provider;
		grant.kind = kind;
		grant.userId = userId;
		grant.clientId = clientId;
		grant.expiresAt = lifetimeMillis == 0 ? 0 : System.currentTimeMillis() + lifetimeMillis;
		grants.put(grant.token, grant);
		return grant;
	}

	/** The unexpired grant of that provider and kind, or null. */
	synchronized Grant find(String token, String provider, String kind) {
		Grant grant = token == null ? null : grants.get(token);
		if (grant == null || !grant.provider.equals(provider) || !grant.kind.equals(kind) || grant.expired()) {
			return null;
		}
		return grant;
	}

	/** Like find, but expired grants count too. */
	synchronized Grant findAny(String token, String provider, String kind) {
		Grant grant = token == null ? null : grants.get(token);
		return grant != null && grant.provider.equals(provider) && grant.kind.equals(kind) ? grant : null;
	}

	synchronized void revoke(Grant grant) {
		grants.remove(grant.token);
	}

	synchronized String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// ---- devices ----

	synchronized String registerDevice(String deviceId) {
		String seq = deviceSeqs.get(deviceId);
		if (seq == null) {
			seq = String.valueOf(++lastDeviceSeq);
			deviceSeqs.put(deviceId, seq);
		}
		return seq;
	}

	synchronized boolean deviceHolds(String deviceId, String seq) {
		return seq != null && seq.equals(deviceSeqs.get(deviceId));
	}

	/** The code another device enters to take this device account over. */
	synchronized String transferCode(String seq) {
		for (Map.Entry<String, String> entry : transferCodes.entrySet()) {
			if (entry.getValue().equals(seq)) {
				return entry.getKey();
			}
		}
		String code = newToken().substring(0, 8).toUpperCase();
		transferCodes.put(code, seq);
		return code;
	}

	/** Moves the device account the code was issued for to deviceId; null for an unknown code. */
	synchronized String takeOver(String deviceId, String code) {
		String seq = code == null ? null : transferCodes.remove(code.trim().toUpperCase());
		if (seq == null) {
			return null;
		}
		deviceSeqs.values().remove(seq);
		deviceSeqs.put(deviceId, seq);
		return seq;
	}

	// ---- players ----

	synchronized Player player(String gameId, String provider, String userId) {
		String identityKey = gameId + "|" + provider + ":" + userId;
		String key = playerKeys.get(identityKey);
		if (key == null) {
			key = "PK" + (++lastPlayerKey);
			playerKeys.put(identityKey, key);
			players.put(key, new Player(key, gameId, provider, userId));
		}
		return players.get(key);
	}

	synchronized Player playerByKey(String key) {
		return key == null ? null : players.get(key);
	}

	/** Withdraw: the player key is gone, and the next sign-in gets a new one. */
	synchronized void deletePlayer(Player player) {
		playerKeys.values().remove(player.key);
		players.remove(player.key);
		pushSettings.remove(player.key);
	}

	synchronized Long lastHeartbeat(String playerKey) {
		return heartbeats.get(playerKey);
	}

	synchronized void heartbeat(Player player, Object seq) {
		heartbeats.put(player.key, seq instanceof Number ? ((Number) seq).longValue() : -1L);
	}

	// ---- push ----

	synchronized JSONObject pushSetting(Player player) {
		JSONObject setting = pushSettings.get(player.key);
		if (setting == null) {
			setting = new JSONObject();
			setting.put("notifyYn", "Y");
			setting.put("atNightYn", "Y");
			setting.put("advertisementYn", "Y");
			pushSettings.put(player.key, setting);
		}
		return setting;
	}

	synchronized JSONObject pushFlags(Player player) {
		JSONObject flags = new JSONObject();
		JSONObject setting = pushSetting(player);
		for (String key : new String[] { "notifyYn", "atNightYn", "advertisementYn" }) {
			flags.put(key, setting.get(key));
		}
		return flags;
	}

	// ---- promotions ----

	/** info's reply for a player of gameId: actionList, completeList and exposeList. */
	synchronized JSONObject promotionInfo(Player player) {
		Set<String> actionCodes = new HashSet<String>();
		JSONArray actionList = new JSONArray();
		JSONArray exposeList = new JSONArray();
		for (Object item : (JSONArray) data.get("promotions")) {
			JSONObject promotion = (JSONObject) item;
			String actionCode = (String) promotion.get("actionCode");
			if (player.gameId.equals(promotion.get("exposeGameId")) && actionCode != null
					&& actionCodes.add(actionCode.toLowerCase())) {
				JSONObject action = new JSONObject();
				action.put("actionCode", actionCode);
				actionList.add(action);
			}
			if (player.gameId.equals(promotion.get("gameId"))) {
				JSONObject expose = new JSONObject();
				expose.putAll(promotion);
				expose.remove("gameId");
				for (String imageKey : new String[] { "vertical", "horizontal", "icon" }) {
					if (promotion.get(imageKey) != null) {
						expose.put(imageKey, imageUrl((String) promotion.get(imageKey)));
					}
				}
				if (promotion.get("link") != null) {
					expose.put("link", PlatformServer.BASE + promotion.get("link"));
				}
				exposeList.add(expose);
			}
		}
		JSONArray completeList = new JSONArray();
		for (JSONObject completion : completionsOf(player.identity())) {
			JSONObject promotion = promotion(((Number) completion.get("promoId")).longValue());
			if (promotion != null && player.gameId.equals(promotion.get("gameId"))) {
				completeList.add(completion);
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("actionList", actionList);
		reply.put("completeList", completeList);
		reply.put("exposeList", exposeList);
		return reply;
	}

	/** The promotion shown in gameId, or null. */
	JSONObject shownPromotion(String gameId, long promoId) {
		JSONObject promotion = promotion(promoId);
		return promotion != null && gameId.equals(promotion.get("gameId")) ? promotion : null;
	}

	/** Remembers that this device clicked the promotion in the player's game. */
	synchronized void click(Player player, long promoId, String mac) {
		clicks.add(new String[] { mac, String.valueOf(promoId), player.identity() });
	}

	/**
	 * A player of gameId did actionCode on the device mac: every promotion for gameId with that action
	 * code that this device clicked is completed for the account that clicked it. Returns their ids.
	 */
	synchronized JSONArray action(Player player, String actionCode, String mac) {
		JSONArray completed = new JSONArray();
		for (Iterator<String[]> it = clicks.iterator(); it.hasNext();) {
			String[] click = it.next();
			JSONObject promotion = promotion(Long.parseLong(click[1]));
			if (click[0].equals(mac) && player.gameId.equals(promotion.get("exposeGameId"))
					&& actionCode.equalsIgnoreCase((String) promotion.get("actionCode"))) {
				it.remove();
				JSONObject completion = new JSONObject();
				completion.put("promoId", promotion.get("promoId"));
				completion.put("completeTime", System.currentTimeMillis());
				completion.put("message", promotion.get("rewardMessage"));
				completionsOf(click[2]).add(completion);
				completed.add(promotion.get("promoId"));
			}
		}
		return completed;
	}

	/** Closes a completed promotion of the player's; false when there is none. */
	synchronized boolean close(Player player, long promoId) {
		for (Iterator<JSONObject> it = completionsOf(player.identity()).iterator(); it.hasNext();) {
			if (((Number) it.next().get("promoId")).longValue() == promoId) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	private List<JSONObject> completionsOf(String identity) {
		List<JSONObject> list = completions.get(identity);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			completions.put(identity, list);
		}
		return list;
	}

	/** endingBannerInfo and recommendGameList for gameId, or null when the game has no ending banner. */
	JSONObject endingPopup(String gameId) {
		JSONObject game = gameById(gameId);
		JSONObject banner = game == null ? null : (JSONObject) game.get("endingBanner");
		if (banner == null) {
			return null;
		}
		JSONObject info = new JSONObject();
		info.putAll(banner);
		info.put("vertical", imageUrl((String) banner.get("vertical")));
		info.put("horizontal", imageUrl((String) banner.get("horizontal")));
		JSONObject reply = new JSONObject();
		reply.put("endingBannerInfo", info);
		reply.put("recommendGameList", recommendedGames(gameId));
		return reply;
	}

	JSONArray recommendedGames(String gameId) {
		JSONArray list = new JSONArray();
		for (JSONObject game : games()) {
			if (Boolean.TRUE.equals(game.get("recommended")) && !game.get("gameId").equals(gameId)) {
				JSONObject entry = new JSONObject();
				entry.put("gameId", game.get("gameId"));
				entry.put("gameName", game.get("name"));
				entry.put("customUrlScheme", game.get("urlScheme"));
				entry.put("marketUrl", game.get("marketUrl"));
				entry.put("icon", imageUrl((String) game.get("icon")));
				list.add(entry);
			}
		}
		return list;
	}

	// ---- invites, tracking ----

	synchronized String offer(Player inviter) {
		for (Map.Entry<String, String> entry : offers.entrySet()) {
			if (entry.getValue().equals(inviter.key)) {
				return entry.getKey();
			}
		}
		String offerId = "OF" + newToken().substring(0, 12);
		offers.put(offerId, inviter.key);
		return offerId;
	}

	/** 200 when taken (again), 404 for an offer it did not issue, 400 for the inviter's own offer. */
	synchronized int acceptOffer(String offerId, Player invitee) {
		String inviter = offerId == null ? null : offers.get(offerId);
		if (inviter == null) {
			return 404;
		}
		if (inviter.equals(invitee.key)) {
			return 400;
		}
		Set<String> set = invited.get(offerId);
		if (set == null) {
			set = new HashSet<String>();
			invited.put(offerId, set);
		}
		set.add(invitee.key);
		return 200;
	}

	synchronized void track(String record) {
		trackRecords.add(record);
	}

	synchronized List<String> trackRecords() {
		return new ArrayList<String>(trackRecords);
	}

	synchronized Set<String> invitees(String offerId) {
		return invited.containsKey(offerId) ? new HashSet<String>(invited.get(offerId)) : new HashSet<String>();
	}
}

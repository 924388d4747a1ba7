/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the sign-in providers that
 * res/xml/wm_oauth.xml points at, under /oauth/{weme,facebook,twitter,google,naver,yahoojp}/.
 * Each authorize page lists the data file's accounts of that provider; each account's link is the
 * return link the login dialog waits for, carrying a token or code issued for that account, and a
 * last link declines. Token, code, refresh and user-info calls accept only what was issued here,
 * for the client it was issued to.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
final class OAuthRoutes {

	private static final long HOUR = 3600 * 1000L;
	private static final long CODE_LIFETIME = 10 * 60 * 1000L;
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final Platform platform;

	OAuthRoutes(Platform platform) {
		this.platform = platform;
	}

	void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		String[] parts = path.split("/");
		if (parts.length != 4) {
			Web.sendPage(exchange, 404, "Not found", Web.para(path));
			return;
		}
		String provider = parts[2];
		String call = parts[3];
		boolean post = exchange.getRequestMethod().equals("POST");
		Map<String, String> form = post ? Web.parseQuery(Web.readBody(exchange)) : query;
		switch (provider + "/" + call) {
		case "weme/authorize":
			wemeAuthorize(exchange, query);
			break;
		case "weme/refresh":
			wemeRefresh(exchange, query);
			break;
		case "facebook/authorize":
			facebookAuthorize(exchange, query);
			break;
		case "facebook/me":
			facebookMe(exchange, query);
			break;
		case "twitter/request_token":
			twitterRequestToken(exchange, form);
			break;
		case "twitter/authorize":
			twitterAuthorize(exchange, query);
			break;
		case "twitter/access_token":
			twitterAccessToken(exchange, form);
			break;
		case "google/authorize":
		case "naver/authorize":
		case "yahoojp/authorize":
			codeAuthorize(exchange, provider, query);
			break;
		case "google/token":
		case "naver/token":
		case "yahoojp/token":
			if (!post) {
				Web.sendJson(exchange, 405, error("invalid_request", "POST only"));
			} else {
				token(exchange, provider, form);
			}
			break;
		case "google/userinfo":
		case "naver/userinfo":
		case "yahoojp/userinfo":
			userInfo(exchange, provider, query);
			break;
		default:
			Web.sendPage(exchange, 404, "Not found", Web.para(path));
		}
	}

	// ---- weme: implicit grant, token in the fragment, expires_in in epoch milliseconds ----

	private void wemeAuthorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		JSONObject client = platform.client("weme");
		String redirect = query.get("redirect_uri");
		String uuid = query.get("uuid");
		if (!client.get("client_id").equals(query.get("client_id")) || !client.get("redirect_uri").equals(redirect) || empty(uuid)) {
			Web.sendPage(exchange, 400, "Sign-in request refused", Web.para("Unknown client_id or redirect_uri, or no uuid."));
			return;
		}
		String state = query.get("state") == null ? "" : query.get("state");
		StringBuilder body = new StringBuilder(Web.para("Choose the account to sign in to " + client.get("name") + " with."));
		for (JSONObject account : platform.accounts("weme")) {
			Platform.Grant grant = platform.issue("weme", "access", (String) account.get("id"), (String) client.get("client_id"), HOUR);
			grant.binding = uuid;
			String link = redirect + "#access_token=" + grant.token + "&expires_in=" + grant.expiresAt + "&member_number="
					+ Web.encode(grant.userId) + "&state=" + Web.encode(state);
			body.append(Web.link("return", link, "Sign in as " + account.get("name")));
		}
		body.append(Web.link("deny", redirect + "#error_no=1&error_msg=access_denied", "Cancel"));
		Web.sendPage(exchange, 200, "Sign in", body.toString());
	}

	private void wemeRefresh(HttpExchange exchange, Map<String, String> query) throws IOException {
		Platform.Grant grant = platform.findAny(query.get("access_token"), "weme", "access");
		JSONObject reply = new JSONObject();
		if (grant == null || !grant.clientId.equals(query.get("client_id")) || !grant.binding.equals(query.get("uuid"))
				|| !grant.userId.equals(query.get("member_number"))) {
			reply.put("error_no", 401L);
			reply.put("error_msg", "invalid_token");
		} else {
			platform.revoke(grant);
			Platform.Grant fresh = platform.issue("weme", "access", grant.userId, grant.clientId, HOUR);
			fresh.binding = grant.binding;
			reply.put("access_token", fresh.token);
			reply.put("member_number", fresh.userId);
			reply.put("expires_in", fresh.expiresAt);
		}
		Web.sendJson(exchange, 200, reply);
	}

	// ---- facebook: implicit grant, token in the fragment ----

	private void facebookAuthorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		JSONObject client = platform.client("facebook");
		String redirect = query.get("redirect_uri");
		if (!client.get("client_id").equals(query.get("client_id")) || empty(redirect) || !"token".equals(query.get("response_type"))) {
			Web.sendPage(exchange, 400, "Sign-in request refused", Web.para("Unknown app id, or no redirect_uri or response_type=token."));
			return;
		}
		StringBuilder body = new StringBuilder(Web.para("Choose the account to continue with."));
		for (JSONObject account : platform.accounts("facebook")) {
			Platform.Grant grant = platform.issue("facebook", "access", (String) account.get("id"), (String) client.get("client_id"), 60 * 24 * HOUR);
			body.append(Web.link("return", redirect + "#access_token=" + grant.token + "&expires_in=5184000", "Continue as " + account.get("name")));
		}
		body.append(Web.link("deny", redirect + "?error=access_denied&error_code=200&error_description=Permissions+error&error_reason=user_denied", "Cancel"));
		Web.sendPage(exchange, 200, "Log in", body.toString());
	}

	private void facebookMe(HttpExchange exchange, Map<String, String> query) throws IOException {
		Platform.Grant grant = platform.find(query.get("access_token"), "facebook", "access");
		if (grant == null) {
			JSONObject detail = new JSONObject();
			detail.put("message", "Invalid OAuth access token.");
			detail.put("type", "OAuthException");
			detail.put("code", 190L);
			JSONObject reply = new JSONObject();
			reply.put("error", detail);
			Web.sendJson(exchange, 400, reply);
			return;
		}
		JSONObject reply = new JSONObject();
		reply.put("id", grant.userId);
		reply.put("name", platform.account("facebook", grant.userId).get("name"));
		Web.sendJson(exchange, 200, reply);
	}

	// ---- twitter: OAuth 1.0a, signed requests, form-encoded replies ----

	private void twitterRequestToken(HttpExchange exchange, Map<String, String> form) throws IOException {
		Map<String, String> oauth = oauthParams(exchange);
		JSONObject client = platform.client("twitter");
		String callback = oauth.get("oauth_callback");
		if (!client.get("client_id").equals(oauth.get("oauth_consumer_key")) || empty(callback) || !signatureValid(exchange, oauth, form, "")) {
			Web.sendText(exchange, 401, "text/plain", "Failed to validate oauth signature and token");
			return;
		}
		Platform.Grant grant = platform.issue("twitter", "request", null, (String) client.get("client_id"), CODE_LIFETIME);
		grant.secret = platform.newToken();
		grant.redirect = callback;
		Web.sendText(exchange, 200, "application/x-www-form-urlencoded",
				"oauth_token=" + grant.token + "&oauth_token_secret=" + grant.secret + "&oauth_callback_confirmed=true");
	}

	private void twitterAuthorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		Platform.Grant request = platform.find(query.get("oauth_token"), "twitter", "request");
		if (request == null) {
			Web.sendPage(exchange, 400, "Authorization refused", Web.para("This request token was not issued here or has expired."));
			return;
		}
		String separator = request.redirect.contains("?") ? "&" : "?";
		StringBuilder body = new StringBuilder(Web.para("Authorize " + platform.client("twitter").get("name") + " to use your account?"));
		for (JSONObject account : platform.accounts("twitter")) {
			Platform.Grant verifier = platform.issue("twitter", "verifier", (String) account.get("id"), request.clientId, CODE_LIFETIME);
			verifier.binding = request.token;
			body.append(Web.link("return", request.redirect + separator + "oauth_token=" + request.token + "&oauth_verifier=" + verifier.token,
					"Authorize as @" + account.get("name")));
		}
		body.append(Web.link("deny", request.redirect + separator + "denied=" + request.token, "Cancel"));
		Web.sendPage(exchange, 200, "Authorize app", body.toString());
	}

	private void twitterAccessToken(HttpExchange exchange, Map<String, String> form) throws IOException {
		Map<String, String> oauth = oauthParams(exchange);
		Platform.Grant request = platform.find(oauth.get("oauth_token"), "twitter", "request");
		Platform.Grant verifier = platform.find(oauth.get("oauth_verifier"), "twitter", "verifier");
		if (request == null || verifier == null || !verifier.binding.equals(request.token)
				|| !request.clientId.equals(oauth.get("oauth_consumer_key")) || !signatureValid(exchange, oauth, form, request.secret)) {
			Web.sendText(exchange, 401, "text/plain", "Invalid request token or verifier");
			return;
		}
		platform.revoke(request);
		platform.revoke(verifier);
		Platform.Grant access = platform.issue("twitter", "access", verifier.userId, request.clientId, 0);
		access.secret = platform.newToken();
		Web.sendText(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + access.token + "&oauth_token_secret=" + access.secret
				+ "&user_id=" + access.userId + "&screen_name=" + Web.encode((String) platform.account("twitter", access.userId).get("name")));
	}

	private static Map<String, String> oauthParams(HttpExchange exchange) {
		Map<String, String> params = new java.util.LinkedHashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher matcher = OAUTH_PARAM.matcher(header);
			while (matcher.find()) {
				params.put(matcher.group(1), Web.decode(matcher.group(2)));
			}
		}
		return params;
	}

	/** OAuth 1.0a: HMAC-SHA1 over METHOD&url&sorted params. */
	private boolean signatureValid(HttpExchange exchange, Map<String, String> oauth, Map<String, String> form, String tokenSecret) {
		String signature = oauth.get("oauth_signature");
		if (signature == null) {
			return false;
		}
		String key = oauthEncode((String) platform.client("twitter").get("client_secret")) + "&" + oauthEncode(tokenSecret);
		List<String[]> params = new ArrayList<String[]>();
		for (Map.Entry<String, String> entry : Web.parseQuery(exchange.getRequestURI().getRawQuery()).entrySet()) {
			params.add(new String[] { entry.getKey(), entry.getValue() });
		}
		for (Map.Entry<String, String> entry : form.entrySet()) {
			params.add(new String[] { entry.getKey(), entry.getValue() });
		}
		// oauth_timestamp and oauth_nonce only enter the signed parameters. This stub checks
		// neither the timestamp's age nor nonce reuse, unlike Twitter, which refuses a request
		// whose timestamp is too far off.
		for (Map.Entry<String, String> entry : oauth.entrySet()) {
			if (!entry.getKey().equals("oauth_signature") && !entry.getKey().equals("realm")) {
				params.add(new String[] { entry.getKey(), entry.getValue() });
			}
		}
		Collections.sort(params, (a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder joined = new StringBuilder();
		for (String[] param : params) {
			if (joined.length() > 0) {
				joined.append('&');
			}
			joined.append(oauthEncode(param[0])).append('=').append(oauthEncode(param[1]));
		}
		// The base string URL always uses the http scheme and the Host header exactly as sent,
		// port included. RFC 5849 lower-cases the scheme and host and leaves out a default port,
		// so a signature only matches here when the client signed this same form of the URL.
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
		String base = oauthEncode(exchange.getRequestMethod()) + "&" + oauthEncode(url) + "&" + oauthEncode(joined.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(signature);
		} catch (Exception e) {
			return false;
		}
	}

	private static String oauthEncode(String s) {
		return Web.encode(s == null ? "" : s).replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
	}

	// ---- google, naver, yahoojp: authorization code grant ----

	private void codeAuthorize(HttpExchange exchange, String provider, Map<String, String> query) throws IOException {
		JSONObject client = platform.client(provider);
		String redirect = query.get("redirect_uri");
		String state = query.get("state");
		String nonce = query.get("nonce");
		// response_type is never read here, and a client entry without redirect_uri accepts any
		// non-empty one. Google, by contrast, refuses a request without response_type=code or with
		// a redirect_uri not registered for the client.
		boolean valid = client.get("client_id").equals(query.get("client_id")) && !empty(redirect)
				&& (client.get("redirect_uri") == null || client.get("redirect_uri").equals(redirect))
				&& (!provider.equals("naver") || !empty(state)) && (!provider.equals("yahoojp") || !empty(nonce));
		if (!valid) {
			Web.sendPage(exchange, 400, "Sign-in request refused", Web.para("Unknown client_id, redirect_uri not registered, or no state/nonce."));
			return;
		}
		String separator = redirect.contains("?") ? "&" : "?";
		// Only naver gets state echoed on the return and deny links. Google adds any state the
		// request sent to its redirect, but this stub leaves it off.
		String stateParam = provider.equals("naver") ? "&state=" + Web.encode(state) : "";
		StringBuilder body = new StringBuilder(Web.para("Choose the account to sign in to " + client.get("name") + " with."));
		for (JSONObject account : platform.accounts(provider)) {
			Platform.Grant code = platform.issue(provider, "code", (String) account.get("id"), (String) client.get("client_id"), CODE_LIFETIME);
			code.redirect = redirect;
			code.binding = nonce;
			body.append(Web.link("return", redirect + separator + "code=" + code.token + stateParam, "Sign in as " + account.get("name")));
		}
		body.append(Web.link("deny", redirect + separator + "error=access_denied&error_reason=user_denied" + stateParam, "Cancel"));
		Web.sendPage(exchange, 200, "Sign in", body.toString());
	}

	private void token(HttpExchange exchange, String provider, Map<String, String> form) throws IOException {
		JSONObject client = platform.client(provider);
		boolean secretNeeded = client.get("client_secret") != null;
		if (!client.get("client_id").equals(form.get("client_id")) || (secretNeeded && !client.get("client_secret").equals(form.get("client_secret")))) {
			tokenError(exchange, provider, "invalid_client", "unknown client or wrong secret");
			return;
		}
		JSONObject reply = new JSONObject();
		String grantType = form.get("grant_type");
		Platform.Grant access;
		if ("authorization_code".equals(grantType)) {
			Platform.Grant code = platform.find(form.get("code"), provider, "code");
			if (code == null || !code.clientId.equals(form.get("client_id")) || !code.redirect.equals(form.get("redirect_uri"))) {
				tokenError(exchange, provider, "invalid_grant", "code was not issued here, is used or expired, or redirect_uri differs");
				return;
			}
			platform.revoke(code);
			access = platform.issue(provider, "access", code.userId, code.clientId, HOUR);
			Platform.Grant refresh = platform.issue(provider, "refresh", code.userId, code.clientId, 0);
			reply.put("refresh_token", refresh.token);
			if (provider.equals("yahoojp")) {
				Platform.Grant id = platform.issue(provider, "id", code.userId, code.clientId, 0);
				id.binding = code.binding;
				reply.put("id_token", id.token);
			}
		} else if ("refresh_token".equals(grantType)) {
			Platform.Grant refresh = platform.find(form.get("refresh_token"), provider, "refresh");
			if (refresh == null || !refresh.clientId.equals(form.get("client_id"))) {
				tokenError(exchange, provider, "invalid_grant", "refresh_token was not issued here");
				return;
			}
			access = platform.issue(provider, "access", refresh.userId, refresh.clientId, HOUR);
		} else {
			tokenError(exchange, provider, "unsupported_grant_type", String.valueOf(grantType));
			return;
		}
		reply.put("access_token", access.token);
		reply.put("token_type", "Bearer");
		// google sends a number, naver and yahoojp a string
		reply.put("expires_in", provider.equals("google") ? (Object) 3600L : "3600");
		Web.sendJson(exchange, 200, reply);
	}

	/** naver answers errors with 200 and an error field, google and yahoojp with 400. */
	private static void tokenError(HttpExchange exchange, String provider, String error, String description) throws IOException {
		Web.sendJson(exchange, provider.equals("naver") ? 200 : 400, error(error, description));
	}

	private void userInfo(HttpExchange exchange, String provider, Map<String, String> query) throws IOException {
		String token = query.get("access_token");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Bearer ")) {
			token = authorization.substring("Bearer ".length());
		}
		Platform.Grant grant = platform.find(token, provider, "access");
		String name = grant == null ? null : (String) platform.account(provider, grant.userId).get("name");
		if (provider.equals("naver")) {
			String result = grant == null
					? "<result><resultcode>024</resultcode><message>Authentication failed</message></result>"
					: "<result><resultcode>00</resultcode><message>success</message></result><response><enc_id>" + Web.html(grant.userId)
							+ "</enc_id><nickname>" + Web.html(name) + "</nickname></response>";
			Web.sendText(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><data>" + result + "</data>");
			return;
		}
		if (grant == null) {
			Web.sendJson(exchange, 401, error("invalid_token", "access token was not issued here or has expired"));
			return;
		}
		JSONObject reply = new JSONObject();
		reply.put(provider.equals("google") ? "id" : "user_id", grant.userId);
		reply.put("name", name);
		Web.sendJson(exchange, 200, reply);
	}

	private static JSONObject error(String error, String description) {
		JSONObject reply = new JSONObject();
		reply.put("error", error);
		reply.put("error_description", description);
		return reply;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}
}

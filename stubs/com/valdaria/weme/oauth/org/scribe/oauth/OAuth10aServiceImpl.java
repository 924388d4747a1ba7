/*
 * Replacement for scribe's OAuth 1.0a service in the SDK's copy of scribe: hands request-token,
 * authorization URL, access-token and signing on to an org.scribe 1.3.7 service (Maven Central).
 */
package com.valdaria.weme.oauth.org.scribe.oauth;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.oauth.org.scribe.model.OAuthRequest;
import com.valdaria.weme.oauth.org.scribe.model.Token;
import com.valdaria.weme.oauth.org.scribe.model.Verifier;

import org.scribe.exceptions.OAuthException;

public class OAuth10aServiceImpl implements OAuthService {
  private static final String TAG = "OAuth10aServiceImpl";

  private final org.scribe.oauth.OAuthService service;

  public OAuth10aServiceImpl(org.scribe.oauth.OAuthService service) {
    this.service = service;
  }

  public String getVersion() {
    return service.getVersion();
  }

  public String getAuthorizationUrl(Token requestToken) {
    return service.getAuthorizationUrl(toScribe(requestToken));
  }

  /**
   * A failed request or a reply without a token gives an empty token, which is how the callers
   * see the failure.
   */
  public Token getRequestToken() {
    try {
      return fromScribe(service.getRequestToken());
    } catch (OAuthException ex) {
      WmLog.e(TAG, "getRequestToken is failed", ex);
      return new Token("", "", null);
    }
  }

  public Token getAccessToken(Token requestToken, Verifier verifier) {
    return fromScribe(service.getAccessToken(toScribe(requestToken), new org.scribe.model.Verifier(verifier.getValue())));
  }

  public void signRequest(Token token, OAuthRequest request) {
    service.signRequest(toScribe(token), request.getScribeRequest());
  }

  private static org.scribe.model.Token toScribe(Token token) {
    return new org.scribe.model.Token(token.getToken(), token.getSecret(), token.getRawResponse());
  }

  private static Token fromScribe(org.scribe.model.Token token) {
    return new Token(token.getToken(), token.getSecret(), token.getRawResponse());
  }
}

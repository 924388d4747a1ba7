package com.valdaria.weme.oauth.org.scribe.oauth;

import com.valdaria.weme.oauth.org.scribe.model.OAuthRequest;
import com.valdaria.weme.oauth.org.scribe.model.Token;
import com.valdaria.weme.oauth.org.scribe.model.Verifier;

/**
 * Template method definition for all the OAuth providers
 *
 */
public interface OAuthService {
  /**
   * Returns the version of this OAuthService.
   *
   * @return version
   */
  String getVersion();

  /**
   * Returns the URL that receives the authorization.
   *
   * @param requestToken the request token you need to authorize
   * @return the URL where you should redirect your users
   */
  String getAuthorizationUrl(Token requestToken);

  /**
   * Retrieves the request token
   *
   * @return the request token
   */
  Token getRequestToken();

  /**
   * Retrieves the access token
   *
   * @param requestToken :: request token (obtained previously)
   * @param verifier     :: verifier code
   * @return access token
   */
  Token getAccessToken(Token requestToken, Verifier verifier);

  /**
   * Signs an OAuth request
   *
   * @param token      :: access token
   * @param request    :: original request
   */
  void signRequest(Token token, OAuthRequest request);
}

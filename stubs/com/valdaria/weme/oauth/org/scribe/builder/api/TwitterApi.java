/*
 * Replacement for scribe's TwitterApi in the SDK's copy of scribe. Twitter can't be reached here,
 * so the request-token, authorize and access-token URLs come from wm_oauth's twitter keys for the
 * started server zone; OAuth 1.0a itself is handed on to org.scribe 1.3.7 (Maven Central).
 */
package com.valdaria.weme.oauth.org.scribe.builder.api;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.oauth.org.scribe.model.OAuthConfig;
import com.valdaria.weme.oauth.org.scribe.oauth.OAuth10aServiceImpl;
import com.valdaria.weme.oauth.org.scribe.oauth.OAuthService;
import com.valdaria.weme.serverInfo.WmOAuthServerInfo;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class TwitterApi implements Api {

  public OAuthService createService(OAuthConfig config) {
    WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
    final WmOAuthServerInfo.WmOauthProviderInfo twitter = WmOAuthServerInfo.getServerInfoWithServerZone(SdkManager.getContext(), zone).getTwitter();

    DefaultApi10a endpoints = new DefaultApi10a() {
      @Override
      public String getRequestTokenEndpoint() {
        return twitter.getRequest_token_URL();
      }

      @Override
      public String getAccessTokenEndpoint() {
        return twitter.getAccess_token_URL();
      }

      @Override
      public String getAuthorizationUrl(Token requestToken) {
        return twitter.getAuthorize_URL() + "?oauth_token=" + requestToken.getToken();
      }
    };

    return new OAuth10aServiceImpl(new org.scribe.builder.ServiceBuilder()
        .provider(endpoints)
        .apiKey(config.getApiKey())
        .apiSecret(config.getApiSecret())
        .callback(config.getCallback())
        .build());
  }
}

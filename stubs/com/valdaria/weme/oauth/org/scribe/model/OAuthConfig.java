/*
 * Replacement for scribe's OAuthConfig in the SDK's copy of scribe: the consumer key, secret and
 * callback that ServiceBuilder hands to an Api.
 */
package com.valdaria.weme.oauth.org.scribe.model;

public class OAuthConfig {
  private final String apiKey;
  private final String apiSecret;
  private final String callback;

  public OAuthConfig(String apiKey, String apiSecret, String callback) {
    this.apiKey = apiKey;
    this.apiSecret = apiSecret;
    this.callback = callback;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getApiSecret() {
    return apiSecret;
  }

  public String getCallback() {
    return callback;
  }
}

/*
 * Replacement for scribe's ServiceBuilder in the SDK's copy of scribe: collects the Api and the
 * consumer settings and lets the Api build its service (which hands on to org.scribe 1.3.7).
 */
package com.valdaria.weme.oauth.org.scribe.builder;

import com.valdaria.weme.oauth.org.scribe.builder.api.Api;
import com.valdaria.weme.oauth.org.scribe.model.OAuthConfig;
import com.valdaria.weme.oauth.org.scribe.oauth.OAuthService;

public class ServiceBuilder {
  private Api api;
  private String apiKey;
  private String apiSecret;
  /**
   * Unlike scribe, callback starts null rather than "oob", and an empty key or secret is not
   * refused.
   */
  private String callback;

  public ServiceBuilder provider(Class<? extends Api> apiClass) {
    try {
      api = apiClass.getDeclaredConstructor().newInstance();
    } catch (Exception ex) {
      throw new IllegalArgumentException("Error while creating the Api object", ex);
    }
    return this;
  }

  public ServiceBuilder apiKey(String apiKey) {
    this.apiKey = apiKey;
    return this;
  }

  public ServiceBuilder apiSecret(String apiSecret) {
    this.apiSecret = apiSecret;
    return this;
  }

  public ServiceBuilder callback(String callback) {
    this.callback = callback;
    return this;
  }

  public OAuthService build() {
    return api.createService(new OAuthConfig(apiKey, apiSecret, callback));
  }
}

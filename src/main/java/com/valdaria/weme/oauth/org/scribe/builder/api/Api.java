package com.valdaria.weme.oauth.org.scribe.builder.api;

import com.valdaria.weme.oauth.org.scribe.model.OAuthConfig;
import com.valdaria.weme.oauth.org.scribe.oauth.OAuthService;

/**
 *
 * Minimal interface that all providers should implement.
 */
public interface Api {

  /**
   * Creates an OAuth service for the given configuration.
   *
   * @return OAuth service
   */
  public abstract OAuthService createService(OAuthConfig config);

}

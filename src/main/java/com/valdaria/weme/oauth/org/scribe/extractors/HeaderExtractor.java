package com.valdaria.weme.oauth.org.scribe.extractors;

import com.valdaria.weme.oauth.org.scribe.model.OAuthRequest;

/**
 *
 * Knows how to take an {@link OAuthRequest} and generate the correct
 * Authorization header based on the OAuth specification. You can implement this
 * interface to customize your authorization header
 */
public interface HeaderExtractor {
  /**
   * 
   * Returns an OAuth authorization header.
   * 
   * @return OAuth authorization header
   */
  public String extract(OAuthRequest request);
}

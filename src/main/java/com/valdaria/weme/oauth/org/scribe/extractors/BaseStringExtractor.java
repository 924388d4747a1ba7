package com.valdaria.weme.oauth.org.scribe.extractors;

import com.valdaria.weme.oauth.org.scribe.model.OAuthRequest;

/**
 * OAuth signature uses a base string to be generated.
 *
 * Implement this if you have specific needs or try to implement a new 1.0a oauth
 * provider
 */
public interface BaseStringExtractor {
  /**
   * 
   * A method that knows to provide the oauth base string out of an
   * {@link OAuthRequest}
   */
  public String extract(OAuthRequest request);

}

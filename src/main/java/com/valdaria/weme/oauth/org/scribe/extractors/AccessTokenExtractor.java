package com.valdaria.weme.oauth.org.scribe.extractors;

import com.valdaria.weme.oauth.org.scribe.model.Token;

/**
 * The default interface for access token extractors
 *
 * Implement it if you need to write a specific extractor for an api.
 *
 */
public interface AccessTokenExtractor {

  /**
   * Method that takes the body of an HTTP response (that contains a valid access token) and returns a fully constructed
   * Token object.
   *
   * @param response - raw response body
   * @return token - OAuth access token
   */
  public Token extract(String response);
}

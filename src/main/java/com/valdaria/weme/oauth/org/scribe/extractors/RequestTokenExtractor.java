package com.valdaria.weme.oauth.org.scribe.extractors;

import com.valdaria.weme.oauth.org.scribe.model.Token;

/**
 * The default interface for request token extractors
 *
 * Implement it if you need to write a specific extractor for an api.
 *
 */
public interface RequestTokenExtractor {

  /**
   * Method that takes the body of an HTTP response (that contains a valid request token) and returns a fully
   * constructed Token object.
   *
   * @param response - raw response body
   * @return token - OAuth request token
   */
  public Token extract(String response);
}

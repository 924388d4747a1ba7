/*
 * Replacement for scribe's Token in the SDK's copy of scribe: an OAuth token and secret with the
 * raw reply they came from. The work is handed on to org.scribe 1.3.7 (Maven Central).
 */
package com.valdaria.weme.oauth.org.scribe.model;

public class Token {
  private final String token;
  private final String secret;
  private final String rawResponse;

  public Token(String token, String secret, String rawResponse) {
    this.token = token;
    this.secret = secret;
    this.rawResponse = rawResponse;
  }

  public String getToken() {
    return token;
  }

  public String getSecret() {
    return secret;
  }

  /**
   * Scribe throws when rawResponse is null; this stub returns null.
   */
  public String getRawResponse() {
    return rawResponse;
  }
}

/*
 * Replacement for scribe's Verifier in the SDK's copy of scribe: the oauth_verifier the provider
 * sent back. The work is handed on to org.scribe 1.3.7 (Maven Central).
 */
package com.valdaria.weme.oauth.org.scribe.model;

public class Verifier {
  private final String value;

  /**
   * Scribe refuses a null value; this stub keeps it.
   */
  public Verifier(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}

package com.valdaria.weme.oauth.org.scribe.services;

/**
 *
 * Special interface that must be implemented by all signing implementations
 */
public interface SignatureService {
  /**
   * The signature depends on both the consumer secret and the token secret.
   */
  public String getSignature(String baseString, String apiSecret, String tokenSecret);

  public String getSignatureMethod();
}

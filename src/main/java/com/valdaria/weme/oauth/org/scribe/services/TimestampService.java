package com.valdaria.weme.oauth.org.scribe.services;

/**
 *
 * This class is to be implemented when creating a new Timestamp implementation
 */

public interface TimestampService
{
  /**
   * The timestamp is in whole seconds, returned as a string.
   */
  public String getTimestampInSeconds();

  /**
   * The nonce should differ for every signed request.
   */
  public String getNonce();
}

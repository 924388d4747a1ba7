package com.valdaria.weme.oauth.org.scribe.model;

/**
 * Enumeration to specify the signature type.
 *
 */
public enum SignatureType
{
  /**
   * Chooses whether the signing data goes into a header or the query string.
   */
  Header, QueryString
}

package com.valdaria.weme.oauth.org.scribe.services;

import android.util.Base64;

/**
 * Base64.DEFAULT gives padded output with line breaks inserted.
 */
public class AndroidBase64Encoder {
  @SuppressWarnings("deprecation")
  public static String encode(byte[] source) {
    return new String(Base64.encode(source, Base64.DEFAULT));
  }
}

package com.valdaria.weme.oauth.org.scribe.services;

import android.util.Base64;

/**
 * Flag 0 is Base64.DEFAULT: padded output with line breaks inserted.
 */
public class AndroidBase64Encoder {
  @SuppressWarnings("deprecation")
  public static String encode(byte[] source) {
    return new String(Base64.encode(source, 0));
  }
}

/*
 * Replacement for scribe's Request in the SDK's copy of scribe: holds the org.scribe 1.3.7 request
 * (Maven Central) that does the work.
 */
package com.valdaria.weme.oauth.org.scribe.model;

public class Request {
  final org.scribe.model.Request request;

  Request(org.scribe.model.Request request) {
    this.request = request;
  }
}

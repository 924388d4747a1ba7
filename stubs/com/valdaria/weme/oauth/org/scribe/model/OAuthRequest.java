/*
 * Replacement for scribe's OAuthRequest in the SDK's copy of scribe: a request to be signed, held
 * as an org.scribe 1.3.7 OAuthRequest (Maven Central).
 */
package com.valdaria.weme.oauth.org.scribe.model;

public class OAuthRequest extends Request {

  public OAuthRequest(Verb verb, String url) {
    super(new org.scribe.model.OAuthRequest(org.scribe.model.Verb.valueOf(verb.name()), url));
  }

  public org.scribe.model.OAuthRequest getScribeRequest() {
    return (org.scribe.model.OAuthRequest) request;
  }
}

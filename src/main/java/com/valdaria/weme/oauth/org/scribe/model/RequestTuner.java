package com.valdaria.weme.oauth.org.scribe.model;

/**
 * A class to tune a request (headers and payload) before it's sent.
 * 
 */
public abstract class RequestTuner {

  /**
   * Method to perform the tuning.
   * 
   * @param request the request being sent.
   */
  public abstract void tune(final Request request);

}

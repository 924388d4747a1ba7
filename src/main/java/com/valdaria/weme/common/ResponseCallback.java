package com.valdaria.weme.common;

/**
 * Interface for callback
 */
public interface ResponseCallback {
     /**
      * Receives the result and content of a completed request.
      */
     void onReceive(final ResponseData responseData);
}

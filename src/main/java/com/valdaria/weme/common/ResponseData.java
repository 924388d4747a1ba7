/*
 * Pairs a WmError result with an arbitrary response object; HttpResponseData.toResponseData builds
 * one from an HTTP outcome. Both references are final. toString calls result.toString, so a null
 * result makes it throw.
 */
package com.valdaria.weme.common;

import com.valdaria.weme.WmError;

/**
 * Response holding a result and its content
 */
public class ResponseData {
    protected final WmError result;
    protected final Object response;

    public ResponseData(final WmError result) {
        this(result, null);
    }

    public ResponseData(final WmError result, final Object response) {
        this.result = result;
        this.response = response;
    }

    public WmError getResult() {
        return result;
    }

    public Object getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return result.toString() + " : " + response;
    }
}

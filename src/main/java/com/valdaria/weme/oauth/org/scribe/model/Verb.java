package com.valdaria.weme.oauth.org.scribe.model;

/**
 * Represents the HTTP verb.
 *
 */
public enum Verb {
    /**
     * The constant names match the HTTP method tokens exactly.
     */
    GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH
}

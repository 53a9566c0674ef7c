// Stand-in for the relocated Jackson 1 JsonParser (com.amazon.org.codehaus.jackson, not served by any registry): hands each call on to org.codehaus.jackson.JsonParser of the served 1.9.13.
package com.amazon.org.codehaus.jackson;

import org.codehaus.jackson.JsonLocation;

import java.io.IOException;

/**
 * A thin wrapper of a served parser, given to {@link com.amazon.org.codehaus.jackson.map.JsonDeserializer}s.
 */
public class JsonParser {
    private final org.codehaus.jackson.JsonParser delegate;

    public JsonParser(final org.codehaus.jackson.JsonParser delegate) {
        this.delegate = delegate;
    }

    /** Null when the parser has no current token. */
    public JsonToken getCurrentToken() {
        final org.codehaus.jackson.JsonToken token = delegate.getCurrentToken();
        return token == null ? null : JsonToken.valueOf(token.name());
    }

    public Object getEmbeddedObject() throws IOException {
        return delegate.getEmbeddedObject();
    }

    public byte[] getBinaryValue() throws IOException {
        return delegate.getBinaryValue();
    }

    public JsonLocation getCurrentLocation() {
        return delegate.getCurrentLocation();
    }
}

// Stand-in for the relocated Jackson 1 SerializerProvider (com.amazon.org.codehaus.jackson.map, not served by any registry): wraps org.codehaus.jackson.map.SerializerProvider of the served 1.9.13.
package com.amazon.org.codehaus.jackson.map;

/**
 * A thin wrapper of a served provider, given to {@link JsonSerializer}s.
 */
public class SerializerProvider {
    private final org.codehaus.jackson.map.SerializerProvider delegate;

    public SerializerProvider(final org.codehaus.jackson.map.SerializerProvider delegate) {
        this.delegate = delegate;
    }

    /** The served provider, for handing a call on to a served serializer. */
    public org.codehaus.jackson.map.SerializerProvider getDelegate() {
        return delegate;
    }
}

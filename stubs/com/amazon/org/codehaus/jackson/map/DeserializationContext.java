// Stand-in for the relocated Jackson 1 DeserializationContext (com.amazon.org.codehaus.jackson.map, not served by any registry): hands each call on to org.codehaus.jackson.map.DeserializationContext of the served 1.9.13.
package com.amazon.org.codehaus.jackson.map;

/**
 * A thin wrapper of a served context, given to {@link JsonDeserializer}s.
 */
public class DeserializationContext {
    private final org.codehaus.jackson.map.DeserializationContext delegate;

    public DeserializationContext(final org.codehaus.jackson.map.DeserializationContext delegate) {
        this.delegate = delegate;
    }

    /** The served context's exception for a string that is no valid value of the class. */
    public JsonMappingException weirdStringException(final Class<?> instClass, final String message) {
        final org.codehaus.jackson.map.JsonMappingException exception =
                delegate.weirdStringException(instClass, message);
        return new JsonMappingException(exception.getMessage(), null, exception);
    }
}

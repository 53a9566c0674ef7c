// Stand-in for the relocated Jackson 1 JsonDeserializer (com.amazon.org.codehaus.jackson.map, not served by any registry): a served org.codehaus.jackson.map.JsonDeserializer.
package com.amazon.org.codehaus.jackson.map;

import com.amazon.org.codehaus.jackson.JsonParser;
import com.amazon.org.codehaus.jackson.JsonProcessingException;

import java.io.IOException;

/**
 * A served Jackson 1 deserializer (it can be registered with an org.codehaus.jackson ObjectMapper)
 * whose subclasses work on the relocated parser and context.
 */
public abstract class JsonDeserializer<T> extends org.codehaus.jackson.map.JsonDeserializer<T> {

    public abstract T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException;

    @Override
    public final T deserialize(final org.codehaus.jackson.JsonParser jp,
                               final org.codehaus.jackson.map.DeserializationContext ctxt) throws IOException {
        return deserialize(new JsonParser(jp), new DeserializationContext(ctxt));
    }
}

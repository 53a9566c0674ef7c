// Stand-in for the relocated Jackson 1 JsonSerializer (com.amazon.org.codehaus.jackson.map, not served by any registry): a served org.codehaus.jackson.map.JsonSerializer.
package com.amazon.org.codehaus.jackson.map;

import com.amazon.org.codehaus.jackson.JsonGenerator;
import com.amazon.org.codehaus.jackson.JsonProcessingException;

import java.io.IOException;

/**
 * A served Jackson 1 serializer (it can be registered with an org.codehaus.jackson ObjectMapper)
 * whose subclasses work on the relocated generator and provider.
 */
public abstract class JsonSerializer<T> extends org.codehaus.jackson.map.JsonSerializer<T> {

    public abstract void serialize(T value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException;

    @Override
    public final void serialize(final T value, final org.codehaus.jackson.JsonGenerator jgen,
                                final org.codehaus.jackson.map.SerializerProvider provider) throws IOException {
        final JsonGenerator generator = jgen instanceof JsonGenerator ? (JsonGenerator) jgen : new JsonGenerator(jgen);
        serialize(value, generator, new SerializerProvider(provider));
    }
}

/*
 * Writes a ByteBuffer by handing its backing array to Jackson's standard byte-array serializer, so
 * the output looks like that of a byte[].
 */
package com.amazon.communication.serialize;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.ser.std.StdArraySerializers;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferJsonSerializer extends JsonSerializer<ByteBuffer> {

    /**
     * Created once and reused by every call.
     */
    private static final JsonSerializer<byte[]> sByteArraySerializer = new StdArraySerializers.ByteArraySerializer();

    @Override
    public void serialize(final ByteBuffer value, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // array() returns the whole backing array, so position and limit are not applied.
        sByteArraySerializer.serialize(value.array(), jgen, provider);
    }
}

package com.amazon.communication.serialize;

import com.amazon.org.codehaus.jackson.JsonGenerator;
import com.amazon.org.codehaus.jackson.JsonProcessingException;
import com.amazon.org.codehaus.jackson.map.JsonSerializer;
import com.amazon.org.codehaus.jackson.map.SerializerProvider;
import com.amazon.org.codehaus.jackson.map.ser.std.StdArraySerializers;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a ByteBuffer exactly as the standard byte[] serializer would write its array.
 */
public class ByteBufferJsonSerializer extends JsonSerializer<ByteBuffer> {

    private static final JsonSerializer<byte[]> sByteArraySerializer = new StdArraySerializers.ByteArraySerializer();

    @Override
    public void serialize(final ByteBuffer value, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // The whole backing array is written, whatever the position and limit. array() throws for
        // direct or read-only buffers.
        sByteArraySerializer.serialize(value.array(), jgen, provider);
    }
}

// Stand-in for the relocated Jackson 1 StdArraySerializers (com.amazon.org.codehaus.jackson.map.ser.std, not served by any registry): hands on to org.codehaus.jackson.map.ser.std.StdArraySerializers of the served 1.9.13.
package com.amazon.org.codehaus.jackson.map.ser.std;

import com.amazon.org.codehaus.jackson.JsonGenerator;
import com.amazon.org.codehaus.jackson.map.JsonSerializer;
import com.amazon.org.codehaus.jackson.map.SerializerProvider;

import java.io.IOException;

public final class StdArraySerializers {

    private StdArraySerializers() {
    }

    /**
     * Writes a byte[] as the served byte[] serializer does (base64 text).
     */
    public static final class ByteArraySerializer extends JsonSerializer<byte[]> {
        private final org.codehaus.jackson.map.ser.std.StdArraySerializers.ByteArraySerializer delegate =
                new org.codehaus.jackson.map.ser.std.StdArraySerializers.ByteArraySerializer();

        @Override
        public void serialize(final byte[] value, final JsonGenerator jgen, final SerializerProvider provider)
                throws IOException {
            delegate.serialize(value, jgen, provider.getDelegate());
        }
    }
}

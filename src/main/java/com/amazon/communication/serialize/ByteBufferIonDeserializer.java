/*
 * Converts the parser's current token into a ByteBuffer during Jackson mapping. An embedded byte
 * array is wrapped directly, and a string token is decoded through the parser's binary reading.
 * Any other token ends in a mapping error.
 */
package com.amazon.communication.serialize;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteBufferIonDeserializer extends JsonDeserializer<ByteBuffer> {

    @Override
    public ByteBuffer deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        JsonToken currentToken = jp.getCurrentToken();
        try {
            if (currentToken == JsonToken.VALUE_EMBEDDED_OBJECT) {
                Object embeddedObject = jp.getEmbeddedObject();
                // An embedded object that is not a byte[] falls through to the unexpected-token
                // error at the end.
                if (embeddedObject instanceof byte[]) {
                    return ByteBuffer.wrap((byte[]) embeddedObject);
                }
            } else if (currentToken == JsonToken.VALUE_STRING) {
                // getBinaryValue decodes the string text to bytes using the parser's default
                // Base64 variant.
                return ByteBuffer.wrap(jp.getBinaryValue());
            }
        } catch (IllegalArgumentException e) {
            // Decoding failures that arrive as IllegalArgumentException are reported as an invalid
            // string value for ByteBuffer, keeping the original message.
            String message = e.getMessage();
            throw ctxt.weirdStringException(ByteBuffer.class, "not a valid representation (error: " + message + ")");
        }
        throw new JsonMappingException("Unexpected token: " + currentToken, jp.getCurrentLocation());
    }
}

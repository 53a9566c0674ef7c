// Stand-in for the relocated Jackson 1 JsonProcessingException (com.amazon.org.codehaus.jackson, not served by any registry): a served org.codehaus.jackson.JsonProcessingException.
package com.amazon.org.codehaus.jackson;

public class JsonProcessingException extends org.codehaus.jackson.JsonProcessingException {

    public JsonProcessingException(final String message) {
        super(message);
    }
}

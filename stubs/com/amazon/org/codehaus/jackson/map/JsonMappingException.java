// Stand-in for the relocated Jackson 1 JsonMappingException (com.amazon.org.codehaus.jackson.map, not served by any registry): a served org.codehaus.jackson.map.JsonMappingException.
package com.amazon.org.codehaus.jackson.map;

import org.codehaus.jackson.JsonLocation;

public class JsonMappingException extends org.codehaus.jackson.map.JsonMappingException {

    public JsonMappingException(final String message, final JsonLocation location) {
        super(message, location);
    }

    public JsonMappingException(final String message, final JsonLocation location, final Throwable cause) {
        super(message, location, cause);
    }
}

// Stand-in for the relocated Jackson 1 JsonToken (com.amazon.org.codehaus.jackson, not served by any registry): mirrors org.codehaus.jackson.JsonToken of the served 1.9.13.
package com.amazon.org.codehaus.jackson;

/**
 * The tokens of org.codehaus.jackson.JsonToken, by the same names; {@link JsonParser} hands them
 * over by name.
 */
public enum JsonToken {
    NOT_AVAILABLE,
    START_OBJECT,
    END_OBJECT,
    START_ARRAY,
    END_ARRAY,
    FIELD_NAME,
    VALUE_EMBEDDED_OBJECT,
    VALUE_STRING,
    VALUE_NUMBER_INT,
    VALUE_NUMBER_FLOAT,
    VALUE_TRUE,
    VALUE_FALSE,
    VALUE_NULL
}

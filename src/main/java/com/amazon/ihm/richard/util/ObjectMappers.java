/*
 * Holds one shared, lenient Jackson ObjectMapper configured once when the class loads.
 */
package com.amazon.ihm.richard.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

/**
 * A class that contains useful pre-configured Jackson ObjectMappers.
 */
public final class ObjectMappers {

    /**
     * The Guava module lets this mapper read and write Guava collection types.
     */
    public static final ObjectMapper LAX_OBJECT_MAPPER =
            new ObjectMapper()
                    .registerModule(new GuavaModule());

    static {
        // These settings ignore unknown or ignored JSON properties and serialize property-less
        // beans without failing.
        LAX_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        LAX_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        LAX_OBJECT_MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    private ObjectMappers() {}
}

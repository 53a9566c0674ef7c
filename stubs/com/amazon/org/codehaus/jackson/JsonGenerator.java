// Stand-in for the relocated Jackson 1 JsonGenerator (com.amazon.org.codehaus.jackson, not served by any registry): a served org.codehaus.jackson generator that hands each call on to another.
package com.amazon.org.codehaus.jackson;

import org.codehaus.jackson.util.JsonGeneratorDelegate;

/**
 * The generator given to {@link com.amazon.org.codehaus.jackson.map.JsonSerializer}s: every call
 * goes to the served generator it wraps.
 */
public class JsonGenerator extends JsonGeneratorDelegate {

    public JsonGenerator(final org.codehaus.jackson.JsonGenerator delegate) {
        super(delegate);
    }
}

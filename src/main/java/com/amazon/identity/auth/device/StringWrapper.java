package com.amazon.identity.auth.device;

/**
 * An object that stands for a string: its toString is the string, "null" for none.
 */
public class StringWrapper {
    private final String mValue;

    StringWrapper(final String value) {
        this.mValue = value;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}

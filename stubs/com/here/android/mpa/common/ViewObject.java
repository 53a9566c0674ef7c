// Stand-in for the HERE SDK's ViewObject (com.here.android.mpa.common, not served by any registry): something shown on the map.
package com.here.android.mpa.common;

public abstract class ViewObject {
    private final Type baseType;

    protected ViewObject(final Type baseType) {
        this.baseType = baseType;
    }

    public Type getBaseType() {
        return baseType;
    }

    public enum Type {
        /** An object the app added to the map. */
        USER_OBJECT
    }
}

// Stand-in for the HERE SDK's MapObject (com.here.android.mpa.mapping, not served by any registry): an object the app puts on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapObject extends ViewObject {
    private final Type type;
    private int zIndex;

    protected MapObject(final Type type) {
        super(ViewObject.Type.USER_OBJECT);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** Objects with a higher z-index are drawn, and picked, above the others. */
    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(final int zIndex) {
        this.zIndex = zIndex;
    }

    public enum Type {
        MARKER
    }
}

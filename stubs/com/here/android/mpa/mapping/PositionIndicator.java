// Stand-in for the HERE SDK's PositionIndicator (com.here.android.mpa.mapping, not served by any registry): the marker of the user's own position.
package com.here.android.mpa.mapping;

public class PositionIndicator {
    private boolean visible;
    private int zIndex;

    PositionIndicator() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(final int zIndex) {
        this.zIndex = zIndex;
    }
}

// Stand-in for the HERE SDK's MapMarker (com.here.android.mpa.mapping, not served by any registry): an icon at a coordinate.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

/**
 * An icon at a coordinate. The anchor point is the pixel of the icon that sits on the coordinate
 * (the top left corner until one is set).
 */
public class MapMarker extends MapObject {
    private final GeoCoordinate coordinate;
    private final Image icon;
    private String title;
    private String description;
    private PointF anchorPoint = new PointF(0, 0);

    public MapMarker(final GeoCoordinate coordinate, final Image icon) {
        super(Type.MARKER);
        this.coordinate = coordinate;
        this.icon = icon;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public Image getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setAnchorPoint(final PointF anchorPoint) {
        this.anchorPoint = new PointF(anchorPoint.x, anchorPoint.y);
    }

    PointF getAnchorPoint() {
        return anchorPoint;
    }
}

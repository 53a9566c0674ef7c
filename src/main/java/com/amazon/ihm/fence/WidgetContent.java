package com.amazon.ihm.fence;

/**
 * Interface implemented by content transfer objects, that represent data for the different widgets.
 */
public interface WidgetContent {
}

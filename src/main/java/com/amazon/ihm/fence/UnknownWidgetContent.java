package com.amazon.ihm.fence;

/**
 * Fallback in case the type of content was not resolved gracefully.
 */
public class UnknownWidgetContent implements WidgetContent {

}

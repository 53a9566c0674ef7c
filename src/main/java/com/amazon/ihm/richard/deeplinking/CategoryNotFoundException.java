package com.amazon.ihm.richard.deeplinking;

/**
 * Thrown when the menu cache entry or the category for the provided refId is not found.
 */
public class CategoryNotFoundException extends Exception {

    /**
     * Thrown by handleListingDestination only as the cause of a DeepLinkValidationException.
     */
    public CategoryNotFoundException(String message) {
        super(message);
    }
}

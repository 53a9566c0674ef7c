package com.amazon.ihm.fence;

import com.google.common.base.MoreObjects;

import java.util.Map;

/**
 * Tells the service what a feedback message or a call request is about: its type, one of the
 * FeedbackType names, and metadata keyed by FeedbackMetadataKeys names.
 */
public class FeedbackMessageMetadata {

    private final String type;
    private final Map<String, String> metadata;

    public FeedbackMessageMetadata(final String type, final Map<String, String> metadata) {
        this.type = type;
        this.metadata = metadata;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", getType())
                .add("metadata", getMetadata())
                .toString();
    }

    public enum FeedbackType {
        CALL_CS("CallCS"),
        EMAIL_CS("EmailCS"),
        WHATS_ON_YOUR_MIND("WhatsOnYourMind");

        private final String displayString;

        FeedbackType(final String displayString) {
            this.displayString = displayString;
        }

        /**
         * The name under which the feedback screens are reported in metrics.
         */
        public String getDisplayString() {
            return displayString;
        }

        /**
         * Reads a type back from its name; an unknown or null name throws IllegalArgumentException.
         */
        public static FeedbackType parse(final String name) {
            for (final FeedbackType feedbackType : values()) {
                if (feedbackType.name().equals(name)) {
                    return feedbackType;
                }
            }
            throw new IllegalArgumentException("Unknown feedback type: " + name);
        }
    }

    /**
     * The metadata keys, used by name.
     */
    public enum FeedbackMetadataKeys {
        OrderId,
        StoreId,
        Asin,
        AsinTitle
    }
}

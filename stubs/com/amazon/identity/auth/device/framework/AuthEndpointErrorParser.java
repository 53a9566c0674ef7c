// Stand-in for the sign-in library's AuthEndpointErrorParser (com.amazon.identity.auth.device.framework, not served by any registry): the error types and parsed errors of the token endpoint.
package com.amazon.identity.auth.device.framework;

/**
 * Holds the types for an error answer of the OAuth token endpoint.
 */
public final class AuthEndpointErrorParser {

    private AuthEndpointErrorParser() {
    }

    /**
     * The error codes of an OAuth 2.0 token endpoint (RFC 6749, section 5.2), an unknown code, and
     * an answer that could not be parsed.
     */
    public enum AuthErrorType {
        InvalidRequest("invalid_request"),
        InvalidClient("invalid_client"),
        InvalidGrant("invalid_grant"),
        UnauthorizedClient("unauthorized_client"),
        UnsupportedGrantType("unsupported_grant_type"),
        InvalidScope("invalid_scope"),
        Unknown(null),
        ParseError(null);

        private final String code;

        AuthErrorType(final String code) {
            this.code = code;
        }

        /**
         * The type of the error code; Unknown for a code that is not one of the above.
         */
        public static AuthErrorType getAuthErrorTypeFromCode(final String code) {
            for (final AuthErrorType type : values()) {
                if (type.code != null && type.code.equals(code)) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    /**
     * An error answer of the token endpoint.
     */
    public static final class ParsedError {
        private final AuthErrorType type;
        private final String message;
        private final String detail;
        private final String index;
        private final String requestId;

        /**
         * @param message the error description
         * @param detail further detail, or null
         * @param index the error_index of the answer, or null
         * @param requestId the id of the failed request, or null
         */
        public ParsedError(final AuthErrorType type, final String message, final String detail, final String index,
                           final String requestId) {
            this.type = type;
            this.message = message;
            this.detail = detail;
            this.index = index;
            this.requestId = requestId;
        }

        public AuthErrorType getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        public String getIndex() {
            return index;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}

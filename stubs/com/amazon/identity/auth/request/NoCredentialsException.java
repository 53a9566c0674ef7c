// Stand-in for the sign-in library's NoCredentialsException (com.amazon.identity.auth.request, not served by any registry): a request made while no account is signed in.
package com.amazon.identity.auth.request;

import java.io.IOException;

public class NoCredentialsException extends IOException {

    public NoCredentialsException(final String message) {
        super(message);
    }
}

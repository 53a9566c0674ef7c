// Stand-in for the sign-in library's Callback (com.amazon.identity.auth.device.api, not served by any registry): receives the result bundle of a sign-in call.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {

    void onSuccess(Bundle result);

    void onError(Bundle error);
}

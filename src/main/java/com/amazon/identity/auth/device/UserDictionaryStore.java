/*
 * Keeps one shared store that records user logins and lists them, delegating both operations to a
 * user dictionary storage built from the application context. Exceptions declared by the storage
 * reach the caller unchanged.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.userdictionary.UserDictionaryHelper;

import java.util.List;

import org.json.JSONException;

public class UserDictionaryStore implements DeviceServiceMarker {
    private static final String TAG = "gi";
    private static UserDictionaryStore instance;
    private final UserDictionaryStorage dictionary;

    static {
        UserDictionaryStore.instance = null;
    }

    private UserDictionaryStore(final Context context) {
        this.dictionary = new UserDictionaryStorage(AppContext.fromContext(context));
    }

    /**
     * Lazily creates the instance under the class lock. The context passed on the first call
     * builds the storage, and contexts passed on later calls are ignored.
     */
    public static synchronized UserDictionaryStore getInstance(final Context context) {
        if (UserDictionaryStore.instance == null)
            UserDictionaryStore.instance = new UserDictionaryStore(context);
        return UserDictionaryStore.instance;
    }

    public void addUserLogin(final String s) throws UserDictionaryHelper.UserDictionaryInvalidUserLoginException {
        this.dictionary.addLogin(s);
    }

    public List<String> getUserLogins() throws JSONException {
        return this.dictionary.getLogins();
    }
}

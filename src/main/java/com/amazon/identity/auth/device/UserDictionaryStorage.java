/*
 * Stores the logins in app-private SharedPreferences as one JSON string. addLogin reads the whole
 * list, moves or inserts the login at index 0 and writes the whole array back. Both methods lock
 * the instance, so within one object an add's read and write are never interleaved with another's.
 */
package com.amazon.identity.auth.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.userdictionary.UserDictionaryHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The logins typed at sign-in on this device, latest first, each once; kept as a JSON array.
 */
class UserDictionaryStorage {
    private static final String TAG = "UserDictionaryStorage";
    private static final String PREFERENCES = "identity_user_dictionary";
    private static final String KEY_LOGINS = "logins";

    private final SharedPreferences mPreferences;

    UserDictionaryStorage(final AppContext context) {
        this.mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Puts the login first. A dictionary that can no longer be read is started afresh.
     */
    synchronized void addLogin(final String login) throws UserDictionaryHelper.UserDictionaryInvalidUserLoginException {
        // This runs before any read or write, so when it throws, nothing is stored.
        UserDictionaryHelper.checkLogin(login);
        List<String> logins;
        try {
            logins = getLogins();
        } catch (JSONException e) {
            Logger2.warn(TAG, "Dropping the unreadable user dictionary: %s", e);
            logins = new ArrayList<String>();
        }
        // The list holds each login once, so one remove is enough: adding "b" to [a, b, c] gives
        // [b, a, c].
        logins.remove(login);
        logins.add(0, login);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new list for the next getLogins.
        mPreferences.edit().putString(KEY_LOGINS, new JSONArray(logins).toString()).apply();
    }

    synchronized List<String> getLogins() throws JSONException {
        final List<String> logins = new ArrayList<String>();
        final String stored = mPreferences.getString(KEY_LOGINS, null);
        if (stored == null) {
            return logins;
        }
        // A stored value that is not a JSON array throws JSONException, and addLogin then starts
        // from an empty list.
        final JSONArray array = new JSONArray(stored);
        for (int i = 0; i < array.length(); i++) {
            logins.add(array.getString(i));
        }
        return logins;
    }
}

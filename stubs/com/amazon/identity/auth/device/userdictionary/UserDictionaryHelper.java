// Stand-in for the sign-in library's UserDictionaryHelper (com.amazon.identity.auth.device.userdictionary, not served by any registry): checks the logins the user dictionary keeps.
package com.amazon.identity.auth.device.userdictionary;

/**
 * The user dictionary keeps the logins (e-mail addresses or phone numbers) typed at sign-in.
 */
public final class UserDictionaryHelper {

    private UserDictionaryHelper() {
    }

    /**
     * @throws UserDictionaryInvalidUserLoginException when the login is null or blank
     */
    public static void checkLogin(final String login) throws UserDictionaryInvalidUserLoginException {
        if (login == null || login.trim().isEmpty()) {
            throw new UserDictionaryInvalidUserLoginException("A login must not be blank");
        }
    }

    /**
     * A login the dictionary does not keep.
     */
    public static class UserDictionaryInvalidUserLoginException extends Exception {

        public UserDictionaryInvalidUserLoginException(final String message) {
            super(message);
        }
    }
}

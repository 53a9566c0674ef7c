package com.amazon.ihm.richard.authentication.pin;

/**
 * One step of a PIN flow hosted by {@link PinActivity}: create, update, confirm or verify.
 */
interface PinAction {

    /**
     * Sets up the screen for this step. Called each time the step becomes the current one.
     */
    void init();

    /**
     * Called with the PIN once the user has entered all of its digits.
     *
     * @param pinString the entered PIN
     */
    void onUserPinEntered(String pinString);

    /**
     * Called when the user presses the cancel button during this step.
     */
    void onCancelButtonClicked();
}

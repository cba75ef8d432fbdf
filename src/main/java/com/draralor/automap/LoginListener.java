package com.draralor.automap;

/**
 * Result of User.login(); exactly one method is called once, on the UI thread.
 */
public interface LoginListener {

    /**
     * Called before the main screen is started, while the caller is still attached.
     */
    void onSuccess();

    /**
     * Called after the error has been shown to the user.
     */
    void onFailure();
}

/*
 * Callbacks reporting a Twitter login's init result and its login result, with the access token.
 */
package com.minelor.tgs.login.twitter;

public interface TGSTwitterLoginListener {
    void onInitResult(boolean success, String message, String data);

    void onLoginResult(boolean success, String message, String accessToken);
}

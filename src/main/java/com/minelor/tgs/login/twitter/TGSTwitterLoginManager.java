/*
 * Runs an OAuth 2.0 authorization-code login against Twitter through AppAuth and reports the
 * results to a listener held in a static field. Initialize must run first, because it stores the
 * activity, listener, client id, client secret and redirect URL in static fields. Login reads
 * those fields to build the request and launch the browser flow, and it aims both completion
 * intents at the nested receiver activity. That activity reads the outcome from its launch intent.
 * On success it uses the static authService that Login created to exchange the authorization code
 * for an access token.
 */
package com.minelor.tgs.login.twitter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RedirectUriReceiverActivity;
import net.openid.appauth.ResponseTypeValues;

public class TGSTwitterLoginManager {
    private final static String TAG = "TGSTwitterLogin";
    public static Activity mActivity;
    private static TGSTwitterLoginListener mListener;
    private static AuthorizationService authService;
    private static String clientId = "YOUR_TWITTER_CLIENT_ID";
    private static String redirectUrl = "tgs://";
    private static String clientSecret = "YOUR_TWITTER_CLIENT_SECRET";
    private static int TwitterAuth = 10087;

    /**
     * Checks run in a fixed order and stop at the first failure, so fields assigned before that
     * point keep their new values and later fields keep their old ones. For example, an empty
     * appKey updates clientId but leaves clientSecret and redirectUrl unchanged, then reports
     * onInitResult(false, ...).
     */
    public static void Initialize(Activity activity, String appId, String redirectUrlIn, String appKey, TGSTwitterLoginListener listener) {
        Log.d(TAG, "Native Initialize");
        if (activity == null) {
            Log.d(TAG, "Initialize: error activity is empty");
            if (listener != null) {
                listener.onInitResult(false, "twitter login Initialize error: activity is null", "");
            }
            return;
        }
        mActivity = activity;
        // A null listener is reported to the listener saved by an earlier call, if there is one,
        // and mActivity has already been replaced by this point.
        if (listener == null) {
            Log.d(TAG, "Initialize: error listener is empty");
            if (mListener != null) {
                mListener.onInitResult(false, "twitter login Initialize error: listener is null", "");
            }
            return;
        }
        mListener = listener;
        if (TextUtils.isEmpty(appId)) {
            Log.d(TAG, "Initialize: error AppId (ClientId) is empty");
            mListener.onInitResult(false, "twitter login Initialize error: AppId (ClientId) is empty", "");
            return;
        }
        clientId = appId;
        if (TextUtils.isEmpty(appKey)) {
            Log.d(TAG, "Initialize: error AppKey (clientSecret) is empty");
            mListener.onInitResult(false, "twitter login Initialize error: AppKey (clientSecret) is empty", "");
            return;
        }
        clientSecret=appKey;
        if(TextUtils.isEmpty(redirectUrlIn)){
            Log.d(TAG, "Initialize: error redirectUrl is empty");
            mListener.onInitResult(false, "twitter login Initialize error: redirectUrl is empty", "");
            return;
        }
        redirectUrl = redirectUrlIn;

        mListener.onInitResult(true, "success", "");
    }

    /**
     * Takes clientId, redirectUrl and mActivity from the static fields, so it assumes Initialize
     * succeeded beforehand.
     */
    public static void Login(){
        Log.d(TAG, "Twitter Login Start.");
        // The first URI is Twitter's OAuth 2.0 authorization endpoint and the second is its token
        // endpoint.
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                Uri.parse("https://twitter.com/i/oauth2/authorize"),
                Uri.parse("https://api.twitter.com/2/oauth2/token"));
        // Response type CODE asks for an authorization code that is exchanged later, and the scope
        // string is space-separated as OAuth requires.
        AuthorizationRequest authRequest =new AuthorizationRequest.Builder(
                serviceConfiguration,
                clientId,
                ResponseTypeValues.CODE,
                Uri.parse(redirectUrl)
        ).setScope("tweet.read users.read")
                .build();
       // Kept in a static field because the receiver activity reuses it for the token exchange;
       // the previous login's service is disposed first.
       if (authService != null) {
           authService.dispose();
       }
       authService = new AuthorizationService(mActivity);
        // The success and failure intents target the same activity with request code 0, so the
        // receiver tells the outcomes apart only by parsing the extras AppAuth adds.
        Intent successIntent = new Intent(mActivity,TwitterRedirectUriReceiverActivity.class);
        PendingIntent pendingSuccess = PendingIntent.getActivity(mActivity,0,successIntent,0);
        Intent failIntent = new Intent(mActivity,TwitterRedirectUriReceiverActivity.class);
        PendingIntent pendingFail = PendingIntent.getActivity(mActivity,0,failIntent,0);

        authService.performAuthorizationRequest(authRequest,pendingSuccess,pendingFail);
    }

    /**
     * Depends on the static authService from Login and mListener from Initialize, so it must run
     * in the same process after both.
     */
    public static class TwitterRedirectUriReceiverActivity extends RedirectUriReceiverActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AuthorizationResponse response = AuthorizationResponse.fromIntent(getIntent());
            AuthorizationException exception = AuthorizationException.fromIntent(getIntent());
            // When the intent carries neither a response nor an exception, nothing is reported to
            // the listener.
            if(response!=null || exception != null) {
                // handle error or success
                if (response != null) {
                    Log.d(TAG, "Twitter Redirect Success.");
                    // The token exchange is asynchronous, and its callback receives either a token
                    // response or an exception.
                    authService.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, ex) -> {
                        if(tokenResponse != null){
                            Log.d(TAG, "Twitter Login Success.");
                            // Only the access token is passed on, as the third listener argument.
                            mListener.onLoginResult(true,"Twitter Login Success.",tokenResponse.accessToken);
                        }else{
                            Log.d(TAG, "Twitter Login Failed.error is:" + ex.errorDescription);
                            mListener.onLoginResult(false,"Twitter Login Failed.error is:" + ex.errorDescription,"");
                        }
                    });
                } else {
                    Log.d(TAG, "Twitter Login Failed.error is:" + exception.errorDescription);
                    mListener.onLoginResult(false,"Twitter Login Failed.error is:" + exception.errorDescription,"");
                }
            }
        }
    }

}

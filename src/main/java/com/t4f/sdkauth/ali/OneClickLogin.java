/*
 * Drives a phone-number gateway authentication helper to offer one-click login and self-number
 * verification, reporting outcomes to an OnAndroidNativeCallback as a CODE_ value plus two strings
 * that are never null. init reads a JSON config, builds the login dialog's UI settings and is the
 * only place that gives the auth key to the helper. login and verifySelfNumberToken chain three
 * asynchronous steps, each started from the previous step's callback: an environment check, a
 * pre-fetch, and a token request. Steps that replace the helper's auth listener do so together
 * with their request under mLock. The pending login callback in mLoginDoingCallback is shared
 * between the token result handler and the close button's detach listener, which reports
 * CODE_CANCELED when the page goes away before a result.
 */
package com.t4f.sdkauth.ali;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;

import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.t4f.android.R;
import com.t4f.debug.Debug;
import com.t4f.json.Json;
import com.t4f.sdk.core.OnAndroidNativeCallback;
import com.t4f.unity.UnityPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

public class OneClickLogin {
  /**
   * Result codes sent as the first callback argument. Codes 2004, 2005 and 2006 come only from
   * TokenResultCallbackWrapper during the environment check, and CODE_CANCELED only from the close
   * view's detach listener.
   */
  public final static int CODE_SUCCEED = 2000;
  public final static int CODE_FAIL = 2001;

  public final static int CODE_TOKEN_REQUEST_FAIL = 2002; // 可唤起一键登录页面，点击登录获取Token失败
  public final static int CODE_CANCELED = 2003;           // canceled.
  public final static int CODE_NONE_PHONE_NETWORK = 2004; // 终端不支持认证:环境检查失败, 推荐走备用登录方式
  public final static int CODE_NO_SIM_CARD = 2005;        // deivce has no sim card.
  public final static int CODE_AUTH_INVALID = 2006;       // auth invalid.

  /**
   * Keys of the JSON config given to init. Color values go through str2Color, so a value
   * Color.parseColor rejects falls back to that field's default.
   */
  public static final String LABEL_AUTH_KEY = "authKey";
  public static final String LABEL_BACKGROUND_IMAGE = "backgroundImage";
  public static final String LABEL_BACKGROUND_COLOR = "backgroundColor";
  public static final String LABEL_ALERT_TITLE = "alertTitle";
  public static final String LABEL_ALERT_CLOSE_IMAGE = "alertCloseImage";
  public static final String LABEL_ALERT_TITLE_COLOR = "alertTitleColor";
  
  // global ui alert dialog background color.
  public static final String LABEL_ALERT_BLUR_VIEW_COLOR = "alertBlurViewColor";
  public static final String LABEL_ALERT_CONTENT_VIEW_COLOR = "alertContentViewColor";
  public static final String LABEL_SLOGAN_TEXT = "sloganText";
  public static final String LABEL_SLOGAN_TEXT_COLOR = "sloganTextColor";
  public static final String LABEL_LOGO_IMAGE = "logoImage";
  public static final String LABEL_PHONE_NUMBER_COLOR = "phoneNumberColor";
  public static final String LABEL_LOGIN_BUTTON_TEXT = "loginBtnText";
  public static final String LABEL_LOGIN_BUTTON_TEXT_COLOR = "loginBtnTextColor";
  public static final String LABEL_PRIVACY_NAME = "privacyName";
  public static final String LABEL_PRIVACY_LINK = "privacyLink";
  public static final String LABEL_PRIVACY_DEFAULT_CHECKED = "privacyDefaultChecked"; // privacy default checked.

  private final Activity mActivity;
  private final PhoneNumberAuthHelper mPhoneAuthInstance;
  /**
   * Kept across init calls, so a second init starts from the values the first one set;
   * setAuthUIConfig also takes its fallback values from this builder's current state.
   */
  private AuthUIConfig.Builder mUiConfigBuilder;
  /**
   * Used only as a monitor for the synchronized blocks that install a listener and start a
   * request; its boolean value is never read or changed.
   */
  private final AtomicBoolean mLock;
  /**
   * Set by getLoginToken and cleared by either the token result handler or the close view's detach
   * listener, whichever runs first; the detach listener reports CODE_CANCELED only while it is
   * still set.
   */
  private OnAndroidNativeCallback mLoginDoingCallback; // login doing callback for sdk native callback.

  private ScreenSize mScreenSize = new ScreenSize();
  
  /**
   * Delegates with null, so the other constructor falls back to UnityPlayer.getCurrentActivity().
   */
  public OneClickLogin() {
    this(null);
    return;
  }

  public OneClickLogin(final Activity activity) {
    mLock = new AtomicBoolean();

    mActivity = (activity != null ? activity : UnityPlayer.getCurrentActivity());
    // The helper is obtained with no listener; each request step installs its own before starting.
    mPhoneAuthInstance = PhoneNumberAuthHelper.getInstance(mActivity, null);
    return;
  }

  /**
   * Rejects a missing or empty authKey with CODE_FAIL, applies the UI settings, then gives the key
   * to the helper and reports CODE_SUCCEED. The boolean from setAuthUIConfig is not checked, so a
   * failed UI setup, for example with no screen size, still ends in CODE_SUCCEED.
   */
  public void init(final String jsonCfg, final OnAndroidNativeCallback callback) {
    final Json data = Json.json(jsonCfg);
    // A jsonCfg that does not parse yields no Json and is handled the same as a missing key.
    final String authKey = (data != null ? data.optString(LABEL_AUTH_KEY) : null);
    if (authKey == null || authKey.length() <= 0) {
      Debug.D("Fail init android one click login while auth key invalid." + "authKey=" + authKey);
      notifyAndroidNativeCallback(CODE_FAIL, "Auth key invalid", null, callback);
      return;
    }
    Debug.D("Start init android one click login.");

    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't set android one click login sdk auth while instance NULL.");
      notifyAndroidNativeCallback(CODE_FAIL, "Instance NULL", null, callback);

      return;
    }
    setAuthUIConfig(data);

    helper.setAuthSDKInfo(authKey);

    Debug.D("Finish init android one click login.");
  
    notifyAndroidNativeCallback(CODE_SUCCEED, "", null, callback);
    return;
  }

  /**
   * Runs checkEnvAvailable, then accelerateLoginPage, then getLoginToken, each from the previous
   * callback. Only the environment check can stop the chain with a report: its failure code, such
   * as CODE_NO_SIM_CARD, goes straight to callback with its message prefixed.
   */
  public void login(final int timeoutSeconds, final OnAndroidNativeCallback callback) {
    // Seconds become milliseconds, with 10 s for zero or negative input: 5 gives 5000, while 0 or
    // -3 gives 10000.
    final int timeout = (timeoutSeconds > 0 ? timeoutSeconds : 10) * 1000;
    Debug.D("Start android one click login.timeout=" + timeout + "毫秒");
    // Auth type 2 is passed unchanged to the helper's environment check.
    checkEnvAvailable(2, new OnAndroidNativeCallback() {
        public void OnAndroidNativeCallback(final int code, final String data1, final String data2) {
          if (code != CODE_SUCCEED) {
            Debug.D("Fail check android one click login env available while while check env available fail.");
            notifyAndroidNativeCallback(code, "Check env available fail." + data1, data2, callback);

            return;
          }
          Debug.D("Complete check android one click login env available.");

          // The acceleration result is not checked: the token request starts whether the pre-fetch
          // succeeded or failed.
          accelerateLoginPage(timeout, new OnAndroidNativeCallback() {
              public void OnAndroidNativeCallback(final int accelerateCode, final String accelerateData1, final String accelerateData2) {
                Debug.D("Complete accelerate android one click login." + code);

                getLoginToken(timeout, new OnAndroidNativeCallback() {
                    public void OnAndroidNativeCallback(final int code, final String data1, final String data2) {
                      // code and data2 come from getLoginToken's handler: CODE_SUCCEED with a JSON
                      // holding oneClickLoginToken, or CODE_FAIL with empty data.
                      notifyAndroidNativeCallback(code, "Finish one click login." + data1, data2, callback);                      
                      return;
                    }
                  });
                return;
              }
            });
          return;
        }
      });
    return;
  }

  /**
   * Same three-step chain and timeout rule as login, but using accelerateVerifySelfNumber and
   * getVerifySelfNumberToken, and the token is re-wrapped before it reaches callback.
   */
  public void verifySelfNumberToken(final int timeoutSeconds, final OnAndroidNativeCallback callback) {
    final int timeout = (timeoutSeconds > 0 ? timeoutSeconds : 10) * 1000;
    Debug.D("Start android one click login verify self number token." + "timeout=" + timeout + "毫秒");
    checkEnvAvailable(2, new OnAndroidNativeCallback() {
        public void OnAndroidNativeCallback(final int code, final String data1, final String data2) {
          if (code != CODE_SUCCEED) {
            Debug.D("Fail verify self number token android one click login while check env available fail.");
            notifyAndroidNativeCallback(code, "Check env available fail." + data1, data2, callback);

            return;
          }
          Debug.D("Complete check android one click login env available for verify self number token.");
          accelerateVerifySelfNumber(timeout, new OnAndroidNativeCallback() {
              public void OnAndroidNativeCallback(final int accelerateCode, final String accelerateData1, final String accelerateData2) {
                Debug.D("Complete accelerate android verify self number." + code);
                getVerifySelfNumberToken(timeout, new OnAndroidNativeCallback() {
                    public void OnAndroidNativeCallback(final int code, final String data1, final String data2) {
                      // data2 is the helper's raw result JSON; only its token field is kept and
                      // put under oneClickLoginToken, the same key login uses. If parsing fails or
                      // yields no token, nothing is put into the new object.
                      Json result = Json.json(data2);
                      final String token = (result != null ? result.optString("token") : null);
                      result = new Json();
                      if (token != null)
                        result.putSafe("oneClickLoginToken", token);

                      notifyAndroidNativeCallback(code, "Finish verify self number token android one click login." + data1, result.toString(), callback);

                      return;
                    }
                  });
                return;
              }
            });
          return;
        }
      });
    return;
  }

  /**
   * Closes the login page and reports CODE_SUCCEED when the helper exists, CODE_FAIL otherwise. A
   * login still pending is reported separately, as CODE_CANCELED, by the close view's detach
   * listener when the page goes away.
   */
  public void cancelLogin(final boolean start, final OnAndroidNativeCallback callback) {
    notifyAndroidNativeCallback((quitLoginPage() ? CODE_SUCCEED : CODE_FAIL), "", null, callback);
    return;
  }

  /**
   * Uses context, or the stored activity when it is null, and returns true only when the mobile
   * network info reports connected; a missing context, service or info gives false.
   */
  public boolean isDeviceCellularDataEnable(final Context context) {
    final Context usedContext = (context != null ? context : mActivity);
    if (usedContext == null) {
      Debug.D("Fail check if device cellular data enable while context null.");
      return false;
    }
    final Object service = usedContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    final ConnectivityManager manager = (service != null && (service instanceof ConnectivityManager) ? (ConnectivityManager) service : null);
    if (manager == null) {
      Debug.D("Fail check if device cellular data enable while manager invalid." + service);
      return false;
    }
    final NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    return (info != null && info.isConnected());
  }

  /**
   * Maps the telephony network type to a generation label, for example NETWORK_TYPE_HSPAP gives
   * 3G. An unlisted type gives an empty string, while a missing service or an exception from
   * getNetworkType gives null, so callers can tell the two apart.
   */
  public String getCurrentMobileNetworkName(final Context context) {
    final Context usedContext = (context != null ? context : mActivity);
    final Object service = (usedContext != null ? usedContext.getSystemService(Context.TELEPHONY_SERVICE) : null);
    final TelephonyManager manager = (service != null && (service instanceof TelephonyManager) ? (TelephonyManager) service : null);
    if (manager == null) {
      Debug.D("Fail check if device cellular data enable while manager null." + "context=" + usedContext);
      return null;
    }
    try {
      final int type = manager.getNetworkType();
      switch (type) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_IDEN:
          return "2G";

        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
          return "3G";
        case TelephonyManager.NETWORK_TYPE_LTE:
          return "4G";

        case TelephonyManager.NETWORK_TYPE_NR:
          return "5G";

        default:
          Debug.D("Fail check if device cellular data enable while unknown type." + "type=" + type);
          return "";
      }
    } catch (Exception e) {
      Debug.D("Fail check if device cellular data enable while exception." + "e=" + e);
    }

    return null;
  }

  /**
   * True only when getCurrentCarrierName yields a usable name; an empty or unknown carrier, or no
   * helper, gives false.
   */
  public boolean isSimSupportedOk() {
    return (getCurrentCarrierName() != null);
  }

  /**
   * Installs a TokenResultCallbackWrapper as the helper's listener and starts the check inside the
   * same lock, so the result reaches callback translated to a CODE_ value. Returns false and
   * reports CODE_FAIL only when there is no helper.
   */
  private boolean checkEnvAvailable(final int authType, final OnAndroidNativeCallback callback) {
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't check android one click login env available while instance NULL.");
      notifyAndroidNativeCallback(CODE_FAIL, "Instance NULL.", null, callback);
      return false;
    }
    synchronized (mLock) {
      final TokenResultListener listener = new TokenResultCallbackWrapper(callback);
      helper.setAuthListener(listener);

      helper.checkEnvAvailable(authType);
    }
    return true;
  }

  /**
   * Starts the helper's pre-fetch with its own PreLoginResultListener, leaving the auth listener
   * untouched. A missing helper returns false without calling callback, so the verify chain stops
   * at this step without a report.
   */
  private boolean accelerateVerifySelfNumber(final int timeout, final OnAndroidNativeCallback callback) {
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't accelerate android one click verify self number while instance NULL.");
      return false;
    }
    // Success forwards data as data1; failure drops the helper's code and forwards only its
    // message with CODE_FAIL.
    final PreLoginResultListener listener = new PreLoginResultListener() {
        public void onTokenSuccess(String data) {
          notifyAndroidNativeCallback(CODE_SUCCEED, data, null, callback);
          return;
        }
        public void onTokenFailed(String code, String data) {
          notifyAndroidNativeCallback(CODE_FAIL, data, null, callback);
          return;
        }
      };
    helper.accelerateVerify(timeout, listener);

    return true;
  }

  /**
   * Both outcomes pass the helper's raw JSON as data2 with an empty data1, leaving token
   * extraction to the caller's callback.
   */
  private boolean getVerifySelfNumberToken(final int timeout, final OnAndroidNativeCallback callback) {
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't get android one click verify self number token while instance NULL.");
      return false;
    }
    // Installed with the request, as for the env check, so the result reaches this callback with
    // the helper's result JSON, which carries the token, as data2.
    synchronized (mLock) {
      helper.setAuthListener(new TokenResultListener() {
          public void onTokenSuccess(final String data) {
            notifyAndroidNativeCallback(CODE_SUCCEED, "", data, callback);
            return;
          }
          public void onTokenFailed(final String data) {
            notifyAndroidNativeCallback(CODE_FAIL, "", data, callback);
            return;
          }
        });
      helper.getVerifyToken(timeout);
    }

    return true;
  }

  /**
   * Pre-fetch step of login; as in accelerateVerifySelfNumber, a missing helper returns false
   * without notifying, so the login chain ends here with no report.
   */
  private boolean accelerateLoginPage(final int timeout, final OnAndroidNativeCallback callback) {
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't accelerate android one click login page while instance NULL.");
      return false;
    }
    final PreLoginResultListener listener = new PreLoginResultListener() {
        public void onTokenSuccess(String data) {
          Debug.D("Succeed accelerate android one click login page." + data);
          notifyAndroidNativeCallback(CODE_SUCCEED, data, null, callback);

          return;
        }
        public void onTokenFailed(String code, String data) {
          Debug.D("Fail accelerate android one click login page." + data);
          notifyAndroidNativeCallback(CODE_FAIL, data, null, callback);

          return;
        }
      };
    helper.accelerateLoginPage(timeout, listener);

    return true;
  }

  /**
   * Records callback as the pending login, installs a result handler and opens the login page on
   * mActivity, all under mLock so the pending callback and listener are in place before the
   * request starts. A missing helper or activity reports CODE_FAIL at once.
   */
  private boolean getLoginToken(final int timeout, final OnAndroidNativeCallback callback) {
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't get android one click login token while instance NULL.");
      notifyAndroidNativeCallback(CODE_FAIL, "Instance NULL.", null, callback);
      
      return false;
    }

    final Activity activity = mActivity;
    if (activity == null) {
      Debug.D("Can't get android one click login token while context NULL.");
      notifyAndroidNativeCallback(CODE_FAIL, "Context NULL.", null, callback);

      return false;
    }
    Debug.D("To get android one click login token.");
    
    synchronized (mLock) {
      mLoginDoingCallback = callback;

      final TokenResultListener listener = new ResultCallbackWrapper() {
          protected void onResult(final TokenRet result) {
            super.onResult(result);
            
            final String resultCode = (result != null ? result.getCode() : null);
            final String msg = (result != null ? result.getMsg() : "Unknown error.");
            String data = null;
            
            int code = OneClickLogin.CODE_FAIL;
            // A null result code is treated as 600030, which matches no case and so ends as
            // CODE_FAIL.
            switch ((resultCode != null ? resultCode : "600030")) {
              case "600001":
              case "600024": { // intermediate results, wait for the final one.
                // Returning here keeps mLoginDoingCallback set and the page open, so a later
                // result or a cancel still reaches the caller.
                return;
              }
              case "600000": {
                code = OneClickLogin.CODE_SUCCEED;
                final String token = (result != null ? result.getToken() : null);
                // A success with no token still reports CODE_SUCCEED, with an empty
                // oneClickLoginToken value.
                data = new Json().putSafe("oneClickLoginToken", (token != null ? token : "")).toString();

                break;
              }
              default: {
                code = OneClickLogin.CODE_FAIL;
                break;
              }
            }

            // Clears the pending callback only if it is still this request's callback, so a newer
            // login started meanwhile keeps its own. Clearing must come before quitLoginPage:
            // closing the page detaches the close view, and its listener would otherwise also
            // report CODE_CANCELED.
            final OnAndroidNativeCallback pendingCallback = mLoginDoingCallback;
            if (mLoginDoingCallback != null && pendingCallback != null && callback == pendingCallback)
              mLoginDoingCallback = null;

            hideLoginLoading();
            quitLoginPage();
      
            // msg falls back to a fixed text only when result is null; data stays null on failure
            // and reaches the caller as an empty string.
            notifyAndroidNativeCallback(code, msg, data, callback);

            return;
          }
        };
      helper.setAuthListener(listener);

      helper.getLoginToken(activity, timeout);
    }
    return true;
  }

  /**
   * Used by cancelLogin, the close button and the result handler; returns false only when there is
   * no helper.
   */
  private boolean quitLoginPage() {
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't quit android one click login page while instance NULL.");
      
      return false;
    }
    Debug.D("Quit android one click login page.");
    
    helper.quitLoginPage();

    return true;
  }
  
  /**
   * Called after each final login result, before the page is closed; returns false when there is
   * no helper.
   */
  public boolean hideLoginLoading() {
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't hide android one click login loading while instance NULL.");
      return false;
    }
    Debug.D("Hide android one click login loading.");

    helper.hideLoginLoading();
    
    return true;
  }

  /**
   * Null, empty or unknown in any letter case becomes null, so UNKNOWN gives null while any other
   * non-empty name is returned as is.
   */
  public String getCurrentCarrierName() {
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    final String carrier = (helper != null ? helper.getCurrentCarrierName() : null);
    return ((carrier != null && carrier.length() > 0 && !carrier.equalsIgnoreCase("unknown")) ? carrier : null);
  }

  /**
   * Builds the login dialog config from the JSON and registers a custom layout with the helper.
   * Missing JSON values fall back to defaultConfig, a snapshot of the shared builder, so on a
   * repeated init they fall back to what the previous init set. Returns false when config, the
   * helper or the screen size is missing; in the last case the layout is already registered but
   * the UI config is not applied.
   */
  private boolean setAuthUIConfig(final Json config) {
    if (config == null) {
      Debug.D("Can't set android one click login ui config while config json NULL.");
      return false;
    }
    final PhoneNumberAuthHelper helper = mPhoneAuthInstance;
    if (helper == null) {
      Debug.D("Can't set android one click login ui config while instance NULL.");
      return false;
    }
    AuthUIConfig.Builder builder = mUiConfigBuilder;
    if (builder == null)
      mUiConfigBuilder = builder = new AuthUIConfig.Builder();

    final AuthUIConfig defaultConfig = builder.create();
    String text = config.optString(LABEL_LOGIN_BUTTON_TEXT, defaultConfig.getLogBtnText());
    // A fixed button label is used when both the JSON and the snapshot give null.
    builder.setLogBtnText(text != null ? text : "一键登陆");
    // Button text color is white unless the JSON gives a parseable color; the number color below
    // defaults to black the same way.
    int color = str2Color(config.optString(LABEL_LOGIN_BUTTON_TEXT_COLOR), Color.WHITE);
    builder.setLogBtnTextColor(color);

    color = str2Color(config.optString(LABEL_PHONE_NUMBER_COLOR), Color.BLACK);
    builder.setNumberColor(color);

    text = config.optString(LABEL_LOGO_IMAGE, defaultConfig.getLogoImgPath());
    builder.setLogoImgPath(text);
    // The logo is hidden when the resolved path is null or empty.
    builder.setLogoHidden(text == null || text.length() == 0);
    
    text = config.optString(LABEL_PRIVACY_NAME);
    // Without a privacy name, the first privacy entry is rewritten with the builder's current name
    // and URL; with a name, the link comes from LABEL_PRIVACY_LINK.
    if (text == null) {
      builder.setAppPrivacyOne(defaultConfig.getProtocolOneName(), defaultConfig.getProtocolOneURL());
    } else {
      builder.setAppPrivacyOne(text, config.optString(LABEL_PRIVACY_LINK));
    }

    builder.setCheckBoxWidth(20).setCheckBoxHeight(20);
    builder.setCheckboxHidden(false);
    builder.setPageBackgroundPath(config.optString(LABEL_BACKGROUND_IMAGE, defaultConfig.getPageBackgroundPath()));

    text = config.optString(LABEL_SLOGAN_TEXT);
    builder.setSloganText(text != null ? text : "");
    builder.setSloganHidden(text != null && text.length() > 0);

    // Slogan color falls back to the builder's current color, not to a fixed one.
    color = str2Color(config.optString(LABEL_SLOGAN_TEXT_COLOR), defaultConfig.getSloganTextColor());
    builder.setSloganTextColor(color);
    builder.setSloganTextSizeDp(12);

    // The title falls back to a fixed text when the key is absent; its color defaults to black.
    text = config.optString(LABEL_ALERT_TITLE, "登录");
    builder.setNavText(text);
    color = str2Color(config.optString(LABEL_ALERT_TITLE_COLOR), Color.BLACK);
    builder.setNavTextColor(color);

    // Only the text true, in any letter case, checks the privacy box by default; any other value
    // unchecks it, and an absent key keeps the snapshot's state.
    text = config.optString(LABEL_PRIVACY_DEFAULT_CHECKED, null);
    builder.setPrivacyState(text != null ? text.equalsIgnoreCase("true") : defaultConfig.isPrivacyState());

    // When the custom layout's view is created, wires the close button found by R.id.btn_close, if
    // the layout has one.
    final AbstractPnsViewDelegate delegate = new AbstractPnsViewDelegate() {
        @Override
  			public void onViewCreated(View view) {
          final View closeView = findViewById(R.id.btn_close);
          if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
  							public void onClick(View v) {
                  // Only closes the page; reporting the cancel is left to the detach listener
                  // below.
                  OneClickLogin.this.quitLoginPage();
                  return;
  							}
              });

            closeView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
  							public void onViewAttachedToWindow(View v) {
                  return;
  							}
                public void onViewDetachedFromWindow(View v) {
                  // Removes itself first so it runs at most once per created view.
                  closeView.removeOnAttachStateChangeListener(this);
                  final OnAndroidNativeCallback oldCallback = mLoginDoingCallback;
                  if (oldCallback != null) { // means user cancel login doing by call cancel login.
                    Debug.D("Android one click login close view detached from window means user cancel.");
                    mLoginDoingCallback = null;
                    oldCallback.OnAndroidNativeCallback(CODE_CANCELED, "View detached from window.", null);
                  }

                  return;
  							}
              });
          }

          return;
        }
      };

    // The custom dialog layout is registered on each run of setAuthUIConfig.
    final AuthRegisterXmlConfig xmlCfg = new AuthRegisterXmlConfig.Builder().setLayout(R.layout.custom_land_dialog, delegate).build();
    helper.addAuthRegisterXmlConfig(xmlCfg);

    final Activity activity = mActivity;
    // mScreenSize.compute supplies the x and y sizes used for the dialog below; with no activity
    // or no result the UI config is not applied.
    final Point size = (activity != null ? mScreenSize.compute(activity, ActivityInfo.SCREEN_ORIENTATION_BEHIND) : null);
    if (size == null) {
      Debug.D("One click login none point.");

      return false;
    }
    
    final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    // The requested orientation is recast into a Surface rotation so one switch can size the
    // dialog: any landscape request becomes ROTATION_90, any portrait request ROTATION_180, and
    // other requests such as unspecified use the display's current rotation.
    int screenOrientation = activity.getRequestedOrientation();
    switch (screenOrientation) {
      case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
      case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE: {
        screenOrientation = Surface.ROTATION_90;
        break;
      }
      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
      case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT: {
        screenOrientation = Surface.ROTATION_180;
        break;
      }
      default: {
        screenOrientation = rotation;
        break;
      }
    }
    
    // These fixed layout values are applied after the JSON-driven ones, so the slogan ends hidden
    // and the checkbox shown whatever the JSON said.
    builder.setNavHidden(false);
    builder.setNavReturnHidden(true);
    builder.setSloganHidden(true);
    builder.setNumberLayoutGravity(Gravity.CENTER);
    builder.setCheckboxHidden(false);
    builder.setNumberSizeDp(25);
    builder.setNumFieldOffsetY(0);
    builder.setLogBtnWidth(180);
    builder.setLogBtnOffsetY(60);
    builder.setSwitchAccHidden(false).setDialogBottom(false);
    int dialogWidth = (int) (size.x * 0.90);
    int dialogHeight = (int) (size.y * 0.40);
    // Rotations 0 and 180 give 90% of x by 40% of y; 90 and 270 give 60% of y by 80% of x. For a
    // size of 1080 by 2340, portrait gives 972 by 936 and landscape 1404 by 864; the int cast
    // truncates, so 0.9 times 1079 gives 971.
    switch (screenOrientation) {
      case Surface.ROTATION_0: {
        dialogWidth = (int) (size.x * 0.9);
        dialogHeight = (int) (size.y * 0.4);
        builder.setDialogWidth(dialogWidth).setDialogHeight(dialogHeight);
        break;
      }
      case Surface.ROTATION_90: {
        dialogWidth = (int) (size.y * 0.6);
        dialogHeight = (int) (size.x * 0.8);
        builder.setDialogWidth(dialogWidth).setDialogHeight(dialogHeight);
        break;
      }
      case Surface.ROTATION_180: {
        dialogWidth = (int) (size.x * 0.9);
        dialogHeight = (int) (size.y * 0.4);
        builder.setDialogWidth(dialogWidth).setDialogHeight(dialogHeight);
        break;
      }
      case Surface.ROTATION_270: {
        dialogWidth = (int) (size.y * 0.6);
        dialogHeight = (int) (size.x * 0.8);
        builder.setDialogWidth(dialogWidth).setDialogHeight(dialogHeight);
        break;
      }
      default: {
        break;
      }
    }

    // The new config is what the helper uses from now on; the earlier create() call only served as
    // a source of fallback values.
    final AuthUIConfig cfg = builder.create();
    helper.setAuthUIConfig(cfg);
    
    return true;
  }

  /**
   * Color.parseColor takes forms like #RRGGBB, #AARRGGBB or a color name; null, empty or
   * unparseable text such as #12 returns defaultValue, the last after logging.
   */
  private int str2Color(final String text, final int defaultValue) {
    if (text != null && text.length() > 0) {
      try {
        return Color.parseColor(text);
      } catch (Exception e) {
        Debug.D("Exception parse color text.e=" + e + " colorText=" + text);
      }
    }
    
    return defaultValue;
  }

  /**
   * A null callback is skipped, and null strings become empty, so receivers never see null.
   */
  private static void notifyAndroidNativeCallback(final int code, String data1, String data2, final OnAndroidNativeCallback callback) {
    if (callback != null)
      callback.OnAndroidNativeCallback(code, (data1 != null ? data1 : ""), (data2 != null ? data2 : ""));
    return;
  }

  /**
   * Turns both success and failure JSON into a TokenRet and sends it to onResult, which here only
   * logs; getLoginToken overrides onResult and calls super to keep the log.
   */
  private static class ResultCallbackWrapper implements TokenResultListener {
    protected void onResult(final TokenRet result) {
      Debug.D("On android one click login result."
              + (result != null ? result.getCode() : "") + " " + (result != null ? result.getMsg() : "")
              );
      return;
    }
    
    public void onTokenSuccess(final String data) {
      onResult(TokenRet.fromJson(data));
      return;
    }
    
    public void onTokenFailed(final String data) {
      onResult(TokenRet.fromJson(data));
      return;
    }
  }
  
  /**
   * Listener for the environment check: both outcomes go through notifyFinish, which maps the
   * helper's result code to a CODE_ value and passes the message as data1 and any token as data2.
   */
  private static class TokenResultCallbackWrapper implements TokenResultListener {
    private final OnAndroidNativeCallback mOnAndroidNativeCallback;

    protected TokenResultCallbackWrapper(final OnAndroidNativeCallback callback) {
      mOnAndroidNativeCallback = callback;
      return;
    }

    protected void notifyFinish(final String data) {
      final TokenRet result = TokenRet.fromJson(data);
      final String msg = (result != null ? result.getMsg() : null);
      final String token = (result != null ? result.getToken() : null);
      String resultCode = (result != null ? result.getCode() : null);
      // A missing result or code is treated as 600030, which matches no case and becomes
      // CODE_FAIL.
      if (resultCode == null)
        resultCode = "600030";

      int code = OneClickLogin.CODE_FAIL;
      switch (resultCode) {
        case "600000": {
          code = OneClickLogin.CODE_SUCCEED;
          break;
        }
        // 600024 also counts as success here, so the login and verify chains move on to their next
        // step when it arrives.
        case "600024": {
          code = OneClickLogin.CODE_SUCCEED;
          break;
        }
        case "600008": {
          code = OneClickLogin.CODE_NONE_PHONE_NETWORK;
          break;
        }
        case "600017": {
          code = OneClickLogin.CODE_AUTH_INVALID;
          break;
        }
        case "600007": {
          code = OneClickLogin.CODE_NO_SIM_CARD;
          break;
        }
        default: {
          code = OneClickLogin.CODE_FAIL;
          break;
        }
      }
      
      Debug.D("Notify android one click login callback." + "code=" + code + " dataCode=" + resultCode + " msg=" + msg);
              
      notifyAndroidNativeCallback(code, msg, token, mOnAndroidNativeCallback);
      return;
    }

    public void onTokenSuccess(final String data) {
      notifyFinish(data);
      return;
    }
    
    public void onTokenFailed(final String data) {
      notifyFinish(data);
      return;
    }
  }
}

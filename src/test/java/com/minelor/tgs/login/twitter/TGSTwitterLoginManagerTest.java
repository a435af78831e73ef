/*
 * Robolectric tests of TGSTwitterLoginManager: the argument checks of Initialize, and the whole
 * Login flow through AppAuth. Https requests to the two Twitter hosts go to a local
 * TwitterSignInServer, and the test itself plays the device's browser: it catches the
 * authorization intent, fetches the page and hands the redirect back to the app. Each callback is
 * recorded as a line of text, so a test compares the exact calls it expects.
 */
package com.minelor.tgs.login.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import stub.twitter.TwitterSignInServer;

@RunWith(RobolectricTestRunner.class)
public class TGSTwitterLoginManagerTest {
    /**
     * Package of the browser that installBrowser registers; login checks that the authorization
     * intent targets it.
     */
    private static final String BROWSER = "com.example.browser";
    /**
     * Started once for the class and shared by every test, then stopped after the last one.
     */
    private static TwitterSignInServer signIn;

    /** Points https://twitter.com and https://api.twitter.com at the sign-in stand-in, for the whole JVM. */
    @BeforeClass
    public static void routeTwitterToStandIn() throws IOException {
        signIn = new TwitterSignInServer();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Any other https host fails at once, so a test never reaches the real network.
                if (!url.getHost().equals("twitter.com") && !url.getHost().equals("api.twitter.com")) {
                    throw new IOException("no network to " + url.getHost());
                }
                return new URL("http", "127.0.0.1", signIn.getPort(), url.getFile()).openConnection();
            }
        });
    }

    @AfterClass
    public static void stopStandIn() {
        signIn.stop();
    }

    /**
     * Init lines keep the message and drop the data; login lines keep the token and drop the
     * message.
     */
    private static class Results implements TGSTwitterLoginListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onInitResult(boolean success, String message, String data) {
            calls.add("init " + success + " " + message);
        }

        @Override
        public void onLoginResult(boolean success, String message, String accessToken) {
            calls.add("login " + success + " " + accessToken);
        }
    }

    @Test
    public void initializeReportsEachBadArgumentThenSuccess() {
        Activity host = Robolectric.setupActivity(Activity.class);
        Results results = new Results();
        Results other = new Results();

        TGSTwitterLoginManager.Initialize(null, "id", "tgs://login", "secret", results);
        TGSTwitterLoginManager.Initialize(host, "", "tgs://login", "secret", results);
        TGSTwitterLoginManager.Initialize(host, "id", "tgs://login", "secret", null);
        TGSTwitterLoginManager.Initialize(host, "id", "tgs://login", "", results);
        TGSTwitterLoginManager.Initialize(host, "id", "", "secret", results);
        TGSTwitterLoginManager.Initialize(host, "id", "tgs://login", "secret", other);

        String error = "init false twitter login Initialize error: ";
        assertEquals(List.of(error + "activity is null", error + "AppId (ClientId) is empty",
                error + "listener is null", error + "AppKey (clientSecret) is empty",
                error + "redirectUrl is empty"), results.calls);
        assertEquals(List.of("init true success"), other.calls);
    }

    @Test
    public void loginGetsTheStandInsAccessToken() throws Exception {
        // The redirect goes back unchanged, so the code the server issued is exchanged.
        Results results = login(redirect -> redirect);
        assertEquals(1, results.calls.size());
        // Splits "login true <token>"; a token longer than 20 characters shows that a real one
        // came back.
        String[] call = results.calls.get(0).split(" ");
        assertEquals("true", call[1]);
        assertTrue(call[2].length() > 20);
    }

    @Test
    public void refusedCodeFailsTheLogin() throws Exception {
        // Only the code is replaced; the state is kept, so the app accepts the redirect and the
        // failure comes from the code exchange, which reports an empty token.
        Results results = login(redirect -> Uri.parse("tgs://login?code=forged&state="
                + redirect.getQueryParameter("state")));
        assertEquals(List.of("login false "), results.calls);
    }

    /**
     * Runs Login() with this test as the device's browser: it takes the authorization intent, lets the
     * stand-in answer it, and delivers the redirect (changed by browserAnswer) back to the app.
     */
    private Results login(UnaryOperator<Uri> browserAnswer) throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        installBrowser(host);
        Results results = new Results();
        TGSTwitterLoginManager.Initialize(host, "client-1", "tgs://login", "secret-1", results);
        // Drops the init success line, so the returned calls hold only the login result.
        results.calls.clear();

        TGSTwitterLoginManager.Login();
        // The host's next started intent is the AppAuth management activity; setup runs it to
        // resumed, and that launches the browser.
        ActivityController<AuthorizationManagementActivity> management = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        Intent browse = shadowOf(management.get()).getNextStartedActivity();
        assertEquals(BROWSER, browse.getPackage());
        assertEquals("twitter.com", browse.getData().getHost());

        HttpURLConnection page = (HttpURLConnection) new URL(browse.getData().toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        // The server must echo the state it received, or AppAuth would reject the response.
        assertEquals(browse.getData().getQueryParameter("state"), redirect.getQueryParameter("state"));

        Intent view = new Intent(Intent.ACTION_VIEW, browserAnswer.apply(redirect))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The redirect must resolve to an activity the app registers for it, as a browser hand-off
        // would; with none, the test stops here.
        ResolveInfo receiver = host.getPackageManager().resolveActivity(view, 0);
        view.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);
        Activity fromBrowser = Robolectric.buildActivity(
                TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class, view).create().get();
        // The receiver finishes at once and only forwards the response, so no result has been
        // reported yet.
        assertTrue(fromBrowser.isFinishing());
        assertTrue(results.calls.isEmpty());

        // Brings the management activity back as the browser closing would: it gets the forwarded
        // response as a new intent and handles it when it resumes.
        management.pause().stop().newIntent(shadowOf(fromBrowser).getNextStartedActivity()).restart().resume();
        Intent completed = shadowOf(management.get()).getNextStartedActivity();
        assertFalse(completed == null);
        // The management activity's completion intent targets the receiver activity, which
        // delivers the response to the manager.
        Robolectric.buildActivity(TGSTwitterLoginManager.TwitterRedirectUriReceiverActivity.class, completed).create();

        // Waits up to 400 × 10 ms = 4 s for the asynchronous result, idling the main looper each
        // time so callbacks posted to it run.
        for (int i = 0; i < 400 && results.calls.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return results;
    }

    /**
     * Registers a package with one activity that handles browsable http and https views, so
     * AppAuth has a browser to open.
     */
    private static void installBrowser(Activity host) {
        ShadowPackageManager packages = shadowOf(host.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.signatures = new Signature[]{new Signature("0a0b0c")};
        packages.installPackage(info);
        ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browse");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }
}

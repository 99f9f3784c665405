package org.cocos2dx.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.selvelin.jungleforce.AppActivity;
import com.selvelin.jungleforce.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.FacebookServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookConnectPluginTest {
    private FacebookServer server;
    private ActivityController<AppActivity> app;

    @Before
    public void start() throws Exception {
        // The SDK's active session is static, so without this a session from an earlier test would
        // carry over.
        Session.setActiveSession(null);
        server = new FacebookServer(RuntimeEnvironment.getApplication().getString(R.string.app_id));
        server.addAccount("1", "Ann", "2", "3");
        server.addAccount("2", "Bob");
        server.addAccount("3", "Cid");
        // The dialog grants Ann a token; tests set null to make it decline, or "2" to sign in as
        // Bob.
        server.signedIn = "1";
        Settings.setFacebookDomain(server.domain());
        // Each task runs on the calling thread, so the SDK's Graph requests finish before the main
        // looper is idled.
        Settings.setExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        app = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
        server.stop();
    }

    /** Logs in as native code does, through the SDK's login activity and web dialog at the stand-in. */
    private void login() throws Exception {
        FacebookConnectPlugin.login(0, "");
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent);
        // LoginActivity needs a calling package, which Robolectric leaves unset on an activity it
        // builds itself.
        shadowOf(login.get()).setCallingPackage(app.get().getPackageName());
        login.setup();
        // WebDialog's WebView is private, so reflection fetches it from the dialog that
        // LoginActivity just showed.
        Method getWebView = WebDialog.class.getDeclaredMethod("getWebView");
        getWebView.setAccessible(true);
        WebView web = (WebView) getWebView.invoke(ShadowDialog.getLatestDialog());
        // The SDK's Uri.Builder encodes the colon of the domain's port in the dialog's authority.
        String url = shadowOf(web).getLastLoadedUrl().replaceFirst("%3A", ":");
        // Robolectric's WebView only records URLs, so the dialog is fetched here without following
        // its redirect, to read the Location the server sent.
        HttpURLConnection dialog = (HttpURLConnection) new URL(url).openConnection();
        dialog.setInstanceFollowRedirects(false);
        // Handing that Location to the SDK's WebViewClient, as a browser redirect would, is how
        // LoginActivity comes to hold a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, dialog.getHeaderField("Location"));
        // Delivers that result to AppActivity's onActivityResult, and so to the plugin, as Android
        // would after LoginActivity finishes.
        shadowOf(app.get()).receiveResult(intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        // Runs what was posted to the main looper, so the state change and any fetch it starts are
        // done before login() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new start of the app, as after its process ended, up to the launcher activity's onCreate. */
    private void restart(Bundle savedInstanceState) {
        app.pause().stop().destroy();
        Session.setActiveSession(null);
        // Only onCreate runs, so a test can act before onStart and onResume.
        app = Robolectric.buildActivity(AppActivity.class).create(savedInstanceState);
    }

    private static String flags() {
        // The four flags, in the order user info, its response, friend info, its response; each is
        // "TRUE" or "FALSE".
        return FacebookConnectPlugin.getIsUserInfoOK(0) + " " + FacebookConnectPlugin.getIsUserInfoResponseOK(0) + " "
                + FacebookConnectPlugin.getIsUserFriendInfoOK(0) + " " + FacebookConnectPlugin.getIsUserFriendInfoResponseOK(0);
    }

    @Test
    public void startCreatesSession() {
        String status = FacebookConnectPlugin.getStatus(0);
        System.out.println("status: " + status);
        assertEquals("CREATED", status);
    }

    @Test
    public void loginOpensSessionAndFetchesOnce() throws Exception {
        login();
        assertEquals("OPENED", FacebookConnectPlugin.getStatus(0));
        assertEquals("[/v2.2/me, /v2.2/me/friends]", server.requests.toString());
    }

    @Test
    public void declinedLoginFails() throws Exception {
        // With nobody signed in, the server redirects with error=access_denied, so no token is
        // issued and no Graph request is made.
        server.signedIn = null;
        login();
        assertEquals("CLOSED_LOGIN_FAILED", FacebookConnectPlugin.getStatus(0));
        assertEquals("", FacebookConnectPlugin.getUserInfo(0));
        assertEquals("[]", server.requests.toString());
    }

    @Test
    public void logoutClearsAndNextLoginOpensAfresh() throws Exception {
        login();
        FacebookConnectPlugin.logout(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CLOSED", FacebookConnectPlugin.getStatus(0));
        assertEquals("", FacebookConnectPlugin.getUserInfo(1));
        assertEquals("", FacebookConnectPlugin.getFacebookFriends(0));
        assertEquals("FALSE FALSE FALSE FALSE", flags());
        login();
        assertEquals("OPENED", FacebookConnectPlugin.getStatus(0));
        assertEquals("Ann", FacebookConnectPlugin.getUserInfo(1));
    }

    @Test
    public void userInfo() throws Exception {
        assertEquals("", FacebookConnectPlugin.getUserInfo(0));
        login();
        assertEquals("1", FacebookConnectPlugin.getUserInfo(0));
        assertEquals("Ann", FacebookConnectPlugin.getUserInfo(1));
    }

    @Test
    public void friends() throws Exception {
        login();
        assertEquals("[{\"id\":\"2\",\"name\":\"Bob\"},{\"id\":\"3\",\"name\":\"Cid\"}]",
                FacebookConnectPlugin.getFacebookFriends(0));
    }

    @Test
    public void noFriends() throws Exception {
        server.signedIn = "2";
        login();
        assertEquals("", FacebookConnectPlugin.getFacebookFriends(0));
        // Bob has no friends: the friends response arrived, yet friend info is not marked OK and
        // the friends text stays empty.
        assertEquals("TRUE TRUE FALSE TRUE", flags());
    }

    @Test
    public void fetchFlags() throws Exception {
        assertEquals("FALSE FALSE FALSE FALSE", flags());
        login();
        assertEquals("TRUE TRUE TRUE TRUE", flags());
    }

    @Test
    public void refusedTokenGivesNoUserData() throws Exception {
        login();
        restart(null);
        // Forgetting every token makes the server reject the cached one with its OAuthException,
        // code 190.
        server.tokens.clear();
        FacebookConnectPlugin.login(0, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FALSE FALSE FALSE FALSE", flags());
        assertEquals("", FacebookConnectPlugin.getUserInfo(0));
    }

    @Test
    public void savedLoginOpensWithoutDialog() throws Exception {
        login();
        Bundle state = new Bundle();
        app.saveInstanceState(state);
        restart(state);
        assertEquals("OPENED", FacebookConnectPlugin.getStatus(0));
        restart(null);
        // Without a Bundle, the token the SDK cached at the first login is loaded but not opened.
        assertEquals("CREATED_TOKEN_LOADED", FacebookConnectPlugin.getStatus(0));
        FacebookConnectPlugin.login(0, "");
        shadowOf(Looper.getMainLooper()).idle();
        app.start().resume();
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        assertEquals("OPENED", FacebookConnectPlugin.getStatus(0));
        assertEquals("Ann", FacebookConnectPlugin.getUserInfo(1));
        // Four requests are two rounds of /me and /me/friends, though the session reached OPENED
        // three times.
        assertEquals(4, server.requests.size());
    }

    @Test
    public void resumeReplaysStateChangedWhilePaused() throws Exception {
        login();
        app.pause().resume();
        assertEquals(2, server.requests.size());
        app.pause();
        Session.getActiveSession().close();
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, the plugin has not yet acted on the close, so its flags still show the
        // earlier fetch.
        assertEquals("TRUE", FacebookConnectPlugin.getIsUserInfoOK(0));
        app.resume();
        // Resuming applies the close held back during the pause, which clears all four flags.
        assertEquals("FALSE FALSE FALSE FALSE", flags());
    }
}

/*
 * Connects native game code to the Facebook Android SDK session. Each static entry point stores a
 * callback index and forwards to the most recently constructed instance, so the constructor must
 * run before native code calls in. Login opens the active session. All state changes pass through
 * one status callback, which on the first opened state starts asynchronous profile and friends
 * requests. Their callbacks fill the id, the name, the friends text and four flags, which the
 * getters return as strings. The activity's lifecycle events must be forwarded to the helper, and
 * a closed session wipes all cached data.
 */
package org.cocos2dx.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

public class FacebookConnectPlugin {
	private static final String TAG = "FacebookPlugin";
    /**
     * Set by every constructor call and dereferenced by every static entry point without a null
     * check.
     */
    private static FacebookConnectPlugin instance;
	private UiLifecycleHelper uiHelper;
	private Activity activity;
	/**
	 * The same callback is given to the helper and to both login paths, so every state change ends
	 * in onSessionStateChange.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	public static native void nativeCallback(int callIndex, String data);
	/**
	 * Overwritten with the index passed to any static entry point.
	 */
	private static int 	callIndex;
	public String name = null;
	public String id = null;
	/**
	 * Fetch guard. It is 0 until the first opened state starts both requests, then 1, and a closed
	 * state resets it to 0.
	 */
	private int	times = 0;
	
    /**
     * Selector values compared with callbackIndex in getUserInfo_: 0 picks the id and 1 the name.
     */
    private static final int getID = 0;
    private static final int getName = 1;
    private boolean userInfoOK = false;//先判断是否能够取到用户信息
    private boolean userInfoResponseOK = false;//再判断联网是否正常

    private boolean userFriendInfoOK = false;//先判断是否能够取到userfriend信息
    private boolean userFriendInfoResponseOK = false;//再判断联网是否正常
	public String facebookFriends = null;
    
	/**
	 * Registers this object as the shared instance before any session work, so static calls made
	 * after construction reach it.
	 */
	public FacebookConnectPlugin(Activity activity){
		this.activity = activity;
        instance = this;
		uiHelper = new UiLifecycleHelper(activity, statusCallback);
	}

    // inner class SessionStatusCallback
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	}

	/**
	 * Forward from the activity's onCreate. Later methods call Session.getActiveSession() and use
	 * the result directly.
	 */
	public void onCreate(Bundle savedInstanceState) {
		uiHelper.onCreate(savedInstanceState);
	}

	// login
	public static void login(int callbackIndex, String params) {
		callIndex = callbackIndex;
        instance.login_();
	}

	/**
	 * A session that is neither opened nor closed is opened in place with only the public_profile
	 * permission. Otherwise a new active session is opened with the login UI allowed.
	 */
	public void login_() {
        Log.i(TAG, "ready to login");
		Session session = Session.getActiveSession();
        session.getAccessToken();
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(activity).setPermissions(Arrays.asList("public_profile")).setCallback(statusCallback));
		} else {
			Session.openActiveSession(activity, true, statusCallback);
		}
	}

	// logout
	public static void logout (int callbackIndex) {
        instance.logout_();
		callIndex = callbackIndex;
	}

	/**
	 * Only a session that is not already closed is closed. Its closed state then reaches
	 * onSessionStateChange, which clears the cached user data.
	 */
	public void logout_() {
		Session session = Session.getActiveSession();
        session.getAccessToken();
        if(!session.isClosed() ){
			session.closeAndClearTokenInformation();
        }
	}

	/**
	 * The profile is fetched asynchronously, so id and name stay null until the reply arrives.
	 */
	public void makeMeRequest(final Session session) {
        Log.i(TAG, " go makeMeRequest ...");
        if( session.isClosed() ){
            session.closeAndClearTokenInformation();
        }
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
            public void onCompleted(final GraphUser user, Response response) {
                // User data is stored only if this session is still the active one, so a reply
                // that arrives after the session was replaced is dropped. The response flag below
                // is still updated.
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        Log.i(TAG, " newMeRequest  user isn't null ...");
                        Log.i(TAG, " my facebookInfo: ... \n" + response.toString());
                        userInfoOK = true;
                        id = user.getId();
                        name = user.getName();
                        Log.i(TAG, "user id = " + id);
                        Log.i(TAG, "user name = " + name);
                    } else {
                        Log.i(TAG, " newMeRequest  user is null ...");
                        userInfoOK = false;
                    }
                }
                // Network success is tracked apart from the user result: a reply with an error
                // leaves userInfoResponseOK false even if the user fields were set.
                if (response.getError() != null) {
                    userInfoResponseOK = false;
                    Log.i(TAG, " newMeRequest response is error, check your vpn ! ...");
                } else {
                    Log.i(TAG, " newMeRequest response is ok, vpn ok  ...");
                    userInfoResponseOK = true;
                }
			}
		});
		request.executeAsync();
	}

	public void makeFriendsRequest() {
        Log.i(TAG, " go makeFriendsRequest ...");
        Session session = Session.getActiveSession();
        // Nothing is requested unless the active session is opened, and facebookFriends keeps its
        // previous value in that case.
        if (session.getState().isOpened()) {
            Request friendRequest = Request.newMyFriendsRequest(session,
                    new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> users, Response response) {
                            // Cleared first so that an empty friends list leaves
                            // getFacebookFriends_ returning an empty string.
                            facebookFriends = null;
                            if (users != null && users.size() > 0) {
                                Log.i(TAG, " newMyFriendsRequest  users size > 0, isn't null ...");
                                Log.i(TAG, " my app friends list: ... \n" +
                                        response.getGraphObject().getProperty("data").toString());
                                // The raw "data" property of the reply is stored as text, not
                                // parsed into users.
                                facebookFriends = response.getGraphObject()
                                        .getProperty("data").toString();
                                userFriendInfoOK = true;
                            } else {
                                Log.i(TAG, " newMyFriendsRequest  users  is null ...");
                                userFriendInfoOK = false;
                            }
                            if (response.getError() != null) {
                                userFriendInfoResponseOK = false;
                                Log.i(TAG, " newMyFriendsRequest response is error, check your vpn ! ...");
                            } else {
                                Log.d("MyApp", "getFriends Request Completed!! " + response.toString() + "----" + users.size());
                                Log.i(TAG, " newMyFriendsRequest response is ok, vpn ok  ...");
                                userFriendInfoResponseOK = true;
                            }
                        }
                    });
            friendRequest.executeAsync();
        }
	}

	/**
	 * The state is read from the active session on each call, not from cached fields.
	 */
	public static String getStatus(int callbackIndex) {
		callIndex = callbackIndex;
        return instance.getStatus_(callbackIndex);
	}

    /**
     * Maps each listed SessionState to its enum name, for example OPENED_TOKEN_UPDATED to
     * "OPENED_TOKEN_UPDATED". Any other state gives an empty string.
     */
    public String getStatus_(int callbackIndex) {
        Session session = Session.getActiveSession();
        if(session.getState().equals(SessionState.CREATED))
            return "CREATED";
        else if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            return "CREATED_TOKEN_LOADED";
        else if(session.getState().equals(SessionState.OPENING))
            return "OPENING";
        else if(session.getState().equals(SessionState.OPENED))
            return "OPENED";
        else if(session.getState().equals(SessionState.OPENED_TOKEN_UPDATED))
            return "OPENED_TOKEN_UPDATED";
        else if(session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))
            return "CLOSED_LOGIN_FAILED";
        else if(session.getState().equals(SessionState.CLOSED))
            return "CLOSED";
        else
            return "";
    }

    public static String getUserInfo(int callbackIndex) {
        callIndex = callbackIndex;
        return instance.getUserInfo_(callbackIndex);
    }
    /**
     * callbackIndex picks the field: 0 returns id and 1 returns name. A closed session, any other
     * index or a field not yet filled gives an empty string.
     */
    public String getUserInfo_(int callbackIndex) {
        Session session = Session.getActiveSession();
        if(session.isClosed() )
            return "";
        if(callbackIndex == getID && id != null)
            return id;
        else if(callbackIndex == getName && name != null)
            return name;
        return "";
    }

    public static String getIsUserInfoOK(int callbackIndex) {
        callIndex = callbackIndex;
        return instance.getIsUserInfoOK_();
    }
    /**
     * The flag getters return the text "TRUE" or "FALSE", not a boolean.
     */
    public String getIsUserInfoOK_() {
        if(userInfoOK)
            return "TRUE";
        else
            return "FALSE";

    }

    public static String getIsUserInfoResponseOK(int callbackIndex) {
        callIndex = callbackIndex;
        return instance.getIsUserInfoResponseOK_();
    }
    public String getIsUserInfoResponseOK_() {
        if(userInfoResponseOK)
            return "TRUE";
        else
            return "FALSE";

    }

    public static String getIsUserFriendInfoOK(int callbackIndex) {
        callIndex = callbackIndex;
        return instance.getIsUserFriendInfoOK_();
    }
    public String getIsUserFriendInfoOK_() {
        if(userFriendInfoOK)
            return "TRUE";
        else
            return "FALSE";

    }

    public static String getIsUserFriendInfoResponseOK(int callbackIndex) {
        callIndex = callbackIndex;
        return instance.getIsUserFriendInfoResponseOK_();
    }
    public String getIsUserFriendInfoResponseOK_() {
        if(userFriendInfoResponseOK)
            return "TRUE";
        else
            return "FALSE";

    }

    public static String getFacebookFriends(int callbackIndex) {
        callIndex = callbackIndex;
        return instance.getFacebookFriends_();
    }
    /**
     * Empty until a friends reply with at least one user arrives, and again after a logout.
     */
    public String getFacebookFriends_() {
        if(facebookFriends != null)
            return facebookFriends;
        else
            return "";

    }

    /**
     * Replays the state of an opened or closed session through onSessionStateChange before
     * resuming the helper. An opened session can then start the first fetch, and a closed one
     * clears the data.
     */
    public void onResume(){
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }
        uiHelper.onResume();
    }

    public void onPause() {
        uiHelper.onPause();
    }

    /**
     * Must be forwarded so the result of the login activity can complete the session open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Must be called from the activity's onDestroy so the helper is torn down.
     */
    public void onDestory(){
        uiHelper.onDestroy();
    }

	/**
	 * The closed branch resets every cached field and sets times back to 0, so the next login
	 * fetches again.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {

			Log.i(TAG, "Logged in...");

		} else if (state.isClosed()) {

            Log.i(TAG, "Logged out, remove all properties ...");
            times = 0;
            name = null;
            id = null;
            userInfoOK = false;
            userFriendInfoOK = false;
            userInfoResponseOK = false;
            userFriendInfoResponseOK = false;
            facebookFriends = null;



			Log.i(TAG, "Logged out...");
		}

        // The checks on session and state, plus times == 0, let only the first opened notification
        // start the requests. A later OPENED_TOKEN_UPDATED or a resume replay finds times at 1 and
        // does nothing.
        if (session != null && session.isOpened() && state.isOpened() && times == 0 ) {
            times = 1;
            makeMeRequest(session);
            makeFriendsRequest();
        }
	}

  }

/*
 * Each lifecycle callback calls the superclass and then the same-named method on the one plugin
 * made in onCreate, so every later callback needs onCreate to have run first. onActivityResult is
 * the path by which an activity started for login, such as the SDK's LoginActivity, returns its
 * result to the plugin.
 */
package com.selvelin.jungleforce;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.facebook.FacebookConnectPlugin;

/** The launcher activity: creates the Facebook plugin and hands it the activity's lifecycle. */
public class AppActivity extends Activity {
    private FacebookConnectPlugin facebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facebook = new FacebookConnectPlugin(this);
        facebook.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        facebook.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        facebook.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebook.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Teardown alone reverses the order: the plugin's onDestory runs before the superclass's
        // onDestroy.
        facebook.onDestory();
        super.onDestroy();
    }
}

package org.cocos2dx.facebook;

import static org.junit.Assert.assertEquals;

import com.selvelin.jungleforce.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookConnectPluginTest {
    @Test
    public void startCreatesSession() {
        Robolectric.buildActivity(AppActivity.class).setup();
        String status = FacebookConnectPlugin.getStatus(0);
        System.out.println("status: " + status);
        assertEquals("CREATED", status);
    }
}

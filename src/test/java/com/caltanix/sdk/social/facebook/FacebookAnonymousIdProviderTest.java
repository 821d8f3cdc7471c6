/*
 * Checks that the anonymous id comes from Facebook's device GUID and stays the same across reads.
 * It also checks how the provider and the helper answer before the app is launched and when that
 * GUID call throws. request() turns the provider's callback into a string, either the id or
 * "error" with the error's unified code. The second test runs with a shadow whose GUID call always
 * throws.
 */
package com.caltanix.sdk.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.error.CGSDKError;
import com.facebook.appevents.AppEventsLogger;
import com.renvotix.LaunchActivity.RIALaunchActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FacebookAnonymousIdProviderTest {

    /**
     * Reads the answer right after the call, so it relies on the callback having run before
     * requestAnonymousId returns; otherwise it returns null.
     */
    private static String request() {
        String[] answer = new String[1];
        FacebookAnonymousIdProvider.requestAnonymousId(new FacebookAnonymousIdProvider.RequestAnonymousIdCallback() {
            public void onRequestAnonymousIdCompleted(String anonymousId) { answer[0] = anonymousId; }
            public void onRequestAnonymousIdFailed(CGSDKError error) { answer[0] = "error " + error.getUniCode(); }
        });
        return answer[0];
    }

    @Test
    public void anonymousIdIsTheFacebookOneAndKept() throws Exception {
        Activity activity = TestSupport.launch().get();
        String id = FacebookAnonymousIdProvider.getAnonymousId();
        assertFalse(id.isEmpty());
        assertEquals(AppEventsLogger.getAnonymousAppDeviceGUID(activity), id);
        // A second read and an explicit request both give the same id.
        assertEquals(id, FacebookAnonymousIdProvider.getAnonymousId());
        assertEquals(id, request());
    }

    /** Facebook's getAnonymousAppDeviceGUID failing; a shadow also gives this test fresh statics. */
    @Implements(AppEventsLogger.class)
    public static class ShadowFailingAppEventsLogger {
        @Implementation
        public static String getAnonymousAppDeviceGUID(Context context) {
            throw new IllegalStateException("Facebook SDK unavailable");
        }
    }

    @Test
    @Config(shadows = ShadowFailingAppEventsLogger.class)
    public void beforeLaunchAndWhenFacebookFails() {
        // Before any launch the helper is not ready, and login answers with 3001 before it
        // returns.
        String[] login = new String[1];
        CGFacebookHelper.getInstance().login(new CGCallback() {
            public void onSuccess(JSONObject result) { login[0] = result.toString(); }
            public void onError(CGError error) { login[0] = "error " + error.getErrCode(); }
        });
        assertEquals("error 3001", login[0]);
        AppEventsLogger.events.clear();
        // Trace data sent before launch produces no event.
        CGFacebookHelper.getInstance().onTraceData("early", null, 1);
        assertEquals(0, AppEventsLogger.events.size());
        // Before launch the request fails with 3102; after launch, with the GUID call throwing, it
        // fails with 3101 and the id reads as empty.
        assertEquals("error 3102", request());

        // Not TestSupport.launch(): in this fresh sandbox a second StandInServer would find the port taken.
        Robolectric.buildActivity(RIALaunchActivity.class).setup();
        assertEquals("error 3101", request());
        assertEquals("", FacebookAnonymousIdProvider.getAnonymousId());
    }
}

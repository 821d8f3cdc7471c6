/*
 * Drives the Facebook helper singleton through sign-in, events, payload, friends, permissions,
 * shares, game requests, uploads and the picker, turning each asynchronous answer into one string.
 * Answer implements the listener interfaces the tests pass to the helper, and call() waits until
 * one of its methods sets a value: either a result or "error" plus the code. Sign-in goes through
 * LoginManager first and then the helper's login. Posted content is read back from the Graph by
 * the id the helper returned.
 */
package com.caltanix.sdk.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGSdk;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CGFacebookHelperTest {
    /**
     * One shared instance, so state such as the signed-in user carries between the steps of a
     * test; tests call logout() where they need to start signed out.
     */
    private final CGFacebookHelper fb = CGFacebookHelper.getInstance();

    /** Takes any of the helper's answers as a string: the value, or "error <code>". */
    static class Answer implements CGCallback, OnFacebookShareListener, OnFacebookSendGameRequestListener,
            OnFacebookGamingImageShareListener, OnFacebookGamingVideoShareListener, OnFacebookAskPermissionListener,
            FriendsFinderCallback, OnFacebookGetGameFriendsListener, OnFacebookGetUserDataListener,
            CGFacebookHelper.onFbFriendsGetFpids, CGFacebookHelper.LaunchPickerCallback, CGFacebookHelper.Delegate {
        /**
         * Stays null until a callback fires; call() polls for it, so each Answer is meant to be
         * answered once.
         */
        String value;
        public void onSuccess(JSONObject result) { value = result.toString(); }
        public void onSuccess(String id) { value = id; }
        public void onSuccess() { value = "ok"; }
        public void onSuccess(JSONArray array) { value = array.toString(); }
        /**
         * A user is reported through its JSON form, so sign-in answers read like
         * {"id":"1901","name":"Ann"}.
         */
        public void onSuccess(SocialUser user) { onSuccess(user.toJson()); }
        public void success(Uri uri) { value = uri.toString(); }
        public void onGetPayloadSuccess(String payload) { value = payload; }
        public void onError(CGError error) { value = "error " + error.getErrCode(); }
        public void onFail(CGError error) { onError(error); }
        public void failed(CGError error) { onError(error); }
        public void onGetPayloadFailed(CGError error) { onError(error); }
    }

    /**
     * Passes a fresh Answer to the lambda to use as the callback, then blocks in TestSupport.await
     * until the answer holds a value and returns it.
     */
    private static String call(Consumer<Answer> call) throws InterruptedException {
        Answer answer = new Answer();
        call.accept(answer);
        TestSupport.await(() -> answer.value != null);
        return answer.value;
    }

    /**
     * Signs the user in on the LoginManager side first, so the helper's login that follows finds
     * an account and answers with the user JSON.
     */
    private String signIn(String id, String name) throws InterruptedException {
        LoginManager.getInstance().signIn(id, name);
        return call(fb::login);
    }

    /**
     * Fetches the Graph object by id with the current access token; callers use it to check what a
     * share or request posted.
     */
    private static JSONObject stored(String id) throws InterruptedException {
        JSONObject[] object = new JSONObject[1];
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + id, null, HttpMethod.GET,
                response -> object[0] = response.getJSONObject()).executeAsync();
        TestSupport.await(() -> object[0] != null);
        return object[0];
    }

    @Test
    public void signInThroughTheLoggingProxy() throws Exception {
        TestSupport.launch();
        assertTrue(fb.isHelperInitialized());
        fb.logout();
        // Logged out with no LoginManager user, login fails with 3002.
        assertEquals("error 3002", call(fb::login));
        String ann = "{\"id\":\"1901\",\"name\":\"Ann\"}";
        assertEquals(ann, signIn("1901", "Ann"));
        assertTrue(fb.isUserLoggedIn());
        assertEquals(ann, call(fb::userUpdate));
        assertEquals(ann, call(fb::getUserData));
        // The login call goes through a proxy that logs each call under the AopInvocationHandler
        // tag, named by class and method.
        assertTrue(ShadowLog.getLogsForTag("AopInvocationHandler").stream().anyMatch(l -> l.msg.startsWith("FacebookPresenterImpl.login")));
        fb.logout();
        assertFalse(fb.isUserLoggedIn());
        // Signed out, getUserData fails with 3002 and userUpdate fails with 3003.
        assertEquals("error 3002", call(fb::getUserData));
        assertEquals("error 3003", call(fb::userUpdate));
    }

    @Test
    public void eventsFollowTheChannelMask() throws Exception {
        TestSupport.launch();
        List<JSONObject> events = AppEventsLogger.events;
        // The captured event list is static, so it is cleared here so that the indices below start
        // at zero.
        events.clear();
        for (int mask : new int[] {1, 3, -1, 2}) {
            fb.onTraceData("mask" + mask, new JSONObject().put("level", 5), mask);
        }
        fb.onTraceData("bare", null, 1);
        HashMap<String, String> params = new HashMap<>(Map.of("item", "gem"));
        fb.logEvent("plain");
        fb.logPurchase("1.99", "USD", params);
        // Seven calls give six events, so one is dropped. Mask -1 sits at index 2 and plain at
        // index 4, which leaves one of the mask 2 call and the bare call at index 3.
        assertEquals(6, events.size());
        assertEquals("mask-1", events.get(2).get("_eventName"));
        // The numeric level 5 from the trace data is stored as the text "5".
        assertEquals("5", events.get(0).get("level"));
        assertEquals("plain", events.get(4).get("_eventName"));
        JSONObject purchase = events.get(5);
        // A purchase is logged as fb_mobile_purchase, with the amount as the value to sum, the
        // currency as fb_currency and each extra parameter under its own key.
        assertEquals("fb_mobile_purchase|1.99|USD|gem", purchase.get("_eventName") + "|" + purchase.get("_valueToSum")
                + "|" + purchase.get("fb_currency") + "|" + purchase.get("item"));
    }

    @Test
    public void payloadIsTheOneTheGameWasOpenedWith() throws Exception {
        Activity activity = TestSupport.launch().get();
        Consumer<Answer> getPayload = answer -> {
            // The payload is answered through the delegate, so the delegate must be set before
            // getPayload runs.
            fb.setDelegate(answer);
            fb.getPayload();
        };
        // Without a payload extra on the activity's intent, the answer is error 3106.
        assertEquals("error 3106", call(getPayload));
        activity.setIntent(new Intent().putExtra("payload", "gift-7"));
        assertEquals("gift-7", call(getPayload));
    }

    @Test
    public void friendsAndTheirGameUsers() throws Exception {
        ShadowActivity activity = shadowOf(TestSupport.launch().get());
        // Each user's friends list names the other, so either one can look the other up.
        GraphRequest.store("/2201/friends", new JSONObject("{\"data\":[{\"id\":\"2202\",\"name\":\"Bea\"}]}"));
        GraphRequest.store("/2202/friends", new JSONObject("{\"data\":[{\"id\":\"2201\",\"name\":\"Ann\"}]}"));
        signIn("2202", "Bea");
        // Ties the game user id g-bea to the Facebook user signed in at this point, Bea.
        CGSdk.onUserLogin("g-bea");
        // Bea's only friend, Ann, has no game user yet, so the list is empty; once Ann signs in,
        // her friend Bea maps to g-bea.
        assertEquals("[]", call(fb::getFpUsersFromFbFriends));
        signIn("2201", "Ann");
        assertEquals("[\"g-bea\"]", call(fb::getFpUsersFromFbFriends));
        assertEquals("[{\"id\":\"2202\",\"name\":\"Bea\"}]", call(fb::getGameFriends));
        // With no invitable friends stored for Ann, the answer is error 3004 until the list below
        // is stored.
        assertEquals("error 3004", call(fb::getGameInvitableFriends));
        GraphRequest.store("/2201/invitable_friends", new JSONObject("{\"data\":[{\"id\":\"2203\"}]}"));
        assertEquals("[{\"id\":\"2203\"}]", call(fb::getGameInvitableFriends));

        Answer answer = new Answer();
        // The friend finder opens its link as an activity for result, and an OK result answers the
        // callback with "ok" at once, so no wait is needed.
        fb.openFriendFinderDeepLink(answer);
        Intent finder = activity.getNextStartedActivityForResult().intent;
        assertEquals("https://fb.gg/me/friendfinder/1234567890123456", finder.getDataString());
        activity.receiveResult(finder, Activity.RESULT_OK, null);
        assertEquals("ok", answer.value);
    }

    @Test
    public void permissionsAreGrantedThroughTheSignIn() throws Exception {
        TestSupport.launch();
        fb.logout();
        List<String> friends = List.of(CGFacebookHelper.FRIENDS_PERMISSION);
        // Asked while logged out, the permission request fails with 3002.
        assertEquals("error 3002", call(answer -> fb.askPermission(friends, answer)));
        signIn("2301", "Cy");
        assertFalse(fb.hasPermission(CGFacebookHelper.FRIENDS_PERMISSION));
        // Asking for the friends permission grants it; the checks after it show the publish
        // permission is granted too, while the user-link one is not.
        assertEquals("ok", call(answer -> fb.askPermission(friends, answer)));
        assertTrue(fb.hasPermission(CGFacebookHelper.FRIENDS_PERMISSION));
        assertTrue(fb.hasPermission(CGFacebookHelper.PUBLISH_PERMISSION));
        assertFalse(fb.hasPermission(CGFacebookHelper.USERLINK_PERMISSION));
    }

    @Test
    public void sharesArePostedToTheGraph() throws Exception {
        TestSupport.launch();
        signIn("2401", "Di");
        // Creates a real temporary file, so the image share, and the video share given this same
        // png path, both find the file.
        String image = File.createTempFile("shot", ".png").getPath();
        String link = call(answer -> fb.shareLink("https://game.test/x", answer));
        assertEquals("https://game.test/x", stored(link).get("link"));
        List<String> ids = List.of(
                call(answer -> fb.shareMultipleLink(2, "Look", "https://game.test/y", "desc", "https://game.test/y.png", answer)),
                call(answer -> fb.shareMultipleLinkUri(Uri.parse("https://game.test/z"), "Look", "feed", "intro", answer)),
                call(answer -> fb.shareOpenGraphStory("m", "t", "d", "game", "level 3", "level", "beat", answer)),
                call(answer -> fb.shareImage(image, answer)),
                call(answer -> fb.shareVideo(image, answer)));
        // Every other share answers with a numeric id of its own, distinct from the link post's
        // id.
        assertTrue(ids.toString(), ids.stream().allMatch(id -> id.matches("\\d+") && !id.equals(link)));
        // An empty link or a missing file fails with 3103, and a share made once logged out fails
        // with 3104.
        assertEquals("error 3103", call(answer -> fb.shareLink("", answer)));
        assertEquals("error 3103", call(answer -> fb.shareImage("/missing.png", answer)));
        fb.logout();
        assertEquals("error 3104", call(answer -> fb.shareLink("https://game.test/x", answer)));
    }

    @Test
    public void gameRequestsArePostedToTheGraph() throws Exception {
        TestSupport.launch();
        signIn("2501", "Ed");
        assertEquals("Join me", stored(call(answer -> fb.sendGameRequest("Join me", answer))).get("message"));
        assertEquals("2502", stored(call(answer -> fb.sendGameRequest("Join", "2502", answer))).get("to"));
        // A null message fails with 3103 even when a recipient is given.
        assertEquals("error 3103", call(answer -> fb.sendGameRequest(null, "2502", answer)));
    }

    @Test
    public void gamingUploadsAndPicker() throws Exception {
        ShadowActivity activity = shadowOf(TestSupport.launch().get());
        signIn("2601", "Flo");
        Uri photo = Uri.fromFile(File.createTempFile("photo", ".png"));
        assertEquals("hi", stored(call(answer -> fb.gamingShareUploadPhoto("hi", photo, answer))).get("caption"));
        assertTrue(call(answer -> fb.gamingShareUploadVideo("clip", photo, answer)).matches("\\d+"));
        // A video file that does not exist fails with 3103.
        assertEquals("error 3103", call(answer -> fb.gamingShareUploadVideo("clip", Uri.parse("file:///missing.mp4"), answer)));

        Answer picked = new Answer();
        // The picker starts a GET_CONTENT activity for result; an OK result answers with the
        // picked Uri, and a cancelled one answers with error 3105.
        fb.launchPicker(picked);
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo.toString(), picked.value);
        Answer cancelled = new Answer();
        fb.launchPicker(cancelled);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("error 3105", cancelled.value);
    }
}

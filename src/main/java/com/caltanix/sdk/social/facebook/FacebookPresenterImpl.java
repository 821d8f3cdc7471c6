/*
 * Carries out each Facebook call for the SDK and turns every outcome into a listener call or a
 * CGError. Graph work goes through graph, which sends with the access token current at that
 * moment, so friends, shares, requests and uploads need an earlier sign-in; post and getFriends
 * wrap graph for writes and friend lists. initialize must succeed before events count, because
 * logEvent and logPurchase drop their events while no logger exists. The picker and the friend
 * finder store their callback in a field and start an activity; onActivityResult later matches the
 * request code and calls the stored callback.
 */
package com.caltanix.sdk.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGFacebookErrorCode;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.caltanix.sdk.utils.HttpUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does the Facebook work on the Facebook SDK: sign-in and permissions through LoginManager; the
 * user, friends, shares, requests and uploads as Graph requests; events through AppEventsLogger;
 * the friend finder and the image picker as activities whose results CGSdk hands back.
 */
public class FacebookPresenterImpl implements FacebookPresenter {
    /**
     * Two different request codes let onActivityResult tell the picker's result from the friend
     * finder's.
     */
    private static final int REQUEST_PICKER = 0xFB01;
    private static final int REQUEST_FRIEND_FINDER = 0xFB02;

    private String appId;
    /**
     * optString gives "" for a missing key, so this is empty rather than null when the config has
     * no server_url.
     */
    private String serverUrl;
    /**
     * Non-null only after a successful initialize; isInitialized and the event methods test it.
     */
    private AppEventsLogger logger;
    /**
     * Null until onUserLogin is called.
     */
    private String userId;
    /**
     * getPayload calls this without a null check, so setDelegate must come first.
     */
    private CGFacebookHelper.Delegate delegate;
    /**
     * Only the latest launch's callback is kept; launching again before a result arrives replaces
     * the earlier one.
     */
    private CGFacebookHelper.LaunchPickerCallback pickerCallback;
    private FriendsFinderCallback friendsFinderCallback;

    /**
     * Takes the config's app_id (required) and server_url (the game's social server).
     */
    @Override
    public boolean initialize(JSONObject config) {
        appId = config.optString("app_id");
        serverUrl = config.optString("server_url");
        // A missing app_id also reads as "" here, so this check catches both cases; serverUrl is
        // stored even when initialize fails.
        if (appId.isEmpty()) {
            return false;
        }
        logger = AppEventsLogger.newLogger(appId);
        return true;
    }

    @Override
    public boolean isInitialized() {
        return logger != null;
    }

    @Override
    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Signs in with the public profile, then answers the user's data.
     */
    @Override
    public void login(CGCallback callback) {
        // Asks for CGFacebookHelper.PUBLISH_PERMISSION; if logIn returns false the callback gets
        // FacebookNotLoggedIn and no user data is requested.
        if (!LoginManager.getInstance().logIn(Collections.singleton(CGFacebookHelper.PUBLISH_PERMISSION))) {
            callback.onError(CGError.FacebookNotLoggedIn);
            return;
        }
        // Success answers the SocialUser as JSON with id and name keys.
        getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser user) {
                callback.onSuccess(user.toJson());
            }

            @Override
            public void onError(CGError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * The game's user id, sent with getFpUsersFromFbFriends so the server learns whose Facebook id
     * it is.
     */
    @Override
    public void onUserLogin(String userId) {
        this.userId = userId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result counts as success only with RESULT_OK; the picker also needs data that carries
        // a Uri, so a RESULT_OK without data still ends as CANCELLED.
        boolean ok = resultCode == Activity.RESULT_OK;
        if (requestCode == REQUEST_PICKER) {
            Uri uri = ok && data != null ? data.getData() : null;
            if (uri != null) {
                pickerCallback.success(uri);
            } else {
                pickerCallback.failed(error(CGFacebookErrorCode.CANCELLED));
            }
        } else if (requestCode == REQUEST_FRIEND_FINDER) {
            if (ok) {
                friendsFinderCallback.onSuccess();
            } else {
                friendsFinderCallback.onError(error(CGFacebookErrorCode.CANCELLED));
            }
        }
    }

    @Override
    public void logEvent(String eventName) {
        // Events logged before a successful initialize are dropped.
        if (isInitialized()) {
            logger.logEvent(eventName);
        }
    }

    @Override
    public void logEvent(String eventName, HashMap<String, String> params) {
        if (isInitialized()) {
            logger.logEvent(eventName, toBundle(params));
        }
    }

    @Override
    public void logPurchase(String amount, String currencyName, HashMap<String, String> params) {
        if (isInitialized()) {
            // amount must parse as a decimal string, e.g. "4.99", and currencyName must be an ISO
            // 4217 code such as "USD", or these constructors throw.
            logger.logPurchase(new BigDecimal(amount), Currency.getInstance(currencyName), toBundle(params));
        }
    }

    @Override
    public void setDelegate(CGFacebookHelper.Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The payload is the "payload" extra of the intent that opened the game.
     */
    @Override
    public void getPayload() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // No current activity, or no "payload" extra, both end as NO_PAYLOAD.
        String payload = activity == null ? null : activity.getIntent().getStringExtra("payload");
        if (payload == null) {
            delegate.onGetPayloadFailed(error(CGFacebookErrorCode.NO_PAYLOAD));
        } else {
            delegate.onGetPayloadSuccess(payload);
        }
    }

    @Override
    public void getUserData(OnFacebookGetUserDataListener listener) {
        graph(HttpMethod.GET, "/me", null, response -> {
            // A response without a JSON body becomes FacebookGetUserDataFailed; a body lacking id
            // or name gives "" for that field.
            JSONObject user = response.getJSONObject();
            if (user == null) {
                listener.onError(CGError.FacebookGetUserDataFailed);
            } else {
                listener.onSuccess(new SocialUser(user.optString("id"), user.optString("name")));
            }
        });
    }

    @Override
    public void getGameFriends(OnFacebookGetGameFriendsListener listener) {
        getFriends(listener::onSuccess, listener::onError);
    }

    /**
     * Sends the friends' Facebook ids, with the user's own Facebook id and game user id, to the
     * game's server, which answers the game user ids of the friends it knows.
     */
    @Override
    public void getFpUsersFromFbFriends(CGFacebookHelper.onFbFriendsGetFpids listener) {
        // Runs in two asynchronous steps, the graph friend list and then the HTTP post; a failed
        // friend list goes straight to onFail with FacebookGetFriendsDataFailed.
        getFriends(friends -> {
            // One callback takes both the server's answer and local JSON errors, so each such
            // failure reaches onFail as REQUEST_FAILED with the exception's message.
            HttpUtils.Callback answer = new HttpUtils.Callback() {
                @Override
                public void onResponse(String body) {
                    try {
                        // The server must answer a JSON object with an fpids array; a non-JSON
                        // body or a missing key throws and is passed on to onFailure.
                        listener.onSuccess(new JSONObject(body).getJSONArray("fpids"));
                    } catch (JSONException e) {
                        onFailure(e);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    listener.onFail(new CGError(CGFacebookErrorCode.REQUEST_FAILED.getCode(), e.getMessage()));
                }
            };
            try {
                JSONArray ids = new JSONArray();
                // Each friend entry must carry an id string; e.g. friends [{"id":"1"},{"id":"2"}]
                // give fb_ids ["1","2"].
                for (int i = 0; i < friends.length(); i++) {
                    ids.put(friends.getJSONObject(i).getString("id"));
                }
                // org.json's put drops the key when the value is null, so user_id is missing from
                // the body if onUserLogin never ran.
                JSONObject body = new JSONObject().put("fb_id", AccessToken.getCurrentAccessToken().getUserId())
                        .put("user_id", userId).put("fb_ids", ids);
                HttpUtils.requestAsync(serverUrl, body.toString(), answer);
            } catch (JSONException e) {
                answer.onFailure(e);
            }
        }, listener::onFail);
    }

    /**
     * Asks for the permissions through the sign-in; they are granted while an account is signed in.
     */
    @Override
    public void askPermission(Collection<String> permissions, OnFacebookAskPermissionListener listener) {
        // The listener hears only whether the logIn request was accepted, not which permissions
        // were granted; hasPermission reads those from the token afterwards.
        if (LoginManager.getInstance().logIn(permissions)) {
            listener.onSuccess();
        } else {
            listener.onError(CGError.FacebookNotLoggedIn);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // False when no account is signed in, since there is then no token.
        return token != null && token.getPermissions().contains(permission);
    }

    @Override
    public void shareLink(String link, OnFacebookShareListener listener) {
        // post takes alternating key and value strings after its two consumers; the first value is
        // the one it checks for content.
        post("/me/feed", listener::onSuccess, listener::onError, "link", link);
    }

    @Override
    public void shareMultipleLink(int laynum, String message, String link, String desc, String imageLink, OnFacebookShareListener listener) {
        post("/me/feed", listener::onSuccess, listener::onError, "link", link, "message", message,
                "description", desc, "picture", imageLink, "layout", String.valueOf(laynum));
    }

    @Override
    public void shareMultipleLinkUri(Uri uri, String message, String destination, String introduce, OnFacebookShareListener listener) {
        // A null uri makes the link null, so post answers CONTENT_MISSING before any request is
        // made.
        post("/me/feed", listener::onSuccess, listener::onError, "link", uri == null ? null : uri.toString(),
                "message", message, "destination", destination, "description", introduce);
    }

    @Override
    public void shareOpenGraphStory(String message, String title, String description, String type, String content, String contentKey, String actionName, OnFacebookShareListener listener) {
        // The path is built from actionName, e.g. "share" gives /me/share; the content goes under
        // contentKey and is the value post checks first.
        post("/me/" + actionName, listener::onSuccess, listener::onError, contentKey, content, "message", message,
                "title", title, "description", description, "type", type);
    }

    @Override
    public void shareImage(String filename, OnFacebookShareListener listener) {
        // The path is turned into a file Uri; an unreadable file makes the source null, which post
        // answers with CONTENT_MISSING.
        post("/me/photos", listener::onSuccess, listener::onError, "source", readable(Uri.fromFile(new File(filename))));
    }

    @Override
    public void shareVideo(String filename, OnFacebookShareListener listener) {
        post("/me/videos", listener::onSuccess, listener::onError, "source", readable(Uri.fromFile(new File(filename))));
    }

    @Override
    public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
        post("/me/apprequests", listener::onSuccess, listener::onError, "message", message);
    }

    @Override
    public void sendGameRequest(String message, String to, OnFacebookSendGameRequestListener listener) {
        // to is added only as a further pair, so the message alone decides whether content is
        // present.
        post("/me/apprequests", listener::onSuccess, listener::onError, "message", message, "to", to);
    }

    /**
     * Opens the app's friend finder; its result comes back through onActivityResult.
     */
    @Override
    public void openFriendFinderDeepLink(FriendsFinderCallback callback) {
        // Stored before the activity starts so onActivityResult can find it; with no current
        // activity, callback's onError fires at once instead.
        friendsFinderCallback = callback;
        startForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.gg/me/friendfinder/" + appId)),
                REQUEST_FRIEND_FINDER, callback::onError);
    }

    @Override
    public void gamingUploadPhoto(String msg, Uri filename, OnFacebookGamingImageShareListener listener) {
        // The Uri is passed as it is, so a content Uri from launchPicker can be used here.
        post("/me/photos", listener::onSuccess, listener::onError, "source", readable(filename), "caption", msg);
    }

    @Override
    public void gamingUploadVideo(String msg, Uri filename, OnFacebookGamingVideoShareListener listener) {
        post("/me/videos", listener::onSuccess, listener::onError, "source", readable(filename), "description", msg);
    }

    /**
     * Lets the user pick an image; its Uri comes back through onActivityResult.
     */
    @Override
    public void launchPicker(CGFacebookHelper.LaunchPickerCallback callback) {
        pickerCallback = callback;
        startForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICKER, callback::failed);
    }

    private static CGError error(CGFacebookErrorCode code) {
        return new CGError(code.getCode(), code.getMessage());
    }

    private static void graph(HttpMethod method, String path, Bundle params, GraphRequest.Callback callback) {
        // The token is read when the request is built, and the callback runs once the response
        // arrives.
        new GraphRequest(AccessToken.getCurrentAccessToken(), path, params, method, callback).executeAsync();
    }

    /**
     * GETs the user's friends and answers their "data" array, or FacebookGetFriendsDataFailed.
     */
    private static void getFriends(Consumer<JSONArray> ok, Consumer<CGError> fail) {
        graph(HttpMethod.GET, "/me/friends", null, response -> {
            // A response without a JSON body, or a body without a data array, counts as failure.
            JSONArray friends = response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data");
            if (friends == null) {
                fail.accept(CGError.FacebookGetFriendsDataFailed);
            } else {
                ok.accept(friends);
            }
        });
    }

    /**
     * POSTs the key-value pairs to the graph path and answers the new object's id. The first value
     * is the content (a link, a readable file or a message); without it the answer is
     * CONTENT_MISSING.
     */
    private static void post(String path, Consumer<String> ok, Consumer<CGError> fail, String... pairs) {
        // pairs must alternate key and value with an even count; only the first value is checked,
        // so later values may be null and are stored as null in the Bundle.
        if (TextUtils.isEmpty(pairs[1])) {
            fail.accept(error(CGFacebookErrorCode.CONTENT_MISSING));
            return;
        }
        Bundle params = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            params.putString(pairs[i], pairs[i + 1]);
        }
        graph(HttpMethod.POST, path, params, response -> {
            JSONObject created = response.getJSONObject();
            // A response without a JSON body counts as failure and carries the graph's error as
            // the message.
            if (created == null) {
                fail.accept(new CGError(CGFacebookErrorCode.REQUEST_FAILED.getCode(), response.getError()));
            } else {
                // A body without an id answers "".
                ok.accept(created.optString("id"));
            }
        });
    }

    /**
     * The file's Uri as a string when the file can be read, else null.
     */
    private static String readable(Uri file) {
        // The stream is opened only to test that the file can be read and is closed at once by
        // try-with-resources; any exception, such as a missing file or no active context, gives
        // null.
        try (InputStream in = ContextConstantUtils.getActiveContext().getContentResolver().openInputStream(file)) {
            return file.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static void startForResult(Intent intent, int requestCode, Consumer<CGError> fail) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        // With no current activity the caller's failure consumer gets NO_ACTIVE_CONTEXT and no
        // result ever reaches onActivityResult.
        if (activity == null) {
            fail.accept(error(CGFacebookErrorCode.NO_ACTIVE_CONTEXT));
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private static Bundle toBundle(HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        // Each key and value is copied as a string; an empty map gives an empty Bundle.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}

package com.caltanix.sdk.social.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.social.BaseSocialHelper;
import com.caltanix.sdk.social.SocialUser;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton facade for the Facebook platform. Apart from logging and the invitable-friends
 * request, every call is forwarded to mPresenter.
 */
public class CGFacebookHelper extends BaseSocialHelper {

    public final static String PUBLISH_PERMISSION = "public_profile";
    public final static String USERLINK_PERMISSION = "user_link";
    public final static String FRIENDS_PERMISSION = "user_friends";

    @Override
    public String getPlatformName() {
        return "fb";
    }

    @Override
    public void initialize(JSONObject jsonObject) throws Exception {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "facebook")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        // The module and version line is logged before this guard, so it appears on every call.
        // Once the helper is initialized, later configs are ignored.
        if (isHelperInitialized()) {
            return;
        }
        helperConfig = jsonObject;
        // The flag takes the presenter's result, so a failed initialize leaves it false and a
        // later call tries again with the new config.
        helperInitialized = mPresenter.initialize(helperConfig);
    }

    @Override
    public boolean isHelperInitialized() {
        // Both the presenter's state and this helper's flag must be true. Either one alone is not
        // enough.
        return mPresenter.isInitialized() && helperInitialized;
    }

    @Override
    public boolean isUserLoggedIn() {
        return mPresenter.isLoggedIn();
    }

    @Override
    public void login(CGCallback callback) {
        // When the helper is not initialized, the callback gets FacebookSDKNotInited and the
        // presenter is never asked to log in.
        if (!isHelperInitialized()) {
            callback.onError(CGError.FacebookSDKNotInited);
        } else {
            mPresenter.login(callback);
        }
    }

    @Override
    public void logout() {
        mPresenter.logout();
    }

    @Override
    public void onUserLogin(String userId) {
        mPresenter.onUserLogin(userId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPresenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void userUpdate(CGCallback callback) {
        // Every failure is reported as FacebookGetUserDataFailed, including FacebookNotLoggedIn
        // from getUserData, so the specific cause does not reach the callback.
        getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser user) {
                JSONObject jsonObj = user.toJson();
                callback.onSuccess(jsonObj);
            }

            @Override
            public void onError(CGError error) {
                callback.onError(CGError.FacebookGetUserDataFailed);
            }
        });
    }

    /**
     * Forwards the event to Facebook when the channel mask is -1 (all channels)
     * or has the Facebook bit (1) set.
     */
    @Override
    public void onTraceData(String eventName, JSONObject params, int whichDataChannel) {
        LogUtil.terminal(
                new CGNormalReportLog.Builder(LOG_TAG, "facebook").logLevel(CGLog.LogLevel.d).logs(
                        String.format("[century game] Facebook onTraceData whichDataChannel:%d, whichDataChannel & CGDataChannelType.FACEBOOK:%d", whichDataChannel, (whichDataChannel & 1))
                ).build());
        // Examples: a mask of 3 forwards the event (3 & 1 = 1), and a mask of 2 does not (2 & 1 =
        // 0).
        if (whichDataChannel == -1 || (whichDataChannel & 1) != 0) {
            // The event is dropped, not queued. Only an error line is logged.
            if (!isHelperInitialized()) {
                LogUtil.terminal(
                        new CGNormalReportLog.Builder(LOG_TAG, "facebook").logLevel(CGLog.LogLevel.e).logs(
                                String.format("[century game] Facebook SDK not inited  whichDataChannel:%d, whichDataChannel & CGDataChannelType.FACEBOOK:%d", whichDataChannel, (whichDataChannel & 1))
                        ).build());
                return;
            }
    
            if (params != null) {
                // Values are flattened with getString, so numbers and booleans arrive as their
                // string form. A key that throws is skipped and the remaining keys are still sent.
                Iterator<String> ir = params.keys();
                HashMap<String, String> paramsMap = new HashMap<>();
                while (ir.hasNext()) {
                    try {
                        String key = ir.next();
                        paramsMap.put(key, params.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
    
                mPresenter.logEvent(eventName, paramsMap);
            } else {
                // Null params select the name-only overload, not an empty map.
                mPresenter.logEvent(eventName);
            }
        }
    }

    public void logEvent(String eventName) {
        mPresenter.logEvent(eventName);
    }

    public void logEvent(String eventName, HashMap<String, String> params) {
        mPresenter.logEvent(eventName, params);
    }

    public void logPurchase(String amount, String currencyName, HashMap<String, String> params) {
        mPresenter.logPurchase(amount, currencyName, params);
    }

    /**
     * Callbacks for the payload requested through getPayload. The delegate is registered with
     * setDelegate.
     */
    public interface Delegate {
        void onGetPayloadSuccess(String payload);

        void onGetPayloadFailed(CGError error);
    }

    /**
     * Set delegate
     *
     * @param delegate delegate callbacks
     */
    public void setDelegate(Delegate delegate) {
        mPresenter.setDelegate(delegate);
    }


    /**
     * Get payload of facebook
     */
    public void getPayload() {
        mPresenter.getPayload();
    }


    /**
     * Get user public data
     * @param listener The result of listener
     */
    public void getUserData(OnFacebookGetUserDataListener listener) {
        // Fails fast without reaching the presenter, so the listener gets exactly one onError.
        if (!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }

        mPresenter.getUserData(listener);
    }

    /**
     * Get friends using the app.
     * @param listener The result of listener
     */
    public void getGameFriends(OnFacebookGetGameFriendsListener listener) {
        // Unlike getUserData, this method makes no login check.
        mPresenter.getGameFriends(listener);
    }

    /**
     * Get users who could be invited by the user to use the app
     *
     * @param listener The result of listener
     */
    @Deprecated
    public void getGameInvitableFriends(OnFacebookGetGameFriendsListener listener) {
        if (!isUserLoggedIn()) {
            listener.onError(CGError.FacebookNotLoggedIn);
            return;
        }
        Bundle params = new Bundle();
        // Asks Graph for up to 1000 entries. Only the first page's "data" array is handed back,
        // and paging links are not followed.
        params.putString("limit", "1000");
        // The access token is read once, when the request is built. The request runs
        // asynchronously, so the listener fires later, not inside this call.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/invitable_friends",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    // The early return on success means onError fires only on failure. A null
                    // response, a null body, or a missing "data" array all end in
                    // FacebookGetFriendsDataFailed.
                    public void onCompleted(GraphResponse response) {
                        if (null != response) {
                            try {
                                JSONObject rawObj = response.getJSONObject();
                                JSONArray rawArr = rawObj.getJSONArray("data");
                                listener.onSuccess(rawArr);
                                return;
                            } catch (Exception e) {
                            }
                        }
                        listener.onError(CGError.FacebookGetFriendsDataFailed);
                    }
                }
        ).executeAsync();
    }

    /**
     * Get the users of the Facebook friends
     *
     * @param onFbFriendsGetFpids The result of listener
     */
    public void getFpUsersFromFbFriends(onFbFriendsGetFpids onFbFriendsGetFpids) {
        mPresenter.getFpUsersFromFbFriends(onFbFriendsGetFpids);
    }

    /**
     * Requests permissions from users
     *
     * @param permissions The permissions
     * @param listener    The result of listener
     */
    public void askPermission(Collection<String> permissions, OnFacebookAskPermissionListener listener) {
        mPresenter.askPermission(permissions, listener);
    }

    public boolean hasPermission(String permission) {
        return mPresenter.hasPermission(permission);
    }


    /**
     * Share link story
     *
     * @param link     The link of the story
     * @param listener The result of listener
     */
    public void shareLink(String link, OnFacebookShareListener listener) {
        mPresenter.shareLink(link, listener);
    }

    /**
     * Share link story
     *
     * @param message   The desc message of the story
     * @param link      The link of the story
     * @param desc      The desc of the story
     * @param imageLink The imageLink of the story
     * @param listener  The result of listener
     */
    public void shareMultipleLink(int laynum, String message, String link, String desc, String imageLink, OnFacebookShareListener listener) {
        mPresenter.shareMultipleLink(laynum, message, link, desc, imageLink, listener);
    }

    /**
     * Share multiple link story
     *
     * @param uri         The content uri
     * @param message     The desc message of the story
     * @param destination The destination of the story
     * @param introduce   The introduce of the story
     * @param listener    The result of listener
     */
    public void shareMultipleLinkUri(Uri uri, String message, String destination, String introduce, OnFacebookShareListener listener) {
        mPresenter.shareMultipleLinkUri(uri, message, destination, introduce, listener);
    }

    /**
     * Open Graph story
     *
     * @param message     The short description of the open graph story
     * @param title       The title of the open graph story
     * @param description The long description of the open graph story
     * @param type        The type of the open graph story
     * @param content     The content of the open graph story
     * @param contentKey  The contentKey of the open graph story
     * @param actionName  The actionName of the open graph story
     * @param listener    The result of listener
     */
    @Deprecated
    public void shareOpenGraphStory(String message, String title, String description, String type, String content, String contentKey, String actionName, OnFacebookShareListener listener) {
        mPresenter.shareOpenGraphStory(message, title, description, type, content, contentKey, actionName, listener);
    }

    /**
     * Share photo story
     *
     * @param filename The path of the photo
     * @param listener The result of listener
     */
    public void shareImage(String filename, OnFacebookShareListener listener) {
        mPresenter.shareImage(filename, listener);
    }

    /**
     * Share video story
     *
     * @param filename The path of the video
     * @param listener The result of listener
     */
    public void shareVideo(String filename, OnFacebookShareListener listener) {
        mPresenter.shareVideo(filename, listener);
    }


    /**
     * Send request to Facebook friends
     *
     * @param message  The message of the request
     * @param listener The result of listener
     */
    public void sendGameRequest(String message, OnFacebookSendGameRequestListener listener) {
        mPresenter.sendGameRequest(message, listener);
    }

    /**
     * Send request to a Facebook friend with destination Id
     *
     * @param message  The message of the request
     * @param to       The To ID
     * @param listener The result of listener
     */
    public void sendGameRequest(String message, String to, OnFacebookSendGameRequestListener listener) {
        mPresenter.sendGameRequest(message, to, listener);
    }

    /**
     * Friend Finder deep link to open
     *
     * @param callback The result of listener
     */
    public void openFriendFinderDeepLink(FriendsFinderCallback callback) {
        mPresenter.openFriendFinderDeepLink(callback);
    }

    /**
     * Upload photo to Facebook gaming
     *
     * @param msg      The upload msg
     * @param filename The photo file uri
     * @param listener The result of listener
     */
    public void gamingShareUploadPhoto(String msg, Uri filename, OnFacebookGamingImageShareListener listener) {
        mPresenter.gamingUploadPhoto(msg, filename, listener);
    }

    /**
     * Upload video to Facebook
     *
     * @param msg      The upload msg
     * @param filename The video file uri
     * @param listener The result of listener
     */
    public void gamingShareUploadVideo(String msg, Uri filename, OnFacebookGamingVideoShareListener listener) {
        mPresenter.gamingUploadVideo(msg, filename, listener);
    }

    /**
     * Launch picker
     *
     * @param launchPickerCallback The result of listener
     */
    public void launchPicker(LaunchPickerCallback launchPickerCallback) {
        mPresenter.launchPicker(launchPickerCallback);
    }

    /**
     * Result of launchPicker: a content Uri on success, a CGError otherwise.
     */
    public interface LaunchPickerCallback {
        void success(Uri uri);

        void failed(CGError error);
    }

    /**
     * Result of getFpUsersFromFbFriends: a JSON array of ids on success.
     */
    public interface onFbFriendsGetFpids {
        void onSuccess(JSONArray fpids);
        void onFail(CGError error);
    }

    /**
     * The presenter is created through AopInvocationHandler.newInstance, so every call here goes
     * through that handler, not straight to FacebookPresenterImpl.
     */
    private FacebookPresenter mPresenter = AopInvocationHandler.newInstance(new FacebookPresenterImpl());

    private final static String LOG_TAG = "CGFacebookHelper";
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.3.4.0", 0);
    /**
     * Built when the class loads. The private constructor keeps this the only instance.
     */
    private static final CGFacebookHelper instance = new CGFacebookHelper();

    private CGFacebookHelper() {
    }

    public static CGFacebookHelper getInstance() {
        return instance;
    }
}

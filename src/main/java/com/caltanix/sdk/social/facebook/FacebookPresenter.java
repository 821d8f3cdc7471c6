/*
 * Declares the Facebook calls that FacebookPresenterImpl carries out. Only initialize,
 * isInitialized, isLoggedIn and hasPermission answer through a return value; the rest answer later
 * through the listener, callback or delegate they are given. getPayload answers through the
 * delegate, so setDelegate must be called first. The friend finder and the picker answer only
 * after the activity result is passed to onActivityResult.
 */
package com.caltanix.sdk.social.facebook;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.social.facebook.listeners.FriendsFinderCallback;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingImageShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGamingVideoShareListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.caltanix.sdk.social.facebook.listeners.OnFacebookShareListener;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The Facebook work that CGFacebookHelper hands on: sign-in, events, payload, friends,
 * permissions, sharing, game requests, gaming uploads and the image picker.
 */
public interface FacebookPresenter {
    /**
     * Returns false when the config lacks what the implementation needs; in FacebookPresenterImpl
     * that is an empty or missing app_id.
     */
    boolean initialize(JSONObject config);

    boolean isInitialized();

    boolean isLoggedIn();

    void login(CGCallback callback);

    void logout();

    void onUserLogin(String userId);

    /**
     * Every activity result must be passed here, or the picker and friend finder callbacks never
     * fire; the implementation ignores request codes it did not start.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void logEvent(String eventName);

    void logEvent(String eventName, HashMap<String, String> params);

    void logPurchase(String amount, String currencyName, HashMap<String, String> params);

    /**
     * The delegate receives getPayload's outcome and must be set before getPayload is called.
     */
    void setDelegate(CGFacebookHelper.Delegate delegate);

    void getPayload();

    void getUserData(OnFacebookGetUserDataListener listener);

    void getGameFriends(OnFacebookGetGameFriendsListener listener);

    /**
     * Answers the game user ids of the user's Facebook friends; onUserLogin should come first so
     * the server also gets the game user id.
     */
    void getFpUsersFromFbFriends(CGFacebookHelper.onFbFriendsGetFpids listener);

    void askPermission(Collection<String> permissions, OnFacebookAskPermissionListener listener);

    boolean hasPermission(String permission);

    void shareLink(String link, OnFacebookShareListener listener);

    /**
     * laynum is sent as the layout value in decimal, e.g. 2 becomes "2".
     */
    void shareMultipleLink(int laynum, String message, String link, String desc, String imageLink, OnFacebookShareListener listener);

    void shareMultipleLinkUri(Uri uri, String message, String destination, String introduce, OnFacebookShareListener listener);

    void shareOpenGraphStory(String message, String title, String description, String type, String content, String contentKey, String actionName, OnFacebookShareListener listener);

    void shareImage(String filename, OnFacebookShareListener listener);

    void shareVideo(String filename, OnFacebookShareListener listener);

    void sendGameRequest(String message, OnFacebookSendGameRequestListener listener);

    void sendGameRequest(String message, String to, OnFacebookSendGameRequestListener listener);

    void openFriendFinderDeepLink(FriendsFinderCallback callback);

    void gamingUploadPhoto(String msg, Uri filename, OnFacebookGamingImageShareListener listener);

    void gamingUploadVideo(String msg, Uri filename, OnFacebookGamingVideoShareListener listener);

    void launchPicker(CGFacebookHelper.LaunchPickerCallback callback);
}

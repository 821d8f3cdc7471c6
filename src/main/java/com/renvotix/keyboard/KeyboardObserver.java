/*
 * Reports the on-screen keyboard height to the Unity object KeyboardBridge and can relabel the
 * soft-input button. Start attaches a global-layout listener to the decor view on the UI thread;
 * each layout pass measures the IME inset on Android 11+ or the gap between root and visible frame
 * on older versions, and NotifyKeyboardHeightChanged sends only changed values. Stop removes the
 * listener and reset clears the shared static state so Start can run again. SetCustomKeyboardType
 * records a pending button mode that ChangeKeyboardButton applies via reflection, retried after
 * 100 and 300 ms and dropped after 500 ms.
 */
package com.renvotix.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class KeyboardObserver {

    private static final String GAME_OBJECT = "KeyboardBridge";
    private static final String METHOD_NAME = "OnKeyboardHeightChanged";

    private static View sRootView;
    private static ViewTreeObserver.OnGlobalLayoutListener sLayoutListener;

    /**
     * -1 never equals a measured height, so the first reading after start or reset is always sent,
     * even 0.
     */
    private static int sLastKeyboardHeight = -1;
    /**
     * Last positive decor height seen on Android 10 and below; 0 until the first layout pass.
     */
    private static int sRootHeight = 0;

    /**
     * Set before the UI-thread work is posted, so a second Start in between returns early; the
     * posted work checks it again in case Stop ran first.
     */
    private static boolean sStarted = false;

    private static String sCustomInputButtonText;

    /**
     * 0 means no pending change, 1 uses sCustomInputButtonText, and any other non-zero value uses
     * the system OK label.
     */
    private static int sCustomKeyboardType;

    /**
     * Start keyboard listening
     */
    public static void Start()
    {
        if (sStarted)
        {
            return;
        }

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
        {
            return;
        }

        sStarted = true;

        activity.runOnUiThread(() -> {

            if (!sStarted)
            {
                return;
            }

            sRootView = activity.getWindow().getDecorView();
            if (sRootView == null)
            {
                // Clearing the flag lets a later Start try again.
                sStarted = false;
                return;
            }

            final Rect rect = new Rect();

            sLayoutListener = () -> {

                int keyboardHeight = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    // Android 11+
                    WindowInsets insets = sRootView.getRootWindowInsets();
                    if (insets != null)
                    {
                        keyboardHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    }
                }
                else
                {
                    // Android 10-
                    int currentRootHeight = sRootView.getHeight();

                    // A zero-height pass keeps the previous root height instead of overwriting it.
                    if (currentRootHeight > 0 && currentRootHeight != sRootHeight)
                    {
                        sRootHeight = currentRootHeight;
                    }

                    sRootView.getWindowVisibleDisplayFrame(rect);

                    int visibleHeight = rect.bottom - rect.top;
                    // Example: root 2400 px and visible 1500 px give diff 900; at density 2.75 the
                    // 100 dp threshold is 275 px, so 900 is reported, while a 100 px gap counts as
                    // 0.
                    int diff = sRootHeight - visibleHeight;

                    // Threshold filter (100dp)
                    int thresholdPx = dp2px(activity, 100);

                    if (diff >= thresholdPx)
                    {
                        keyboardHeight = diff;
                    }
                }

                NotifyKeyboardHeightChanged(keyboardHeight);
            };

            sRootView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(sLayoutListener);

            // Android 11+ trigger an initial insets pass
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // Requests a fresh insets dispatch so the listener gets an initial reading without
                // waiting for the keyboard to move.
                sRootView.requestApplyInsets();
            }
        });
    }

    /**
     * Stop listening
     */
    public static void Stop()
    {
        if (!sStarted)
        {
            return;
        }

        // Cleared at once so a Start right after this call is not ignored while removal is still
        // queued.
        sStarted = false;

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
        {
            // With no activity the listener cannot be removed on the UI thread, so only the static
            // references are dropped.
            reset();
            return;
        }

        activity.runOnUiThread(() -> {

            if (sRootView != null && sLayoutListener != null)
            {
                // Removing a listener from an observer that is no longer alive throws, hence the
                // check.
                if (sRootView.getViewTreeObserver().isAlive())
                {
                    sRootView.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(sLayoutListener);
                }
            }

            reset();
        });
    }

    /**
     * Reset internal state
     */
    private static void reset()
    {
        sRootView = null;
        sLayoutListener = null;
        sLastKeyboardHeight = -1;
        sRootHeight = 0;
    }

    public static void SetCustomInputButtonText(String text)
    {
        sCustomInputButtonText = text;
    }

    public static void SetCustomKeyboardType(int keyboardType)
    {
        // Stored before the activity check, so the mode stays pending even when no activity
        // exists.
        sCustomKeyboardType = keyboardType;

        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            View decorView = activity.getWindow() != null
                    ? activity.getWindow().getDecorView()
                    : null;

            // Tried immediately and again after delays, in case the button does not exist yet.
            ChangeKeyboardButton(activity);

            if (decorView != null) {
                decorView.postDelayed(() -> ChangeKeyboardButton(activity), 100);

                decorView.postDelayed(() -> ChangeKeyboardButton(activity), 300);

                // After 500 ms an unapplied mode is discarded, so later calls to
                // ChangeKeyboardButton do nothing.
                decorView.postDelayed(() -> sCustomKeyboardType = 0, 500);
            }
        });
    }

    private static void NotifyKeyboardHeightChanged(int height)
    {
        // Layout passes fire often; repeated heights are not resent to Unity.
        if (height == sLastKeyboardHeight)
        {
            return;
        }

        sLastKeyboardHeight = height;

        // The height goes to Unity as a decimal string in pixels.
        UnityPlayer.UnitySendMessage(
                GAME_OBJECT,
                METHOD_NAME,
                String.valueOf(height)
        );
    }

    private static void ChangeKeyboardButton(Activity activity)
    {
        if (sCustomKeyboardType == 0 || activity == null)
        {
            return;
        }

        try
        {
            // Walks a chain of fields by name; a null link makes every later lookup return null
            // and the instanceof check then stops.
            Object unityPlayer = getFieldValue(activity, "mUnityPlayer");
            Object sInput = getFieldValue(unityPlayer, "mSoftInput");
            Object sPopup = getFieldValue(sInput, "h");
            Object sDisplay = getFieldValue(sPopup, "c");
            Object sView = getFieldValue(sDisplay, "a");

            if (!(sView instanceof Button))
            {
                return;
            }

            Button sInputButton = (Button) sView;

            if (sCustomKeyboardType == 1 && sCustomInputButtonText != null)
            {
                sInputButton.setText(sCustomInputButtonText);
            }
            else
            {
                int resId = activity.getResources().getIdentifier("ok", "string", "android");
                // getIdentifier returns 0 when the framework string is absent, so the literal OK
                // is the fallback.
                sInputButton.setText(resId != 0 ? activity.getString(resId) : "OK");
            }

            // Applied once; the delayed retries then return early.
            sCustomKeyboardType = 0;
        }
        catch (Exception e)
        {
            // Reflection into Unity internals failed; leave the button unchanged
        }
    }

    private static Object getFieldValue(Object object, String fieldName) throws NoSuchFieldException, IllegalAccessException
    {
        if (object == null)
        {
            return null;
        }

        // findField also searches superclasses, because getDeclaredField sees only the class
        // itself; a missing name throws NoSuchFieldException, which ChangeKeyboardButton catches.
        Field field = findField(object.getClass(), fieldName);
        field.setAccessible(true);
        return field.get(object);
    }

    private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException
    {
        Class<?> cls = clazz;
        while (cls != null)
        {
            try
            {
                return cls.getDeclaredField(fieldName);
            }
            catch (NoSuchFieldException e)
            {
                cls = cls.getSuperclass();
            }
        }

        throw new NoSuchFieldException(fieldName);
    }

    private static int dp2px(Activity activity, int dp)
    {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds to nearest: 100 dp at density 1.5 gives 150.5, which the cast turns into 150.
        return (int) (dp * density + 0.5f);
    }
}

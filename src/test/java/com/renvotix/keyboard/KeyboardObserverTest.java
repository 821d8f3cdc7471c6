/*
 * Drives KeyboardObserver against a window whose root reports an IME inset of a chosen height,
 * through a Robolectric shadow of ViewRootImpl. Each dispatched global layout lets the observer
 * read that height, and the messages it sends end up in UnityPlayer.sentMessages, which the
 * assertions inspect. A second test checks that the custom keyboard type changes the label of the
 * input button, the first child of the Unity player view.
 */
package com.renvotix.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewRootImpl;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardObserverTest.ShadowImeViewRoot.class)
public class KeyboardObserverTest {

    /** The keyboard is a device part: its height comes from the root window insets. */
    @Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
    public static class ShadowImeViewRoot extends ShadowViewRootImpl {
        /**
         * Bottom IME inset, in pixels, that every getWindowInsets call reports. It is static so a
         * test can change it between layout passes.
         */
        static int imeHeight;

        @Implementation
        protected WindowInsets getWindowInsets(boolean forceConstruct) {
            return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeHeight)).build();
        }
    }

    /**
     * Sets the keyboard height and runs one global layout pass so the observer can react. It
     * returns the shared sentMessages list itself, not a copy, so earlier calls' messages are
     * included.
     */
    private static List<String> layoutWithKeyboard(View root, int height) {
        ShadowImeViewRoot.imeHeight = height;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        return UnityPlayer.sentMessages;
    }

    @Test
    public void keyboardHeightReachesUnityOncePerChangeUntilStopped() throws Exception {
        Activity activity = TestSupport.launch().get();
        View root = activity.getWindow().getDecorView();
        // Cleared so that only the messages sent after Start are counted.
        UnityPlayer.sentMessages.clear();

        KeyboardObserver.Start();
        // Two layouts at 0 yield one message and the change to 840 yields one more. Only changes
        // are sent, but the first reading is sent even when it is 0.
        layoutWithKeyboard(root, 0);
        layoutWithKeyboard(root, 0);
        layoutWithKeyboard(root, 840);
        assertEquals(List.of("KeyboardBridge.OnKeyboardHeightChanged(0)", "KeyboardBridge.OnKeyboardHeightChanged(840)"),
                UnityPlayer.sentMessages);

        KeyboardObserver.Stop();
        // After Stop, a layout with a new height adds nothing, so the list stays at the 2 messages
        // from before.
        assertEquals(2, layoutWithKeyboard(root, 0).size());
    }

    @Test
    public void customKeyboardTypeRelabelsUnitysInputButton() throws Exception {
        Activity activity = TestSupport.launch().get();
        // The Unity player is the first child of the content view, and the input button is its
        // first child.
        ViewGroup unityPlayer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Button inputButton = (Button) unityPlayer.getChildAt(0);

        KeyboardObserver.SetCustomInputButtonText("Send");
        KeyboardObserver.SetCustomKeyboardType(1);
        assertEquals("Send", inputButton.getText().toString());

        // With type 2 the button shows the platform's OK string instead of the custom text.
        KeyboardObserver.SetCustomKeyboardType(2);
        assertEquals(activity.getString(android.R.string.ok), inputButton.getText().toString());
    }
}

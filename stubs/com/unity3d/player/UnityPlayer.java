// Stand-in for the Unity engine's player view (Unity is not rebuilt here): it keeps the command
// line it was started with, records and logs each UnitySendMessage, and holds the soft-input
// chain mSoftInput -> h -> c -> a (the input field's button) the way the engine lays it out.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    public static final List<String> sentMessages = new ArrayList<>();

    public final String commandLine;
    private final SoftInput mSoftInput;

    public UnityPlayer(Activity activity, String commandLine) {
        super(activity);
        currentActivity = activity;
        this.commandLine = commandLine;
        Button inputButton = new Button(activity);
        mSoftInput = new SoftInput(inputButton);
        addView(inputButton);
        Log.i("Unity", "started with command line: " + commandLine);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        sentMessages.add(line);
        Log.i("Unity", line);
    }

    static final class SoftInput {
        final Popup h;

        SoftInput(Button button) {
            h = new Popup(new Display(button));
        }
    }

    static final class Popup {
        final Display c;

        Popup(Display display) {
            c = display;
        }
    }

    static final class Display {
        final Button a;

        Display(Button button) {
            a = button;
        }
    }
}

package com.caltanix.sdk.utils;

import android.util.Log;

import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's log output, through android.util.Log at each record's level and tag, and the spans
 * that tie a module's events together.
 */
public class LogUtil {
    /**
     * In android.util.Log's order, so that a type's priority is its ordinal plus Log.VERBOSE.
     */
    public enum LogType {
        v, d, i, w, e
    }

    private static final class Span {
        final String name;
        final String id;
        final String parentId;

        Span(String name, String id, String parentId) {
            this.name = name;
            this.id = id;
            this.parentId = parentId;
        }
    }

    /** Open spans per module, the newest first. */
    private static final Map<String, Deque<Span>> spans = new HashMap<>();

    public static void terminal(LogType type, Throwable throwable, String tag, String message) {
        String text = throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable);
        Log.println(Log.VERBOSE + type.ordinal(), tag, text);
    }

    public static void terminal(CGNormalReportLog log) {
        Log.println(Log.VERBOSE + log.getLogLevel().ordinal(), log.getTag(), log.getLogs());
    }

    /**
     * Writes the event, all its fields, as one JSON line.
     */
    public static void traceEvent(CGEventReportLog event) {
        Log.println(Log.VERBOSE + event.getLogLevel().ordinal(), event.getTag(), event.toJson());
    }

    /**
     * Opens a span with a new id under the module; its parent is the module's span open before it.
     */
    public static synchronized void beginSpan(String name, String module) {
        Deque<Span> moduleSpans = spans.computeIfAbsent(module, key -> new ArrayDeque<>());
        Span parent = moduleSpans.peek();
        moduleSpans.push(new Span(name, UUID.randomUUID().toString(), parent == null ? "" : parent.id));
    }

    /**
     * Closes the newest open span of that name.
     */
    public static synchronized void endSpan(String name) {
        for (Deque<Span> moduleSpans : spans.values()) {
            for (Iterator<Span> it = moduleSpans.iterator(); it.hasNext(); ) {
                if (it.next().name.equals(name)) {
                    it.remove();
                    return;
                }
            }
        }
    }

    public static synchronized String getActiveSpanId(String module) {
        Deque<Span> moduleSpans = spans.get(module);
        return moduleSpans == null || moduleSpans.isEmpty() ? "" : moduleSpans.peek().id;
    }

    public static synchronized String getActiveParentSpanId(String module) {
        Deque<Span> moduleSpans = spans.get(module);
        return moduleSpans == null || moduleSpans.isEmpty() ? "" : moduleSpans.peek().parentId;
    }
}

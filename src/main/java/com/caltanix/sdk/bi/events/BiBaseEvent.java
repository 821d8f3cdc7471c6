package com.caltanix.sdk.bi.events;

import com.caltanix.sdk.ContextConstantUtils;
import com.google.gson.JsonObject;

/**
 * A BI event: its name, tag and time, the game and user it belongs to, and the properties that
 * each kind of event fills.
 */
public class BiBaseEvent {
    public enum EventTag {
        Core
    }

    protected final JsonObject properties = new JsonObject();
    private final String eventName;
    private final EventTag eventTag;
    private final long eventTime = System.currentTimeMillis();

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;
    }

    /**
     * The event's attributes without its properties.
     */
    public JsonObject getAttributes() {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("event_name", eventName);
        attributes.addProperty("event_tag", eventTag.name());
        attributes.addProperty("event_time", eventTime);
        attributes.addProperty("game_id", ContextConstantUtils.getGameId());
        attributes.addProperty("user_id", ContextConstantUtils.getUserId());
        return attributes;
    }

    public JsonObject getProperties() {
        return properties;
    }
}

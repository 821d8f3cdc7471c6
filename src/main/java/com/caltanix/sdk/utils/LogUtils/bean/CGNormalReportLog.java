/*
 * Holds one log record built through its Builder. Each setter writes a key into one JSONObject;
 * build fixes the tag, level and logs text used for terminal output, while toJson prints the whole
 * map. Subclass builders add their keys through the protected put.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A log record: a tag, the module it comes from, a level and its text, with all fields kept as
 * JSON.
 */
public class CGNormalReportLog {
    public static final String CORE_MODULE = "core";
    public static final String CAFFEINE_MODULE = "caffeine";
    public static final String PAYMENT_MODULE = "payment";
    public static final String SOCIAL_MODULE = "social";
    public static final String FACEBOOK_MODULE = "facebook";

    private final String tag;
    private final CGLog.LogLevel logLevel;
    private final String logs;
    private final JSONObject fields;

    /**
     * logs is read from the map once, here, so it is "" when logs was never set or was set to
     * null. The record keeps the builder's own JSONObject rather than a copy, and toJson
     * serialises that same object.
     */
    protected CGNormalReportLog(Builder builder) {
        tag = builder.tag;
        logLevel = builder.logLevel;
        logs = builder.fields.optString("logs", "");
        fields = builder.fields;
    }

    public String getTag() {
        return tag;
    }

    public CGLog.LogLevel getLogLevel() {
        return logLevel;
    }

    public String getLogs() {
        return logs;
    }

    public String toJson() {
        return fields.toString();
    }

    public static class Builder {
        private final String tag;
        /**
         * Defaults to d, and the constructor writes that default as log_level, so every record has
         * the key even when logLevel is never called.
         */
        private CGLog.LogLevel logLevel = CGLog.LogLevel.d;
        private final JSONObject fields = new JSONObject();

        public Builder(String tag, String module) {
            this.tag = tag;
            put("tag", tag);
            put("module", module);
            put("log_level", logLevel.name());
        }

        protected Builder put(String key, Object value) {
            try {
                fields.put(key, value);
            } catch (JSONException e) {
                // Only a non-finite number is refused, and no field is one.
            }
            return this;
        }

        public Builder logLevel(CGLog.LogLevel logLevel) {
            // A null level falls back to d. Both the field and the log_level key are updated, so
            // terminal output and the JSON agree.
            this.logLevel = logLevel == null ? CGLog.LogLevel.d : logLevel;
            return put("log_level", this.logLevel.name());
        }

        public Builder logs(String logs) {
            return put("logs", logs);
        }

        public Builder subModule(String subModule) {
            return put("sub_module", subModule);
        }

        public Builder logType(CGLog.LogType logType) {
            return put("log_type", logType == null ? null : logType.name());
        }

        public Builder eTag(String eTag) {
            return put("e_tag", eTag);
        }

        public CGNormalReportLog build() {
            return new CGNormalReportLog(this);
        }
    }
}

/*
 * Builds event records on top of CGNormalReportLog, adding the event fields to the same JSON map.
 * The nested Builder re-declares the chained setters with its own return type, so event setters
 * can follow inherited ones in a single chain. The record adds no state of its own and is written
 * out whole through toJson.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;

/**
 * An event record: a log record with the event's name and type, the method it comes from, its
 * params and, on failure, its error.
 */
public class CGEventReportLog extends CGNormalReportLog {

    protected CGEventReportLog(Builder builder) {
        super(builder);
    }

    public static class Builder extends CGNormalReportLog.Builder {

        public Builder(String className, String module, String eventName) {
            super(className, module);
            // event_name is set at construction, next to the tag, module and log_level that the
            // parent builder writes.
            put("event_name", eventName);
        }

        @Override
        public Builder logLevel(CGLog.LogLevel logLevel) {
            super.logLevel(logLevel);
            return this;
        }

        @Override
        public Builder logs(String logs) {
            return put("logs", logs);
        }

        @Override
        public Builder subModule(String subModule) {
            return put("sub_module", subModule);
        }

        @Override
        public Builder logType(CGLog.LogType logType) {
            super.logType(logType);
            return this;
        }

        public Builder eventType(CGLog.EventType eventType) {
            // A null type passes null to put, which in org.json removes any event_type set before.
            return put("event_type", eventType == null ? null : eventType.name());
        }

        public Builder methodName(String methodName) {
            return put("method_name", methodName);
        }

        public Builder eventParams(String eventParams) {
            return put("event_params", eventParams);
        }

        public Builder errorCause(String errorCause) {
            return put("error_cause", errorCause);
        }

        public Builder errorCode(int errorCode) {
            // Stored as a JSON number, not as text.
            return put("error_code", errorCode);
        }

        @Override
        protected Builder put(String key, Object value) {
            super.put(key, value);
            return this;
        }

        @Override
        public CGEventReportLog build() {
            return new CGEventReportLog(this);
        }
    }
}

package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;

/**
 * The keys of the JSON messages that the wrappers send to Unity, and their delivery.
 */
public class CGWrapperUtils {
    public static final String CALLBACK_FUNCTION_NAME = "callbackFunctionName";
    public static final String ERROR = "error";
    public static final String MESSAGE = "message";
    public static final String PRODUCT_ID = "productId";
    public static final String PROVIDER_ORDER_ID = "providerOrderId";
    public static final String THROUGH_CARGO = "throughCargo";

    /**
     * Logs the message and hands it to the game's Unity receiver, when one is set.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack callBack, String json) {
        LogUtil.terminal(LogUtil.LogType.d, null, "CGWrapperUtils", "UnitSendMessage: " + json);
        if (callBack != null) {
            callBack.onCallBack(json);
        }
    }
}

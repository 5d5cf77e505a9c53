/*
 * Bridges the web shop manager to a Unity-side callback by turning each asynchronous result or
 * pushed event into a small JSON string and handing it to one shared static callback. Each request
 * method forwards to the manager singleton with an anonymous listener that builds a JsonObject
 * whose function-name field tells Unity which handler to run, adding an error field only when the
 * manager reports one. Every message passes through UnitSendMessage, which reads the stored
 * callback when the result arrives. Call setDelegate first: results arriving with no callback
 * stored are logged and dropped, and the two pushed events are subscribed only there.
 */
package com.caltanix.sdk.unity3d;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.webshop.CGWebShopManager;
import com.caltanix.sdk.commoncallback.CallbackWithError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonObject;

import java.util.Locale;

public class CGWebShopWrapper implements Proguard {
    private static final String LOG_TAG = "CGCNWebShopWrapper";
    /**
     * Shared by every listener in this class and null until setDelegate runs; listeners read it
     * only when they fire, so replacing it also redirects results of requests already in flight.
     */
    private static CGSDKUnityCallBack callBack;

    /**
     * Logs the payload together with the current thread name, because listeners run on whatever
     * thread the manager calls them on, then forwards it; with no callback stored the message is
     * silently lost.
     */
    public static void UnitSendMessage(String data) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(), "unity UnitSendMessage:%s ,currentThread:%s", data, Thread.currentThread().getName()));
        if (callBack != null) {
            callBack.onCommonResult(data);
        }
    }

    public static void setDelegate(CGSDKUnityCallBack unityCallback) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("unity setDelegate unityCallBack:%s", unityCallback != null ? "non-null" : "null"));
        // Stored before the listeners are registered, so a push that arrives straight after
        // registration already finds a callback.
        callBack = unityCallback;
        // Registered again on every setDelegate call; these listeners forward through the static
        // field rather than the argument, so a later delegate change applies to them as well.
        CGWebShopManager.getInstance().setReceiveNeedAuthorizationLink(new CGWebShopManager.ReceiveNeedAuthorizationLink() {
            @Override
            public void onReceiveNeedAuthorizationLink() {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnReceiveNeedAuthorizationLink");
                UnitSendMessage(jsonObject.toString());
            }
        });
        CGWebShopManager.getInstance().setReceiveAuthorizationWithPayload(new CGWebShopManager.ReceiveAuthorizationWithPayload() {
            @Override
            public void onReceiveAuthorizationWithPayload(String payload) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnReceiveAuthorizationWithPayload");
                // For example, a payload of abc produces a message whose function-name field is
                // OnReceiveAuthorizationWithPayload and whose payload field is abc.
                jsonObject.addProperty("payload", payload);
                UnitSendMessage(jsonObject.toString());
            }
        });
    }

    public static void openQRCodeScanner() {
        CGWebShopManager.getInstance().openQRCodeScanner(new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnOpenQRCodeScannerResult");
                // A missing error field is how the Unity side recognises success; the error is
                // added as its own JSON text, so it arrives as an escaped string value that must
                // be parsed again rather than as a nested object.
                if (error != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(jsonObject.toString());
            }
        });
    }

    public static void authorizeUser() {
        CGWebShopManager.getInstance().authorizeUser(new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAuthorizeUserResult");
                if (error != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(jsonObject.toString());
            }
        });
    }

    public static void authorizeUserWithParam(String param) {
        CGWebShopManager.getInstance().authorizeUserWithParam(param, new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject jsonObject = new JsonObject();
                // Reports under the same handler name as authorizeUser, so the Unity side cannot
                // tell from the message which of the two requests finished.
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAuthorizeUserResult");
                if (error != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
               UnitSendMessage(jsonObject.toString());
            }
        });
    }

    public static void cancelAuthorizeUser() {
        CGWebShopManager.getInstance().cancelAuthorizeUser(new CallbackWithError() {
            @Override
            public void callbackWithError(CGError error) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCancelAuthorizeUserResult");
                if (error != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(jsonObject.toString());
            }
        });
    }

    public static void openWebShop(String payload) {
        // Uses the manager's dedicated result listener instead of CallbackWithError, but the
        // message has the same shape as the other requests.
        CGWebShopManager.getInstance().openWebShop(payload, new CGWebShopManager.OpenWebshopResult() {
            @Override
            public void onOpenWebshopResult(CGError error) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnOpenWebshopResult");
                if (error != null) {
                    jsonObject.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
                }
                UnitSendMessage(jsonObject.toString());
            }
        });
    }
}

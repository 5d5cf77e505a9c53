package com.caltanix.sdk.account;

import com.caltanix.sdk.CGResultCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps one process-wide container, registered through setContainer and returned by
 * getCGSessionContainer, which gives null until setContainer has run. Subclasses supply the flows
 * for authentication, bind-or-switch, session change, Google Play Games updates and deactivation;
 * of these, only deActive is public. The public cacheData and cacheParameters fields can be read
 * or replaced by any code that holds the instance.
 */
public abstract class CGSessionContainer {
    private static CGSessionContainer container;
    public JSONObject cacheData;
    public Map<String, String> cacheParameters;

    public static void setContainer(CGSessionContainer sessionContainer){
        container = sessionContainer;
    }

    public static CGSessionContainer getCGSessionContainer(){
        return container;
    }

    protected abstract void updateGooglePGS(String openId, String openKey, String playerId);
    protected abstract void checkSessionToNet();
    protected abstract void toJsonString();
    protected abstract void authenticate(CGAccountType accountType, Map<String, String> desc);
    protected abstract void authenticateSwitch(CGAccountType accountType, Map<String, String> otherMap, CGAccount.tryBind callback);
    protected abstract void tryBindOrSwitchAccount(boolean shouldBind, CGAccountType type, Map<String, String> map, CGResultCallback<JSONObject> callback);
    protected abstract void changeSession(CGAccountType type, Map<String, String> params, JSONObject cloudResult, CGAccount.tryBind callback);
    protected abstract void authenticate(CGAccountType type, Map<String, String> desc, CGAccount.tryBind callback, boolean showError);
    protected abstract void open();
    public abstract void deActive();
    protected abstract void socialUserInfoUpdate(JSONObject userData);
}

package com.caltanix.sdk.unity3d.advertising;

import static org.junit.Assert.fail;

import com.caltanix.example.GameHost;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's C# side of advertising as a test plays it: a {@link CGAdvertisingUnityCallBack} (the AndroidJavaProxy)
 * set on {@link CGAdvertisingUnityWrapper}, keeping each JSON it receives, and the ads install; a test waits for a
 * callback by its callback_function_name.
 */
public final class UnityAdCalls implements CGAdvertisingUnityCallBack {

    /** The JSON received, in order. */
    public final List<JSONObject> calls = new CopyOnWriteArrayList<>();

    /**
     * Sets a new callback on the wrapper and installs the ads (the first install starts MAX; a later one answers
     * onAdvertisingInited again), as the game does.
     *
     * @return the callback, with the install's onAdvertisingInited taken off
     */
    public static UnityAdCalls install() {
        GameHost.install();
        UnityAdCalls unity = new UnityAdCalls();
        CGAdvertisingUnityWrapper.setDelegate(unity);
        CGAdvertisingUnityWrapper.install();
        unity.await("onAdvertisingInited");
        // A started MAX also answers the delegate's setting and a repeated install with onAdvertisingInited.
        GameHost.settle();
        // The setting of the delegate and the install can each bring another onAdvertisingInited,
        // which the settle above lets arrive; clearing here means a test's first await sees only
        // callbacks from its own calls.
        unity.calls.clear();
        return unity;
    }

    @Override
    public void onAdvertisingCommon(String json) {
        try {
            calls.add(new JSONObject(json));
        } catch (JSONException e) {
            fail("not JSON: " + json);
        }
    }

    /**
     * Waits (bounded) for a callback and removes it from the list.
     *
     * @param name its callback_function_name
     * @return the callback's JSON
     */
    public JSONObject await(String name) {
        // The wait's result is not used: the find below decides, so a timeout fails with every
        // call received listed.
        GameHost.waitFor(() -> find(name) != null, 10000);
        JSONObject call = find(name);
        if (call == null) {
            fail("no " + name + " came; calls: " + calls);
        }
        // Taking the callback off means a second await for the same name waits for a new one
        // instead of returning this one again.
        calls.remove(call);
        return call;
    }

    /**
     * @param name a callback_function_name
     * @return the error code of the next such callback (its "error" is the CGError's JSON)
     */
    public int awaitErrorCode(String name) throws JSONException {
        return new JSONObject(await(name).getString("error")).getInt("errorCode");
    }

    private JSONObject find(String name) {
        for (JSONObject call : calls) {
            if (name.equals(call.optString("callback_function_name"))) {
                return call;
            }
        }
        return null;
    }
}

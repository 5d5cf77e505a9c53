/*
 * Base for a media channel's core hooks. Subclasses must initialize, report the channel id, name
 * and initialization state, and show the exit UI. They must also handle resume, pause, stop,
 * destroy and activity results, and accept game user data. The remaining lifecycle hooks are empty
 * defaults, overridden only as needed.
 */
package com.caltanix.sdk.mediachannel.protocal;

import android.app.Activity;
import android.content.Intent;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.mediachannel.bean.GameUserData;

abstract public class CGAbstractMediaChCore {

    public abstract void initMedia(CGCallback callback);

    public abstract int channelId();

    public abstract String channelName();

    public abstract boolean hasInitialized();

    public void afterInitDoSomething() {

    }

    public abstract void callMediaExitUI(CGCallback sdkCallback);

    public void onCreate() {

    }

    public void onActivityCreate(Activity savedInstanceState) {

    }

    public void onStart() {

    }

    public void onRestart() {

    }

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onNewIntent(Activity activity, Intent intent) {
        
    }
    public abstract void submitGameUserData(GameUserData userData);

}

// Stand-in for the consentmanager SDK's CmpManager (net.consentmanager.sdk 1.x/2.x, not served
// here). It opens no screen: when a layer would open, it answers with the choice a test or the
// host gives through setUserChoice (the purpose ids consented to) and calls the callbacks the code
// set; with no choice given nobody can answer, so the layer counts as not opened.
package net.consentmanager.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import net.consentmanager.sdk.common.CmpError;
import net.consentmanager.sdk.common.callbacks.OnButtonClickedCallback;
import net.consentmanager.sdk.common.callbacks.OnCloseCallback;
import net.consentmanager.sdk.common.callbacks.OnErrorCallback;
import net.consentmanager.sdk.common.callbacks.OnNotOpenedCallback;
import net.consentmanager.sdk.common.callbacks.OnOpenCallback;
import net.consentmanager.sdk.consentlayer.model.CmpConfig;
import net.consentmanager.sdk.consentlayer.model.valueObjects.CmpButtonEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows the consent layer (here: answers it) and tells which purposes have consent.
 */
public final class CmpManager {
    private static volatile Set<String> userChoice;

    private final CmpConfig config;
    /**
     * Kept only in this instance; the real manager stores the consent on the device, so a new
     * instance still knows it.
     */
    private final Set<String> consentedPurposes = Collections.synchronizedSet(new HashSet<>());
    private OnOpenCallback openCallback;
    private OnCloseCallback closeCallback;
    private OnNotOpenedCallback notOpenedCallback;
    private OnErrorCallback errorCallback;
    private OnButtonClickedCallback buttonClickedCallback;

    private CmpManager(CmpConfig config) {
        this.config = config;
    }

    /**
     * @param context any context of the app
     * @param config  the consent configuration
     * @return a new manager for that configuration
     */
    public static CmpManager createInstance(Context context, CmpConfig config) {
        return new CmpManager(config);
    }

    /**
     * Starts the manager; like the real one it shows the layer a moment later, so callbacks set
     * right after this call are used.
     *
     * @param context any context of the app
     * @param options not used here (the code passes null)
     */
    public void initialize(Context context, Object options) {
        postLayer();
    }

    /** Sets the callbacks. */
    public void setCallbacks(OnOpenCallback openCallback, OnCloseCallback closeCallback,
                             OnNotOpenedCallback notOpenedCallback, OnErrorCallback errorCallback,
                             OnButtonClickedCallback buttonClickedCallback) {
        this.openCallback = openCallback;
        this.closeCallback = closeCallback;
        this.notOpenedCallback = notOpenedCallback;
        this.errorCallback = errorCallback;
        this.buttonClickedCallback = buttonClickedCallback;
    }

    /** Shows the consent layer again so the user can change the choice. */
    public void openConsentLayer(Context context) {
        postLayer();
    }

    /**
     * @param purposeId a purpose id
     * @return whether the last stored choice consents to it
     */
    public boolean hasPurposeConsent(String purposeId) {
        return consentedPurposes.contains(purposeId);
    }

    /**
     * Sets the choice the user makes whenever a layer opens: the purpose ids consented to (an
     * empty array rejects all). Null means nobody answers, so a layer does not open.
     */
    public static void setUserChoice(String[] grantedPurposeIds) {
        userChoice = grantedPurposeIds == null ? null
                : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(grantedPurposeIds)));
    }

    private void postLayer() {
        new Handler(Looper.getMainLooper()).post(this::runLayer);
    }

    private void runLayer() {
        if (config == null || TextUtils.isEmpty(config.getId())) {
            if (errorCallback != null) {
                errorCallback.onErrorOccurred(new CmpError("no code id"), "The consent config has no code id");
            }
            return;
        }
        Set<String> choice = userChoice;
        if (choice == null) {
            if (notOpenedCallback != null) {
                notOpenedCallback.onConsentLayerNotOpened();
            }
            return;
        }
        if (openCallback != null) {
            openCallback.onConsentLayerOpened();
        }
        synchronized (consentedPurposes) {
            consentedPurposes.clear();
            consentedPurposes.addAll(choice);
        }
        if (buttonClickedCallback != null) {
            buttonClickedCallback.onButtonClicked(choice.isEmpty()
                    ? new CmpButtonEvent.RejectAll() : new CmpButtonEvent.Save());
        }
        if (closeCallback != null) {
            closeCallback.onConsentLayerClosed();
        }
    }
}

/*
 * Reads a fixed set of named string resources once, into a lazily created singleton, and exposes
 * each through a getter. The holder class creates the instance on the first getInstance call. Each
 * field initializer then looks up its resource through the active context, in declaration order,
 * before the empty constructor body runs. Values are never reread, so whatever was available at
 * that first call stays for the life of the process.
 */
package com.caltanix.sdk;

import android.content.Context;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ResourceUtils;

public class CGOptions implements Proguard {
    /**
     * Each field is null if there was no active context at first access or if the resource name
     * did not resolve.
     */
    private final String fpcs_url_backup = getString("fpcs_url_backup");
    private final String tga = getString("tga");
    private final String helpshift = getString("helpshift");
    private final String smarthelp = getString("smarthelp");
    private final String adjust = getString("adjust");
    private final String bugly_id = getString("bugly_id");
    private final String bugly_upload_url = getString("bugly_upload_url");
    private final String rum = getString("rum");
    private final String IPInfo = getString("ip_info");
    private final String is_offline_games = getString("is_offline_games");
    private final String secret_android_production = getString("secret_android_production");
    private final String secret_android_sandbox = getString("secret_android_sandbox");
    private final String secret_android_game = getString("secret_android_game");
    private final String minor_privacy = getString("minor_privacy");
    private final String isChina = getString("china");
    private final String ddcommonPackageName = getString("android_package_name");
    private final String web = getString("web_config");
    private final String cmpCodeId = getString("cmp_config");
    private final String tgaEncryptionInfo = getString("tga_encryption_info");
    private final String constants = getString("constants");
    private final String umbraGateway = getString("umbra_gateway");


    private CGOptions() {

    }

    /**
     * The JVM initializes the holder class once, on this first access, so concurrent first callers
     * all receive the same instance.
     */
    public static CGOptions getInstance() {
        return CGOptions.InstanceHolder.instance;
    }


    /**
     * Turns a resource name into its id; an id of 0 means no such string exists and gives null.
     * For example, a missing "umbra_gateway" makes getUmbraGateway return null.
     */
    private String getString(String name) {
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) return null;
        int stringId = ResourceUtils.getStringId(context, name);
        if (stringId != 0) {
            return context.getResources().getString(stringId);
        } else {
            return null;
        }
    }


    /**
     * Java does not load this class until getInstance uses it, which delays every resource read
     * until then.
     */
    private static class InstanceHolder {
        public final static CGOptions instance = new CGOptions();
    }

    public String getRum() {
        return rum;
    }

    public String getHelpshift() {
        return helpshift;
    }

    public String getSecret_android_production() {
        return secret_android_production;
    }

    public String getSecret_android_sandbox() {
        return secret_android_sandbox;
    }

    public String getSecret_android_game() {
        return secret_android_game;
    }

    public String getIPInfo() {
        return IPInfo;
    }

    public String getMinorPrivacy() {
        return minor_privacy;
    }

    public String getIs_offline_games() {
        return is_offline_games;
    }

    public String getIsChina() {
        return isChina;
    }

    public String getFpcs_url_backup() {
        return fpcs_url_backup;
    }

    public String getPackageName() {
        return ddcommonPackageName;
    }

    public String getAdjust() {
        return adjust;
    }

    public String getTga() {
        return tga;
    }

    public String getSmarthelp() {
        return smarthelp;
    }

    public String getBugly_id() {
        return bugly_id;
    }

    public String getBugly_upload_url() {
        return bugly_upload_url;
    }

    public String getWeb() {
        return web;
    }

    public String getCmpCodeId() {
        return cmpCodeId;
    }
    public String getTgaEncryptionInfo() {
        return tgaEncryptionInfo;
    }

    public String getConstants() {
        return constants;
    }

    public String getUmbraGateway() {
        return umbraGateway;
    }
}

package com.caltanix.sdk.support.robot;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.caltanix.example.GameDevice;
import com.caltanix.example.HelpPage;
import com.caltanix.sdk.account.AccountCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The support module's Messenger robot entry, as the start loads it from the example's support config ("bot"):
 * once Messenger is on the device it opens the game's Messenger page with the user's details.
 */
@RunWith(RobolectricTestRunner.class)
public class CGRobotHelperTest {

    @Test
    public void theRobotEntryOpensTheGamesMessengerPageOnceMessengerIsInstalled() throws Exception {
        String fpid = AccountCalls.guestLogin();
        CGRobotHelper robot = CGRobotHelper.getInstance();
        // State 0 while Messenger is not on the device.
        assertEquals(0, robot.getMessengerBotState());
        // Drains earlier activities so the next one is the Messenger link.
        while (HelpPage.nextStartedActivity() != null) {
            continue;
        }

        // com.facebook.orca is Messenger's package; once installed the robot opens the link
        // instead of stopping.
        GameDevice.installApp("com.facebook.orca");
        robot.openFbMessengerApp("Ann");

        Intent opened = HelpPage.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri link = opened.getData();
        // Without its query the link is the game's Messenger page from the "bot" config.
        assertEquals("https://m.me/caltanixexample", link.buildUpon().clearQuery().build().toString());
        // ref is Base64 JSON: uid is the player's fpid, nickname as given, appid 1001.
        JSONObject ref = new JSONObject(new String(Base64.decode(link.getQueryParameter("ref"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(fpid, ref.getString("uid"));
        assertEquals("Ann", ref.getString("nickname"));
        assertEquals(1001, ref.getInt("appid"));
    }
}

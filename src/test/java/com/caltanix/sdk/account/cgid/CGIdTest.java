/*
 * Exercises the CGID exchange against the stub server: CgidRoutes signs a web user in and leaves a
 * message, a guest then binds that CGID with the web code, and the test checks the check/code and
 * unread_message requests the SDK sends and what CGIDRequest's callbacks receive. A second test
 * sends a wrong code and an unknown CGID straight through CGIDRequest. Each test installs first
 * and logs out afterwards.
 */
package com.caltanix.sdk.account.cgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltanix.example.GameHost;
import com.caltanix.sdk.account.AccountCalls;
import com.caltanix.sdk.account.CGAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.CgidRoutes;
import stubserver.StubServer;

/**
 * The CGID server requests: a game account bound to a CGID gets a cg_code in its login answer, which the SDK trades
 * at the CGID server for the CGID's info and then asks for the unread message count; and the server's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class CGIdTest {

    @Before
    public void start() {
        assertEquals("onSuccess", GameHost.install());
    }

    @After
    public void end() {
        AccountCalls.logout();
    }

    @Test
    public void bindingACgidFetchesItsInfoAndUnreadCount() throws Exception {
        // The guest session gives the bind a game account; its fpid is what the bind answer must
        // name.
        String fpid = AccountCalls.guestLogin();
        JSONObject web = CgidRoutes.signIn("Ann");
        String cgid = web.getString("cgid");
        CgidRoutes.leaveMessage(cgid);
        // Forgets requests recorded so far, so the lookups below see only those the bind causes.
        StubServer.get().clearReceived();
        AccountCalls calls = AccountCalls.listen();

        CGAccount.getInstance().tryBindElseLoginCgid(cgid, web.getString("code"));

        // "true:" plus the guest's fpid means the CGID was bound to the current account.
        assertEquals("true:" + fpid, calls.await("onBindOrLoginSuccess"));
        // The unread count request follows the code check, so once it arrives the check has been
        // sent too.
        assertTrue(GameHost.waitFor(() -> !StubServer.get().received("/cgid/api/account/unread_message").isEmpty(), 10000));
        StubServer.Request check = StubServer.get().received("/cgid/api/check/code").get(0);
        assertEquals(cgid, check.param("cg_social_id"));
        assertEquals(cgid, StubServer.get().received("/cgid/api/account/unread_message").get(0).param("cgid"));
        assertEquals(cgid, CGIdHelper.getInstance().getCgid());
        List<String> answers = new CopyOnWriteArrayList<>();
        CGIDRequest.unreadMessage(cgid, answers::add);
        assertTrue(GameHost.waitFor(() -> !answers.isEmpty(), 10000));
        // Asked directly, the count must be 1, the single message left above.
        assertEquals(1, new JSONObject(answers.get(0)).getJSONObject("data").getInt("count"));
    }

    @Test
    public void wrongCodeGetsNoCallbackAndUnknownCgidAnswersStatusZero() throws Exception {
        String cgid = CgidRoutes.signIn("Bob").getString("cgid");
        StubServer.get().clearReceived();
        List<String> answers = new CopyOnWriteArrayList<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("cg_code", "not-a-code");
        params.put("cg_social_id", cgid);

        CGIDRequest.checkCode(params, answers::add);
        CGIDRequest.unreadMessage("0", answers::add);

        // Waits until at least one answer has arrived and the code check has reached the stub.
        assertTrue(GameHost.waitFor(() -> !answers.isEmpty()
                && !StubServer.get().received("/cgid/api/check/code").isEmpty(), 10000));
        // The result is ignored: this gives a second answer up to a second to arrive, so the
        // single-answer check below would catch a late callback for the wrong code.
        GameHost.waitFor(() -> answers.size() > 1, 1000);
        assertEquals(1, StubServer.get().received("/cgid/api/check/code").size());
        assertEquals(1, answers.size());
        JSONObject refusal = new JSONObject(answers.get(0));
        // The one answer comes from the unknown CGID "0", with status "0" and code 1118 in its
        // data.
        assertEquals("0", refusal.getString("status"));
        assertEquals(1118, refusal.getJSONObject("data").getInt("code"));
    }
}

/*
 * Part of the server stand-in: the CGID server, the game maker's web account service that a game account can be
 * bound to (the account config's cgid_sever_url, "{server}/cgid"). It keeps CGID web accounts in memory (cgid,
 * nick name, avatar, unread messages) and the short-lived codes that prove one: the code the CGID web page hands
 * the game after a sign-in (the access token of a "cgid:<cgid>" passport login, which the passport stand-in checks
 * here), and the cg_code the passport puts
 * in the login answer of an account bound to a CGID, which the SDK trades here for the CGID's info. Each request is
 * checked against the Authorization header as the SDK signs it (EncryptionUtils.makeSignatureV3: "FP <game id>:
 * md5(values sorted by key, '#'-joined, then the game key)", the game's record being example/server/config.json).
 * Answers: {"status":"1","data":{...}}, or {"status":"0","data":{"code":n,"msg":"..."}} on a refusal.
 */
package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CGID paths {@code /cgid/api/check/code} and {@code /cgid/api/account/unread_message}.
 */
public final class CgidRoutes {

    /** Seconds a code lasts. */
    static final long CODE_SECONDS = 600;

    /** One CGID web account. */
    static final class CgidAccount {
        final String cgid;
        final String nickName;
        int unread;

        CgidAccount(String cgid, String nickName) {
            this.cgid = cgid;
            this.nickName = nickName;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, CgidAccount> ACCOUNTS = new LinkedHashMap<>();
    /** code -> {cgid, expiry in seconds} */
    private static final Map<String, Object[]> CODES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long nextCgid = 900000001L;
    private static StubServer running;

    private CgidRoutes() {
    }

    static void register(StubServer server) {
        running = server;
        server.route("/cgid/api/check/code", CgidRoutes::checkCode);
        server.route("/cgid/api/account/unread_message", CgidRoutes::unreadMessage);
    }

    /**
     * What the CGID web page does when a user signs up there: makes a CGID web account and hands back a code
     * proving it, which the game passes to {@code CGAccount.tryBindElseLoginCgid(cgid, code)}.
     *
     * @param nickName the name the user gives
     * @return {"cgid":..., "code":...}
     */
    public static JSONObject signIn(String nickName) throws Exception {
        synchronized (LOCK) {
            CgidAccount a = new CgidAccount(String.valueOf(nextCgid++), nickName);
            ACCOUNTS.put(a.cgid, a);
            return new JSONObject().put("cgid", a.cgid).put("code", code(a.cgid));
        }
    }

    /**
     * Leaves a message for a CGID, as the web account's other services do; it stays unread.
     *
     * @param cgid the CGID
     */
    public static void leaveMessage(String cgid) {
        synchronized (LOCK) {
            CgidAccount a = ACCOUNTS.get(cgid);
            if (a != null) {
                a.unread++;
            }
        }
    }

    /**
     * A new code proving a CGID (what the passport asks for when it answers a login of an account bound to it).
     *
     * @param cgid the CGID
     * @return the code
     */
    static String code(String cgid) {
        synchronized (LOCK) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                sb.append(Character.forDigit(RANDOM.nextInt(36), 36));
            }
            CODES.put(sb.toString(), new Object[]{cgid, now() + CODE_SECONDS});
            return sb.toString();
        }
    }

    /**
     * @param cgid a CGID
     * @param code a code
     * @return whether the code proves that CGID and still lasts
     */
    static boolean proves(String cgid, String code) {
        synchronized (LOCK) {
            Object[] entry = code == null ? null : CODES.get(code);
            return entry != null && entry[0].equals(cgid) && (long) entry[1] >= now() && ACCOUNTS.containsKey(cgid);
        }
    }

    /** Trades a code (cg_code) for the info of the CGID it proves (cg_social_id); a code serves once. */
    private static StubServer.Response checkCode(StubServer.Request r) throws Exception {
        JSONObject refusal = refusal(r);
        if (refusal != null) {
            return StubServer.Response.json(refusal);
        }
        String cgid = r.param("cg_social_id");
        synchronized (LOCK) {
            if (!proves(cgid, r.param("cg_code"))) {
                return StubServer.Response.json(failure(AccountRoutes.CODE_FAILED, "cg_code is invalid or expired"));
            }
            CODES.remove(r.param("cg_code"));
            CgidAccount a = ACCOUNTS.get(cgid);
            JSONObject info = new JSONObject().put("cgid", a.cgid).put("nick_name", a.nickName)
                    .put("avatar", running.baseUrl() + "/cgid/avatar/" + a.cgid + ".png");
            return StubServer.Response.json(success(new JSONObject().put("cgid_info", info)));
        }
    }

    private static StubServer.Response unreadMessage(StubServer.Request r) throws Exception {
        JSONObject refusal = refusal(r);
        if (refusal != null) {
            return StubServer.Response.json(refusal);
        }
        synchronized (LOCK) {
            CgidAccount a = ACCOUNTS.get(String.valueOf(r.param("cgid")));
            if (a == null) {
                return StubServer.Response.json(failure(AccountRoutes.ACCOUNT_NOT_FOUND, "cgid not found"));
            }
            return StubServer.Response.json(success(new JSONObject().put("count", a.unread)));
        }
    }

    /** A refusal for a request not signed with a known game's key, else null. */
    private static JSONObject refusal(StubServer.Request r) throws Exception {
        String auth = String.valueOf(r.header("authorization"));
        int colon = auth.indexOf(':');
        String gameId = auth.startsWith("FP ") && colon > 3 ? auth.substring(3, colon) : "";
        JSONObject game = new JSONObject(new String(Files.readAllBytes(Paths.get("example/server/config.json")), StandardCharsets.UTF_8));
        if (!gameId.equals(game.getString("game_id"))) {
            return failure(AccountRoutes.WRONG_GAME_ID, "unknown game " + gameId);
        }
        if (!CoreRoutes.signed(r.params, gameId, game.getString("game_key")).equals(auth)) {
            return failure(AccountRoutes.WRONG_SIGNATURE, "signature incorrect");
        }
        return null;
    }

    private static JSONObject success(JSONObject data) throws Exception {
        return new JSONObject().put("status", "1").put("data", data);
    }

    private static JSONObject failure(int code, String message) throws Exception {
        return new JSONObject().put("status", "0").put("data", new JSONObject().put("code", code).put("msg", message));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}

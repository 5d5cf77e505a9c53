/*
 * Part of the server stand-in: the passport's account-removal methods (on the passport paths of AccountRoutes, added
 * with AccountRoutes.method): a removal request ("removeUser") puts the account in a grace period, during which
 * "get_account_info" reports it as being removed with its dates and "cancelRemove" takes it back; "checkSnsToken"
 * tells whose a social account is (to prove identity before a removal); a "sendCaptcha" with action "remove_user"
 * makes the code that a removal of an e-mail-proven account must carry. Removals are kept in memory; nothing is
 * deleted for good. It also registers the web shop's session paths (WebShopRoutes).
 */
package stubserver;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Passport methods {@code removeUser}, {@code cancelRemove}, {@code checkSnsToken}, the removal e-mail code and the
 * removal status in {@code get_account_info}.
 */
public final class RemovalRoutes {

    /** Removal status codes ("code_general"; "code" carries the same value): pending, and none. */
    static final int REMOVING = 1;
    static final int NORMAL = 2;
    /** Days between a removal request and the deletion. */
    public static final int DELAY_DAYS = 30;
    /** Error codes, as the SDK names them (CGAccountError). */
    static final int NOT_BEING_DELETED = 3803;
    static final int INCORRECT_DELETION_PROCESS = 3806;

    private static final long DAY_MS = 24L * 3600 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** One pending removal. */
    private static final class Removal {
        final long applicationMs = System.currentTimeMillis();
        final long deleteMs = applicationMs + DELAY_DAYS * DAY_MS;
    }

    private static final Map<String, Removal> PENDING = new HashMap<>();
    /** fpid#email -> the removal code sent to that address. */
    private static final Map<String, String> CODES = new HashMap<>();

    private RemovalRoutes() {
    }

    static void register(StubServer server) throws Exception {
        AccountRoutes.Method accountInfo = AccountRoutes.method("get_account_info", null);
        AccountRoutes.method("get_account_info", r -> withStatus(accountInfo.answer(r)));
        AccountRoutes.Method sendCaptcha = AccountRoutes.method("sendCaptcha", null);
        AccountRoutes.method("sendCaptcha", r -> removalCode(sendCaptcha, r));
        AccountRoutes.Method socialOwner = AccountRoutes.method("checkSocialBindInfo", null);
        AccountRoutes.method("checkSocialBindInfo", socialOwner);
        AccountRoutes.method("checkSnsToken", r -> checkSnsToken(socialOwner, r));
        AccountRoutes.method("removeUser", RemovalRoutes::removeUser);
        AccountRoutes.method("cancelRemove", RemovalRoutes::cancelRemove);
        WebShopRoutes.register(server);
    }

    /**
     * @param fpid an account
     * @return whether a removal of it is pending
     */
    public static boolean isPending(String fpid) {
        synchronized (PENDING) {
            return PENDING.containsKey(fpid);
        }
    }

    /** The account's answer with its removal status ("remove_user_global"). */
    private static JSONObject withStatus(JSONObject data) throws Exception {
        synchronized (PENDING) {
            data.put("remove_user_global", status(PENDING.get(data.optString("fpid"))));
        }
        return data;
    }

    /** {code, code_general} and, while a removal is pending, its dates and days. */
    private static JSONObject status(Removal removal) throws Exception {
        int code = removal == null ? NORMAL : REMOVING;
        JSONObject status = new JSONObject().put("code", code).put("code_general", code);
        if (removal != null) {
            long left = Math.max(0, removal.deleteMs - System.currentTimeMillis());
            status.put("application_time", utc(removal.applicationMs));
            status.put("delete_time", utc(removal.deleteMs));
            status.put("surplus_time", (int) ((left + DAY_MS - 1) / DAY_MS));
            status.put("delay_time", DELAY_DAYS);
        }
        return status;
    }

    /** A "sendCaptcha" as before; one for a removal also keeps the code for that account and address. */
    private static JSONObject removalCode(AccountRoutes.Method sendCaptcha, StubServer.Request r) throws Exception {
        JSONObject data = sendCaptcha.answer(r);
        if ("remove_user".equals(r.param("action"))) {
            synchronized (PENDING) {
                CODES.put(r.param("fpid") + "#" + r.param("email"), AccountRoutes.emailCode(r.param("email")));
            }
        }
        return data;
    }

    /** Whose the social account "platform:uid" is, once its platform token is given. */
    private static JSONObject checkSnsToken(AccountRoutes.Method socialOwner, StubServer.Request r) throws Exception {
        String session = sessionFpid(r);
        String token = r.param("access_token");
        if (token == null || token.isEmpty()) {
            throw new AccountRoutes.Failure(AccountRoutes.INVALID_PLATFORM_TOKEN, "platform token invalid");
        }
        JSONObject owner = socialOwner.answer(r);
        return new JSONObject().put("fpid", owner.getString("fpid")).put("platform_id", r.param("platform_id"))
                .put("is_current", session.equals(owner.getString("fpid")));
    }

    /**
     * A removal request of the session's account: an e-mail to tell, and the removal code sent to it (required when
     * the account proves itself through a social or e-mail account, "social_type"; checked whenever given).
     */
    private static JSONObject removeUser(StubServer.Request r) throws Exception {
        String fpid = sessionFpid(r);
        String email = r.param("email");
        if (email == null || email.isEmpty()) {
            throw new AccountRoutes.Failure(AccountRoutes.WRONG_EMAIL, "email is empty");
        }
        if (r.param("social_type") == null && !EMAIL.matcher(email).matches()) {
            throw new AccountRoutes.Failure(AccountRoutes.WRONG_EMAIL, "invalid email");
        }
        String code = r.param("captcha_code");
        synchronized (PENDING) {
            if (PENDING.containsKey(fpid)) {
                throw new AccountRoutes.Failure(INCORRECT_DELETION_PROCESS, "a removal is already pending");
            }
            if (code != null || r.param("social_type") != null) {
                String sent = CODES.get(fpid + "#" + email);
                if (sent == null || !sent.equals(code)) {
                    throw new AccountRoutes.Failure(AccountRoutes.CODE_FAILED, "verification code failed");
                }
                CODES.remove(fpid + "#" + email);
            }
            Removal removal = new Removal();
            PENDING.put(fpid, removal);
            return new JSONObject().put("fpid", fpid).put("remove_user_global", status(removal));
        }
    }

    /** Takes back the pending removal of the session's account. */
    private static JSONObject cancelRemove(StubServer.Request r) throws Exception {
        String fpid = sessionFpid(r);
        synchronized (PENDING) {
            if (PENDING.remove(fpid) == null) {
                throw new AccountRoutes.Failure(NOT_BEING_DELETED, "the account is not being deleted");
            }
        }
        return new JSONObject().put("fpid", fpid).put("remove_status_code", NORMAL).put("remove_status_code_general", NORMAL);
    }

    /** The account of the request's session; the fpid sent, when one is, must be its. */
    private static String sessionFpid(StubServer.Request r) throws AccountRoutes.Failure {
        String fpid = AccountRoutes.fpidOfSession(r.param("session_key"));
        if (fpid == null) {
            throw new AccountRoutes.Failure(AccountRoutes.SESSION_NOT_FOUND, "session not found");
        }
        String sent = r.param("fpid");
        if (sent != null && !sent.isEmpty() && !sent.equals(fpid)) {
            throw new AccountRoutes.Failure(AccountRoutes.SESSION_NOT_FOUND, "session is not this account's");
        }
        return fpid;
    }

    private static String utc(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }
}

/*
 * Part of the server stand-in: the passport server that the account module signs its requests to (the account
 * config's passport_client_new_api_endpoint, "{server}/passport/client_api.php", and the server URL derived from it,
 * "{server}/passport/server_api.php", where check_session goes). It checks each request's Authorization header as
 * the SDK makes it (EncryptionUtils.makeSignatureV3: "FP <game id>:md5(values sorted by key, '#'-joined, then the
 * game key)", the game's record being example/server/config.json) and answers by the request's "method" from
 * accounts kept in memory: guest accounts by device guid, email and mobile with passwords, email and SMS codes,
 * social ids (platform:uid with a token) and the sessions it hands out. A credential that proves another account
 * answers with that account, as the code expects (it reads a different fpid on a bind as "bound to another
 * account"). The codes that would go to a mailbox or a phone are kept here for a test to read back. The login answer
 * of an account bound to a CGID carries "cg_code", a fresh code of the CGID server (CgidRoutes) for that CGID; a
 * "cgid:<cgid>" login or binding takes only a code that the CGID server handed out for that CGID. An account's age
 * record, set by the host or a test (setAgeRecord, as the passport learns it from an age check), goes out as
 * "compliance" in the login and account-info answers.
 */
package stubserver;

import com.facebook.login.LoginManager;
import com.google.android.gms.games.GamesSignInClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The passport paths {@code /passport/client_api.php} and {@code /passport/server_api.php}.
 */
public final class AccountRoutes {

    /** Answers one passport method. */
    public interface Method {
        /**
         * @param request what the SDK sent (signature already checked)
         * @return the "data" object of a success
         * @throws Failure for an error answer
         * @throws Exception on a fault of the stand-in
         */
        JSONObject answer(StubServer.Request request) throws Exception;
    }

    /** A passport error, answered as {@code {"status":0,"error":code,"msg":message}}. */
    public static final class Failure extends Exception {
        final int code;

        /**
         * @param code    the passport error code (the SDK's CGError codes)
         * @param message the message
         */
        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Passport error codes, as the SDK's CGError names them. */
    static final int WRONG_SIGNATURE = 1101;
    static final int WRONG_GAME_ID = 1103;
    static final int WRONG_EMAIL = 1104;
    static final int WRONG_PASSWORD = 1105;
    static final int WRONG_GUID = 1106;
    static final int EMAIL_EXISTED = 1107;
    static final int ACCOUNT_BOUND = 1109;
    static final int EMAIL_NOT_FOUND = 1110;
    static final int PASSWORD_LENGTH = 1112;
    static final int PASSWORD_NOT_CHANGED = 1116;
    static final int ACCOUNT_NOT_FOUND = 1118;
    static final int EMPTY_FPID = 1122;
    static final int WRONG_PLATFORM_ID = 1123;
    static final int SESSION_NOT_FOUND = 1128;
    static final int SESSION_EXPIRED = 1129;
    static final int INVALID_PLATFORM_TOKEN = 1133;
    static final int PLATFORM_INFO_NOT_FOUND = 1135;
    static final int MOBILE_EXISTED = 1154;
    static final int CODE_FAILED = 1155;
    static final int MOBILE_NOT_EXIST = 1157;
    static final int TOKEN_INVALID = 1159;
    static final int MOBILE_EMPTY = 1161;
    static final int PARAMS_ERROR = 122;

    /** Seconds a session lasts. */
    static final long SESSION_SECONDS = 7 * 24 * 3600;

    /** One account. */
    static final class Account {
        final String fpid;
        final long createdTs = System.currentTimeMillis() / 1000;
        String guid;
        String email;
        String emailPassword;
        boolean emailByCode;
        String mobile;
        String csc;
        String mobilePassword;
        /** platform -> {social id, nick name} */
        final Map<String, String[]> social = new LinkedHashMap<>();
        /** {adult_status, age_phase, consent_status}, or null when the passport knows no age */
        int[] age;

        Account(String fpid) {
            this.fpid = fpid;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Method> METHODS = new HashMap<>();
    private static final Map<String, Account> BY_FPID = new LinkedHashMap<>();
    /** session key -> {fpid, expiry in seconds} */
    private static final Map<String, Object[]> SESSIONS = new HashMap<>();
    private static final Map<String, String> EMAIL_CODES = new HashMap<>();
    private static final Map<String, String> CAPTCHA_TOKENS = new HashMap<>();
    private static final Map<String, String> SMS_CODES = new HashMap<>();
    private static final Map<String, String> SMS_TOKENS = new HashMap<>();
    private static final Map<String, String> CGS_CODES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long nextFpid = 700000001L;
    private static long sequence;
    private static volatile Map<String, String> gameKeys;

    private AccountRoutes() {
    }

    static void register(StubServer server) {
        server.route("/passport/client_api.php", AccountRoutes::dispatch);
        server.route("/passport/server_api.php", AccountRoutes::dispatch);
        method("express_signin", AccountRoutes::expressSignin);
        method("signin", AccountRoutes::signin);
        method("signup", AccountRoutes::signup);
        method("loginWithEmail", AccountRoutes::loginWithEmail);
        method("login_with_sns", AccountRoutes::loginWithSns);
        method("login_with_cgsid", AccountRoutes::loginWithSns);
        method("sendCaptcha", AccountRoutes::sendCaptcha);
        method("sendSmsCode", AccountRoutes::sendSmsCode);
        method("captchaValidation", AccountRoutes::captchaValidation);
        method("resetPasswordMobile", AccountRoutes::resetPasswordMobile);
        method("reset_password", AccountRoutes::resetPassword);
        method("change_password", AccountRoutes::changePassword);
        method("countryCallingCode", AccountRoutes::countryCallingCode);
        method("get_account_info", AccountRoutes::accountInfo);
        method("check_session", AccountRoutes::checkSession);
        method("checkSocialBindInfo", AccountRoutes::checkSocialBindInfo);
        method("get_cgsid_code", AccountRoutes::cgsidCode);
        method("report_user_extra_social", AccountRoutes::reportUserExtraSocial);
    }

    /**
     * Sets the handler of a passport method, so that another part of the stand-in can answer methods of its own on
     * the same path (or wrap one of these).
     *
     * @param name    the "method" value
     * @param handler its handler
     * @return the handler the method had before, or null
     */
    public static Method method(String name, Method handler) {
        synchronized (METHODS) {
            return METHODS.put(name, handler);
        }
    }

    /**
     * @param email an email address
     * @return the last code sent to it (sendCaptcha), or null
     */
    public static String emailCode(String email) {
        synchronized (LOCK) {
            return EMAIL_CODES.get(email);
        }
    }

    /**
     * @param csc    the country calling code
     * @param mobile the mobile number
     * @return the last SMS code sent to it (sendSmsCode), or null
     */
    public static String smsCode(String csc, String mobile) {
        synchronized (LOCK) {
            return SMS_CODES.get(csc + ":" + mobile);
        }
    }

    /**
     * @param sessionKey a session key this server handed out
     * @return the fpid it belongs to while it lasts, or null
     */
    public static String fpidOfSession(String sessionKey) {
        synchronized (LOCK) {
            Object[] session = sessionKey == null ? null : SESSIONS.get(sessionKey);
            return session == null || (long) session[1] < now() ? null : (String) session[0];
        }
    }

    /**
     * Records what the passport knows of an account's age, as an age check would tell it; the login and account-info
     * answers then carry it as "compliance".
     *
     * @param fpid          the account
     * @param adultStatus   -1 unknown, 0 minor, 1 adult
     * @param agePhase      the age phase
     * @param consentStatus 1 when the parents have consented
     */
    public static void setAgeRecord(String fpid, int adultStatus, int agePhase, int consentStatus) {
        synchronized (LOCK) {
            BY_FPID.get(fpid).age = new int[]{adultStatus, agePhase, consentStatus};
        }
    }

    private static StubServer.Response dispatch(StubServer.Request request) throws Exception {
        JSONObject answer = new JSONObject();
        try {
            checkSignature(request);
            Method handler;
            synchronized (METHODS) {
                handler = METHODS.get(String.valueOf(request.param("method")));
            }
            if (handler == null) {
                throw new Failure(PARAMS_ERROR, "unknown method " + request.param("method"));
            }
            JSONObject data = handler.answer(request);
            answer.put("status", 1);
            answer.put("data", data == null ? new JSONObject() : data);
        } catch (Failure f) {
            answer.put("status", 0);
            answer.put("error", f.code);
            answer.put("msg", f.getMessage());
        }
        return StubServer.Response.json(answer);
    }

    private static void checkSignature(StubServer.Request request) throws Exception {
        String gameId = request.param("game_id");
        String key = gameKeys().get(gameId);
        if (key == null) {
            throw new Failure(WRONG_GAME_ID, "unknown game " + gameId);
        }
        if (!CoreRoutes.signed(request.params, gameId, key).equals(request.header("authorization"))) {
            throw new Failure(WRONG_SIGNATURE, "signature incorrect");
        }
    }

    private static Map<String, String> gameKeys() throws Exception {
        if (gameKeys == null) {
            JSONObject game = new JSONObject(new String(Files.readAllBytes(Paths.get("example/server/config.json")), StandardCharsets.UTF_8));
            Map<String, String> keys = new HashMap<>();
            keys.put(game.getString("game_id"), game.getString("game_key"));
            gameKeys = keys;
        }
        return gameKeys;
    }

    // ---- login and binding ----

    private static JSONObject expressSignin(StubServer.Request r) throws Exception {
        String guid = r.param("guid");
        if (empty(guid)) {
            throw new Failure(WRONG_GUID, "no device guid");
        }
        synchronized (LOCK) {
            for (Account a : BY_FPID.values()) {
                if (guid.equals(a.guid)) {
                    return session(a, false, r);
                }
            }
            Account a = create();
            a.guid = guid;
            return session(a, true, r);
        }
    }

    private static JSONObject signin(StubServer.Request r) throws Exception {
        synchronized (LOCK) {
            String password = r.param("password");
            if (!empty(r.param("email"))) {
                Account a = byEmail(r.param("email"));
                if (a == null) {
                    throw new Failure(EMAIL_NOT_FOUND, "unable to find email");
                }
                if (a.emailPassword == null || !a.emailPassword.equals(password)) {
                    throw new Failure(WRONG_PASSWORD, "incorrect password");
                }
                return session(a, false, r);
            }
            Account a = byMobile(r.param("csc"), r.param("mobile"));
            if (a == null) {
                throw new Failure(MOBILE_NOT_EXIST, "mobile number does not exist");
            }
            if (a.mobilePassword == null || !a.mobilePassword.equals(password)) {
                throw new Failure(WRONG_PASSWORD, "incorrect password");
            }
            return session(a, false, r);
        }
    }

    /** Registration, or with an fpid the binding of an email or mobile (with its password) to that account. */
    private static JSONObject signup(StubServer.Request r) throws Exception {
        String password = r.param("password");
        if (empty(password)) {
            throw new Failure(PASSWORD_LENGTH, "empty password");
        }
        boolean byEmail = r.param("mobile") == null;
        String email = r.param("email");
        String csc = r.param("csc");
        String mobile = r.param("mobile");
        synchronized (LOCK) {
            if (byEmail) {
                if (empty(email) || !email.contains("@")) {
                    throw new Failure(WRONG_EMAIL, "invalid email");
                }
            } else if (!(csc + ":" + mobile).equals(SMS_TOKENS.get(String.valueOf(r.param("token"))))) {
                throw new Failure(TOKEN_INVALID, "token is invalid");
            }
            Account owner = byEmail ? byEmail(email) : byMobile(csc, mobile);
            String ownerPassword = owner == null ? null : byEmail ? owner.emailPassword : owner.mobilePassword;
            Account target = bindTarget(r);
            if (target == null) {
                if (owner != null) {
                    throw byEmail ? new Failure(EMAIL_EXISTED, "email has already been used")
                            : new Failure(MOBILE_EXISTED, "mobile has already been used");
                }
                target = create();
            } else if (owner != null) {
                if (owner != target && !password.equals(ownerPassword)) {
                    throw byEmail ? new Failure(EMAIL_EXISTED, "email has already been used")
                            : new Failure(MOBILE_EXISTED, "mobile has already been used");
                }
                return session(owner, false, r);
            } else if (byEmail ? target.email != null : target.mobile != null) {
                throw new Failure(ACCOUNT_BOUND, "this account has already been bound");
            }
            boolean isNew = r.param("fpid") == null || r.param("fpid").isEmpty();
            if (byEmail) {
                target.email = email;
                target.emailPassword = password;
            } else {
                target.csc = csc;
                target.mobile = mobile;
                target.mobilePassword = password;
            }
            return session(target, isNew, r);
        }
    }

    /** Email and a code sent to it (Email_Social): a precheck, a login, or with an fpid a binding. */
    private static JSONObject loginWithEmail(StubServer.Request r) throws Exception {
        String email = r.param("email");
        if (empty(email) || !email.contains("@")) {
            throw new Failure(WRONG_EMAIL, "invalid email");
        }
        synchronized (LOCK) {
            Account owner = byEmail(email);
            Account target = bindTarget(r);
            if ("1".equals(r.param("precheck"))) {
                String token = md5(email + "#captcha#" + (++sequence));
                CAPTCHA_TOKENS.put(token, email);
                boolean bind = target != null && (owner == null || owner == target);
                return new JSONObject().put("action", bind ? "bind" : "login").put("captcha_token", token).put("email", email);
            }
            String code = EMAIL_CODES.get(email);
            if (code == null || !code.equals(r.param("captcha_code"))) {
                throw new Failure(CODE_FAILED, "verification code failed");
            }
            EMAIL_CODES.remove(email);
            if (owner != null) {
                return session(owner, false, r);
            }
            if (target != null && target.email != null) {
                throw new Failure(ACCOUNT_BOUND, "this account has already been bound");
            }
            Account a = target != null ? target : create();
            a.email = email;
            a.emailByCode = true;
            return session(a, target == null, r);
        }
    }

    /** A social id ("platform:uid") with its platform token: a login, or with an fpid a binding. */
    private static JSONObject loginWithSns(StubServer.Request r) throws Exception {
        String platformId = r.param("platform_id");
        int colon = platformId == null ? -1 : platformId.indexOf(':');
        if (colon <= 0 || colon == platformId.length() - 1) {
            throw new Failure(WRONG_PLATFORM_ID, "incorrect platform id");
        }
        String platform = platformId.substring(0, colon);
        String uid = platformId.substring(colon + 1);
        String token = r.param("access_token");
        synchronized (LOCK) {
            if (!issuedFor(platform, uid, token)) {
                throw new Failure(INVALID_PLATFORM_TOKEN, "platform token invalid");
            }
            Account owner = bySocial(platform, uid);
            Account target = bindTarget(r);
            if (owner != null) {
                return session(owner, false, r);
            }
            if (target != null && target.social.containsKey(platform)) {
                throw new Failure(ACCOUNT_BOUND, "this account has already been bound");
            }
            Account a = target != null ? target : create();
            a.social.put(platform, new String[]{uid, r.param("platform_name") == null ? "" : r.param("platform_name")});
            return session(a, target == null, r);
        }
    }

    /**
     * Whether the token of a social id was handed out for it: by its sign-in service (Facebook Login's access token
     * for fb, Play Games' server auth code for google-pgs), by the CGID server (a code for cgid) or by this passport
     * (a CGSID code); for other platforms any token that is not empty. Called holding LOCK.
     */
    private static boolean issuedFor(String platform, String uid, String token) {
        if (empty(token)) {
            return false;
        }
        switch (platform) {
            case "fb":
                return uid.equals(LoginManager.userOfToken(token));
            case "google-pgs":
                return uid.equals(GamesSignInClient.playerOfCode(token));
            case "cgsid":
                return token.equals(CGS_CODES.get(uid));
            case "cgid":
                return CgidRoutes.proves(uid, token);
            default:
                return true;
        }
    }

    /** A Play Games server auth code of the player bound to the account, for the game's server to use. */
    private static JSONObject reportUserExtraSocial(StubServer.Request r) throws Exception {
        String playerId = String.valueOf(r.param("player_id"));
        synchronized (LOCK) {
            Account a = BY_FPID.get(String.valueOf(r.param("fpid")));
            String[] pgs = a == null ? null : a.social.get("google-pgs");
            if (pgs == null || !pgs[0].equals(playerId)) {
                throw new Failure(PLATFORM_INFO_NOT_FOUND, "platform information is not found");
            }
            if (!issuedFor("google-pgs", playerId, r.param("auth_code"))) {
                throw new Failure(INVALID_PLATFORM_TOKEN, "platform token invalid");
            }
            return new JSONObject();
        }
    }

    // ---- codes ----

    private static JSONObject sendCaptcha(StubServer.Request r) throws Exception {
        String email = r.param("email");
        if (!"send_email".equals(r.param("channel"))) {
            throw new Failure(PARAMS_ERROR, "unknown channel " + r.param("channel"));
        }
        if (empty(email) || !email.contains("@")) {
            throw new Failure(WRONG_EMAIL, "invalid email");
        }
        synchronized (LOCK) {
            String token = r.param("captcha_token");
            String action = r.param("action");
            if (token != null) {
                if (!email.equals(CAPTCHA_TOKENS.remove(token))) {
                    throw new Failure(TOKEN_INVALID, "token is invalid");
                }
            } else if (empty(action)) {
                throw new Failure(PARAMS_ERROR, "no action");
            } else if (!"login".equals(action) && empty(r.param("fpid"))) {
                throw new Failure(EMPTY_FPID, "empty fpid");
            }
            int length = 6;
            if (!empty(r.param("length"))) {
                length = Math.max(4, Math.min(8, Integer.parseInt(r.param("length"))));
            }
            EMAIL_CODES.put(email, digits(length));
            return new JSONObject().put("email", email).put("length", length);
        }
    }

    private static JSONObject sendSmsCode(StubServer.Request r) throws Exception {
        String csc = r.param("csc");
        String mobile = r.param("mobile");
        if (empty(mobile) || empty(csc)) {
            throw new Failure(MOBILE_EMPTY, "mobile number is empty");
        }
        synchronized (LOCK) {
            boolean registered = byMobile(csc, mobile) != null;
            if ("1".equals(r.param("type")) && !registered) {
                throw new Failure(MOBILE_NOT_EXIST, "mobile number does not exist");
            }
            if ("0".equals(r.param("type")) && registered) {
                throw new Failure(MOBILE_EXISTED, "mobile has already been used");
            }
            SMS_CODES.put(csc + ":" + mobile, digits(6));
            return new JSONObject().put("result", mobile);
        }
    }

    private static JSONObject captchaValidation(StubServer.Request r) throws Exception {
        String key = r.param("csc") + ":" + r.param("mobile");
        synchronized (LOCK) {
            String code = SMS_CODES.get(key);
            if (code == null || !code.equals(r.param("code"))) {
                throw new Failure(CODE_FAILED, "verification code failed");
            }
            SMS_CODES.remove(key);
            String token = md5(key + "#" + code + "#" + (++sequence));
            SMS_TOKENS.put(token, key);
            return new JSONObject().put("token", token);
        }
    }

    // ---- passwords ----

    private static JSONObject resetPasswordMobile(StubServer.Request r) throws Exception {
        String key = r.param("csc") + ":" + r.param("mobile");
        synchronized (LOCK) {
            if (!key.equals(SMS_TOKENS.remove(String.valueOf(r.param("token"))))) {
                throw new Failure(TOKEN_INVALID, "token is invalid");
            }
            Account a = byMobile(r.param("csc"), r.param("mobile"));
            if (a == null) {
                throw new Failure(MOBILE_NOT_EXIST, "mobile number does not exist");
            }
            if (empty(r.param("password"))) {
                throw new Failure(PASSWORD_LENGTH, "empty password");
            }
            a.mobilePassword = r.param("password");
            return new JSONObject().put("fpid", a.fpid);
        }
    }

    /** Would mail a reset link: answers whose account the email is. */
    private static JSONObject resetPassword(StubServer.Request r) throws Exception {
        synchronized (LOCK) {
            Account a = byEmail(r.param("email"));
            if (a == null || a.emailPassword == null) {
                throw new Failure(EMAIL_NOT_FOUND, "unable to find email");
            }
            return new JSONObject().put("fpid", a.fpid);
        }
    }

    private static JSONObject changePassword(StubServer.Request r) throws Exception {
        String old = r.param("old_password");
        String next = r.param("new_password");
        synchronized (LOCK) {
            Account a = BY_FPID.get(r.param("fpid"));
            if (a == null) {
                throw new Failure(ACCOUNT_NOT_FOUND, "account not found");
            }
            boolean email = old != null && old.equals(a.emailPassword);
            boolean mobile = old != null && old.equals(a.mobilePassword);
            if (!email && !mobile) {
                throw new Failure(WRONG_PASSWORD, "incorrect password");
            }
            if (empty(next)) {
                throw new Failure(PASSWORD_LENGTH, "empty password");
            }
            if (next.equals(old)) {
                throw new Failure(PASSWORD_NOT_CHANGED, "new password is the old one");
            }
            if (email) {
                a.emailPassword = next;
            }
            if (mobile) {
                a.mobilePassword = next;
            }
            return new JSONObject().put("fpid", a.fpid);
        }
    }

    // ---- information ----

    /** The calling codes of a few regions, named in the request's language. */
    private static JSONObject countryCallingCode(StubServer.Request r) throws Exception {
        String[][] regions = {{"US", "1"}, {"GB", "44"}, {"DE", "49"}, {"JP", "81"}, {"KR", "82"}, {"CN", "86"}};
        Locale language = Locale.forLanguageTag(r.param("l") == null ? "en" : r.param("l").replace('_', '-'));
        JSONArray list = new JSONArray();
        for (String[] region : regions) {
            list.put(new JSONObject().put("country_name", new Locale("", region[0]).getDisplayCountry(language)).put("csc", region[1]));
        }
        return new JSONObject().put("data", list);
    }

    private static JSONObject accountInfo(StubServer.Request r) throws Exception {
        synchronized (LOCK) {
            Account a = sessionAccount(r);
            JSONObject info = describe(a);
            info.put("created_ts", a.createdTs);
            return info;
        }
    }

    private static JSONObject checkSession(StubServer.Request r) throws Exception {
        synchronized (LOCK) {
            Account a = sessionAccount(r);
            long left = (long) SESSIONS.get(r.param("session_key"))[1] - now();
            return new JSONObject().put("fpid", a.fpid).put("session_key", r.param("session_key")).put("session_expire_in", left);
        }
    }

    private static JSONObject checkSocialBindInfo(StubServer.Request r) throws Exception {
        String platformId = String.valueOf(r.param("platform_id"));
        int colon = platformId.indexOf(':');
        synchronized (LOCK) {
            Account a = colon <= 0 ? null : bySocial(platformId.substring(0, colon), platformId.substring(colon + 1));
            if (a == null) {
                throw new Failure(PLATFORM_INFO_NOT_FOUND, "platform information is not found");
            }
            return new JSONObject().put("fpid", a.fpid).put("platform_id", platformId);
        }
    }

    /** A CGSID (this account's id for the game's other services) with a code that lets it be bound or switched to. */
    private static JSONObject cgsidCode(StubServer.Request r) throws Exception {
        synchronized (LOCK) {
            Account a = sessionAccount(r);
            String[] cgsid = a.social.get("cgsid");
            if (cgsid == null) {
                cgsid = new String[]{md5("cgsid#" + a.fpid).substring(0, 16), ""};
                a.social.put("cgsid", cgsid);
            }
            String code = digits(8);
            CGS_CODES.put(cgsid[0], code);
            return new JSONObject().put("fpid", a.fpid).put("cgs_social_id", cgsid[0]).put("cgs_code", code);
        }
    }

    // ---- state ----

    private static Account create() {
        Account a = new Account(String.valueOf(nextFpid++));
        BY_FPID.put(a.fpid, a);
        return a;
    }

    /** The account a bind names with its fpid, or null for a login. */
    private static Account bindTarget(StubServer.Request r) throws Failure {
        String fpid = r.param("fpid");
        if (empty(fpid)) {
            return null;
        }
        Account a = BY_FPID.get(fpid);
        if (a == null) {
            throw new Failure(ACCOUNT_NOT_FOUND, "account not found");
        }
        return a;
    }

    private static Account sessionAccount(StubServer.Request r) throws Failure {
        Object[] session = SESSIONS.get(String.valueOf(r.param("session_key")));
        if (session == null) {
            throw new Failure(SESSION_NOT_FOUND, "session not found");
        }
        if ((long) session[1] < now()) {
            throw new Failure(SESSION_EXPIRED, "session expired");
        }
        if (!empty(r.param("fpid")) && !r.param("fpid").equals(session[0])) {
            throw new Failure(SESSION_NOT_FOUND, "session is not this account's");
        }
        return BY_FPID.get((String) session[0]);
    }

    private static Account byEmail(String email) {
        for (Account a : BY_FPID.values()) {
            if (email != null && email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    private static Account byMobile(String csc, String mobile) {
        for (Account a : BY_FPID.values()) {
            if (mobile != null && mobile.equals(a.mobile) && String.valueOf(csc).equals(a.csc)) {
                return a;
            }
        }
        return null;
    }

    private static Account bySocial(String platform, String uid) {
        for (Account a : BY_FPID.values()) {
            String[] id = a.social.get(platform);
            if (id != null && id[0].equals(uid)) {
                return a;
            }
        }
        return null;
    }

    /** A new session of the account, with what the account is bound to. */
    private static JSONObject session(Account a, boolean isNew, StubServer.Request r) throws Exception {
        String key = md5(a.fpid + "#" + r.param("guid") + "#" + (++sequence));
        SESSIONS.put(key, new Object[]{a.fpid, now() + SESSION_SECONDS});
        JSONObject data = describe(a);
        data.put("session_key", key);
        data.put("session_expire_in", SESSION_SECONDS);
        data.put("is_new", isNew);
        data.put("created_ts", String.valueOf(a.createdTs));
        data.put("bi_session_id", md5("bi#" + key));
        String[] cgid = a.social.get("cgid");
        if (cgid != null) {
            // an account bound to a CGID: a code the SDK trades at the CGID server for that CGID's info
            data.put("cg_code", CgidRoutes.code(cgid[0]));
        }
        return data;
    }

    /** The account's ids and bindings (fpid, email, mobile, csc, platform_ids, social_detail) and its age record. */
    private static JSONObject describe(Account a) throws Exception {
        JSONObject data = new JSONObject();
        data.put("fpid", a.fpid);
        data.put("email", a.email);
        data.put("mobile", a.mobile);
        data.put("csc", a.csc);
        JSONArray platformIds = new JSONArray();
        JSONArray detail = new JSONArray();
        List<String[]> entries = new ArrayList<>();
        for (Map.Entry<String, String[]> e : a.social.entrySet()) {
            entries.add(new String[]{e.getKey(), e.getValue()[0], e.getValue()[1]});
        }
        if (a.emailByCode) {
            entries.add(new String[]{"email_social", a.email, a.email});
        }
        if (a.mobile != null) {
            entries.add(new String[]{"mobile", a.mobile, ""});
        }
        for (String[] e : entries) {
            platformIds.put(e[0] + ":" + e[1]);
            detail.put(new JSONObject().put(e[0], new JSONObject().put("social_id", e[1]).put("nick_name", e[2])));
        }
        data.put("platform_ids", platformIds);
        data.put("social_detail", detail);
        if (a.age != null) {
            data.put("compliance", new JSONObject().put("adult_status", a.age[0]).put("age_phase", a.age[1])
                    .put("consent_status", a.age[2]));
        }
        return data;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static String md5(String text) throws Exception {
        return CoreRoutes.md5(text);
    }
}

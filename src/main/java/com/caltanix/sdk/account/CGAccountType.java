/*
 * Lists the login account types. Each type is tied to a Group, which supplies the server API name,
 * and to a platform string. Static converters map types to and from strings and integer codes. The
 * mappings are not symmetric: fromString accepts aliases, the integers 7 and 8 both give Mobile,
 * and fromAccountType has no string for Cache.
 */
package com.caltanix.sdk.account;

import java.util.Locale;

public enum CGAccountType {

    // 快速游戏账户
    Express(Group.Express),
    /**
     * Express, Email and Mobile use the one-argument constructor, so their platform is "fp".
     */
    Email(Group.Email),
    /**
     * Email_Social has its own group, so getSocialType returns null for it even though its
     * platform is "email_social".
     */
    Email_Social(CGAccountType.Group.Email_Social, "email_social"),

    Mobile(Group.Mobile),
    /**
     * Cgid is in Group.Social, while Cgsid is in Social_Cgsid, whose API is "login_with_cgsid".
     */
    Cgid(Group.Social, "cgid"),
    // 社交类型且为cgsid
    Cgsid(Group.Social_Cgsid, "cgsid"),

    Facebook(Group.Social, "fb"),
    Naver(Group.Social, "naver"),
    Google(Group.Social, "google"),
    Googlepgs(Group.Social, "google-pgs"), // 谷歌 Play 游戏服务
    Twitter(Group.Social, "twitter"),
    /**
     * Cache's group has the same API string as Social, but Cache is a different group, so
     * getSocialType returns null for it.
     */
    Cache(Group.Cache, "cache"),
    Huawei(Group.Social, "huawei"),
    Platform(Group.Platform, "platform"),
    WeChat(Group.Social, "wx"),

    TapTap(Group.Social, "taptap"),

    QQ(Group.Social, "qq"),

    CNMedia(Group.CNMEDIA, "cn-media"),

    DouYin(Group.Social, "tt"),

    Alipay(CGAccountType.Group.Social, "alipay");

    /**
     * The API comes from the group, not the constant. For example, Facebook belongs to Social and
     * gives "login_with_sns", while Mobile belongs to Mobile and gives "signin".
     */
    public String getApi() {
        return group.api;
    }

    /**
     * Returns the enum constant name, not the platform: Facebook gives "Facebook" here, while
     * getSocialPlatform gives "fb". Every type outside Group.Social, including Cgsid, Cache and
     * Email_Social, gives null.
     */
    public String getSocialType() {
        if (group.equals(Group.Social)) {
            return name();
        }
        return null;
    }

    public String getSocialPlatform() {
        return platform;
    }

    public Group getGroup() {
        return group;
    }

    private final Group group;
    private final String platform;

    CGAccountType(Group group) {
        this.group = group;
        this.platform = "fp";
    }

    CGAccountType(Group group, String name) {
        this.group = group;
        this.platform = name;
    }

    /**
     * Matching ignores case and accepts aliases. "fb" and "facebook" both give Facebook, "tt" and
     * "douyin" give DouYin, and "wx" and "wechat" give WeChat. For example, "Google-PGS"
     * lowercases to "google-pgs" and returns Googlepgs. Null input or any unlisted string returns
     * null.
     */
    public static CGAccountType fromString(String str) {
        if (str == null) {
            return null;
        }
        switch (str.toLowerCase(Locale.getDefault())) {
            case "cgid":
                return Cgid;
            case "fb":
            case "facebook":
                return Facebook;
            case "naver":
                return Naver;
            case "google":
                return Google;
            // 谷歌 Play 游戏服务
            case "google-pgs":
            case "googlepgs":
                return Googlepgs;
            case "twitter":
                return Twitter;
            case "email":
                return Email;
            case "cn-media":
                return CNMedia;
            case "express":
                return Express;
            case "cache":
                return Cache;
            case "mobile":
                return Mobile;
            case "huawei":
                return Huawei;
            case "wx":
            case "wechat":
                return WeChat;
            case "taptap":
                return TapTap;
            case "qq":
                return QQ;
            case "tt":
            case "douyin":
                return DouYin;
            case "alipay":
                return Alipay;
            case "platform":
                return Platform;
            case "email_social":
                return Email_Social;
            case "cgsid":
                return Cgsid;
            default:
                return null;
        }
    }

    /**
     * Numbering has gaps (3, 5, 6, 12, 22, 24), and any unlisted value gives null.
     */
    public static CGAccountType fromAccountTypeInt(int accountTypeInt) {
        switch (accountTypeInt) {
            case 0:
                return Express;
            case 1:
                return Email;
            case 2:
                return Facebook;
            case 4:
                return WeChat;
            // Reverse mapping: both 7 and 8 give Mobile; fromAccountTypeInt(Mobile) returns 8.
            case 7:
            case 8:
                return Mobile;
            case 9:
                return Naver;
            case 10:
                return Google;
            case 11:
                return Cache;
            case 13:
                return Twitter;
            case 14:
                return Platform;
            case 15:
                return Huawei;
            case 16:
                return Cgid;
            case 17:
                return Googlepgs;
            case 18:
                return QQ;
            case 19:
                return TapTap;
            case 20:
                return CNMedia;
            case 21:
                return DouYin;
            case 23:
                return Alipay;
            case 25:
                return Email_Social;
            case 26:
                return Cgsid;
            default:
                return null;
        }
    }

    /**
     * Express, Email and Mobile return their lowercased names ("express", "email", "mobile")
     * instead of the platform "fp"; the listed types return their platform. Each returned string
     * maps back to the same type through fromString. Cache has no case and returns null, even
     * though fromString accepts "cache".
     */
    public static String fromAccountType(CGAccountType accountType) {
        if (accountType == null) {
            return null;
        }
        switch (accountType) {
            case Express:
                return Express.name().toLowerCase(Locale.getDefault());
            case Email:
                return Email.name().toLowerCase(Locale.getDefault());
            case Mobile:
                return Mobile.name().toLowerCase(Locale.getDefault());
            case Naver:
                return Naver.getSocialPlatform();
            case Google:
                return Google.getSocialPlatform();
            case Googlepgs:
                return Googlepgs.getSocialPlatform();
            case Twitter:
                return Twitter.getSocialPlatform();
            case Facebook:
                return Facebook.getSocialPlatform();
            case Platform:
                return Platform.getSocialPlatform();
            case Huawei:
                return Huawei.getSocialPlatform();
            case Cgid:
                return Cgid.getSocialPlatform();
            case WeChat:
                return WeChat.getSocialPlatform();
            case QQ:
                return QQ.getSocialPlatform();
            case TapTap:
                return TapTap.getSocialPlatform();
            case CNMedia:
                return CNMedia.getSocialPlatform();
            case DouYin:
                return DouYin.getSocialPlatform();
            case Alipay:
                return Alipay.getSocialPlatform();
            case Email_Social:
                return accountType.getSocialPlatform();
            case Cgsid:
                return accountType.getSocialPlatform();
            default:
                return null;
        }
    }

    /**
     * Every constant has a case, so -1 appears only for a constant that has no case here. A null
     * argument makes the switch throw NullPointerException, whereas the other converters return
     * null for null.
     */
    public static int fromAccountTypeInt(CGAccountType accountType) {
        switch (accountType) {
            case Express:
                return 0;
            case Email:
                return 1;
            case Mobile:
                return 8;
            case Naver:
                return 9;
            case Google:
                return 10;
            case Googlepgs:
                return 17;
            case Twitter:
                return 13;
            case Facebook:
                return 2;
            case Platform:
                return 14;
            case Huawei:
                return 15;
            case Cgid:
                return 16;
            case WeChat:
                return 4;
            case QQ:
                return 18;
            case TapTap:
                return 19;
            case CNMedia:
                return 20;
            case DouYin:
                return 21;
            case Alipay:
                return 23;
            case Email_Social:
                return 25;
            case Cgsid:
                return 26;
            case Cache:
                return 11;
            default:
                return -1;
        }
    }

    /**
     * Gives each group its server API name, and several groups share one. Email and Mobile both
     * use "signin", Express and Platform use "express_signin", and Social and Cache use
     * "login_with_sns". The groups must remain separate constants because getSocialType checks
     * group identity, not the API string.
     */
    public enum Group {
        Express("express_signin"),
        Email("signin"),
        Email_Social("loginWithEmail"),
        Mobile("signin"),
        // 社交账号
        Social("login_with_sns"),
        Social_Cgsid("login_with_cgsid"),
        Platform("express_signin"),
        CNMEDIA("login_with_channel"),
        Cache("login_with_sns"),
        ;

        private final String api;

        Group(String api) {
            this.api = api;
        }
    }
}

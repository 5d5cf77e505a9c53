/*
 * Holds the string keys used as request parameters and response fields in account calls, grouped
 * into parameter keys and method names.
 */
package com.caltanix.sdk.account.constant;

public class ConstantAccountUtils {
    public static final String STATUS = "status"; //服务器返回的 status, 用于判断返回状态

    public static final String GAME_ID = "game_id"; //请求参数game_id

    public static final String FPID = "fpid"; //用户ID

    public static final String SESSION_ID = "session_id"; //存储用户的session_id，接口请求使用

    public static final String COUNTRY_CODE = "country_code"; //地域信息: 缩写

    /**
     * Parameter names for credentials, language and age reporting.
     */
    public static class Key {
        public static final String SESSION_KEY = "session_key"; //用户凭证, 接口请求使用

        public static final String LANGUAGE_CODE = "language_code"; //提交服务器的语言代码

        public static final String AGE = "age"; //年龄

        public static final String AGE_VERSION = "age_version"; //年龄版本

        public static final String GUARDIAN_EMAIL = "guardian_email"; //邮箱
    }


    /**
     * Method-name values for account calls, kept apart from the parameter keys.
     */
    public static class Method {
        public static final String GET_ACCOUNT_INFO = "get_account_info"; //获取账号信息; 检查账号
        public static final String REPORTING_AGE = "reporting_age"; //报备年龄
        public static final String SEND_ACCREDIT_EMAIL = "send_accredit_email"; //发送监护人邮箱

        public static final String REPORT_USER_EXTRA_SOCIAL = "report_user_extra_social"; //上传用户社交平台数据
    }
}

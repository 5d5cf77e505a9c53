/*
 * Holds an account's identity, linked social accounts, deletion status and compliance flags, and
 * converts them between two JSON forms. parseAccountInfo reads an org.json object into a new
 * instance with its nested SocialDetail, DeleteInfo and Compliance beans, and toJsonString writes
 * the instance out as a Gson JSON string. The two forms differ in shape. Input nests each social
 * entry under its platform key and reads deletion data from "remove_user_global" or "remove_user".
 * Output writes flat social entries and a "delete_info" object. Parsing errors are logged rather
 * than thrown.
 */
package com.caltanix.sdk.account.bean;

import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.removal.CGAccountRemoveGeneralStatus;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGAccountInfo implements Proguard {
    //cgid
    private String fpid;
    //cgid邮箱地址
    private String email;

    /** 账号注销相关字段 */
    private DeleteInfo deleteInfo;

    //手机号码
    private String mobile;
    //绑定关系
    private List<SocialDetail> socialDetail;

    /** 合规相关字段 */
    private Compliance compliance;

    public String getFpid() {
        return fpid;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public List<SocialDetail> getSocialDetail() {
        return socialDetail;
    }

    public void setSocialDetail(List<SocialDetail> socialDetail) {
        this.socialDetail = socialDetail;
    }

    public DeleteInfo getDeleteInfo() {
        return deleteInfo;
    }

    public void setDeleteInfo(DeleteInfo deleteInfo) {
        this.deleteInfo = deleteInfo;
    }

    public Compliance getCompliance() {
        return compliance;
    }

    public void setCompliance(Compliance compliance) {
        this.compliance = compliance;
    }

    /**
     * Writes only the non-null top-level fields, so a newly constructed instance gives "{}". After
     * parseAccountInfo, strings missing from the input are empty rather than null, so they are
     * written as "". The compliance ints are always written once the compliance object exists,
     * including their 0 defaults.
     */
    public String toJsonString() {
        JsonObject jsonObject = new JsonObject();
        if (fpid != null) {
            jsonObject.addProperty("fpid", fpid);
        }
        if (email != null) {
            jsonObject.addProperty("email", email);
        }
        if (mobile != null) {
            jsonObject.addProperty("mobile", mobile);
        }
        if (socialDetail != null) {
            JsonArray jsonArray = new JsonArray();
            for (SocialDetail item : socialDetail) {
                // Null list entries are dropped, so the output array can be shorter than the list.
                // An entry with neither type nor nick name still becomes an empty object.
                if (item == null) {
                    continue;
                }
                JsonObject itemObject = new JsonObject();
                if (item.getType() != null) {
                    // The "type" value is whatever CGAccountType.fromAccountType returns for the
                    // enum, not the enum's name.
                    itemObject.addProperty("type", CGAccountType.fromAccountType(item.getType()));
                }
                if (item.getNickName() != null) {
                    itemObject.addProperty("nick_name", item.getNickName());
                }
                jsonArray.add(itemObject);
            }
            jsonObject.add("social_detail", jsonArray);
        }

        if (deleteInfo != null) {
            jsonObject.add("delete_info", getDeleteObject());
        }

        if (compliance != null) {
            JsonObject complianceObject = new JsonObject();
            complianceObject.addProperty("adult_status", compliance.getAdult());
            complianceObject.addProperty("age_phase", compliance.getAgePhase());
            complianceObject.addProperty("consent_status", compliance.getConsentStatus());
            complianceObject.addProperty("aa_status", compliance.getAaStatus());
            jsonObject.add("compliance", complianceObject);
        }

        return jsonObject.toString();
    }

    /**
     * Builds the "delete_info" object. Code is always written because it is a primitive: it is 0
     * on a bare DeleteInfo, or -99 when parsing found a deletion block without a code. The null
     * guard returns an empty object, though toJsonString only calls this when deleteInfo is set.
     */
    private JsonObject getDeleteObject() {
        JsonObject jsonObject = new JsonObject();
        if (deleteInfo == null) return jsonObject;

        jsonObject.addProperty("code", deleteInfo.getCode());

        if (deleteInfo.getCodeGeneral() != null) {
            // statusToInt turns the enum back into an int, reversing the getStatusFromInt call
            // made while parsing.
            jsonObject.addProperty("code_general", CGAccountRemoveGeneralStatus.statusToInt(deleteInfo.getCodeGeneral()));
        }

        if (deleteInfo.getDelayTime() != null) {
            jsonObject.addProperty("delay_time", deleteInfo.getDelayTime());
        }

        if (deleteInfo.getSurplusTime() != null) {
            jsonObject.addProperty("surplus_time", deleteInfo.getSurplusTime());
        }

        if (deleteInfo.getApplicationTime() != null) {
            jsonObject.addProperty("application_time", deleteInfo.getApplicationTime());
        }

        if (deleteInfo.getDeleteTime() != null) {
            jsonObject.addProperty("delete_time", deleteInfo.getDeleteTime());
        }

        return jsonObject;
    }

    /**
     * One linked account. Type is the platform key converted with CGAccountType.fromString during
     * parsing, and nickName is that entry's "nick_name". Entries whose value was not an object
     * keep both fields null.
     */
    public static class SocialDetail {
        private CGAccountType type;
        private String nickName;

        public CGAccountType getType() {
            return type;
        }

        public void setType(CGAccountType type) {
            this.type = type;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }
    }


    /**
     *  合规信息数据
     */
    public static class Compliance {

        // 成年状态
        private int adult;
        private int agePhase;
        private int consentStatus;
        private int aaStatus;

        public int getAgePhase() {
            return agePhase;
        }

        public void setAgePhase(int agePhase) {
            this.agePhase = agePhase;
        }

        public int getConsentStatus() {
            return consentStatus;
        }

        public void setConsentStatus(int consentStatus) {
            this.consentStatus = consentStatus;
        }

        public int getAdult() {
            return adult;
        }

        public void setAdult(int adult) {
            this.adult = adult;
        }

        public int getAaStatus() {
            return aaStatus;
        }

        public void setAaStatus(int aaStatus) {
            this.aaStatus = aaStatus;
        }
    }

    /**
     *  注销相关数据
     */
    public static class DeleteInfo {

        /**
         * Raw deletion code from the payload; parsing stores -99 when the block lacks the key.
         */
        private int code;

        private CGAccountRemoveGeneralStatus codeGeneral;

        private String delayTime;

        private String surplusTime;
        //全球账号注销申请时间
        private String applicationTime;
        //全球账号完成删除时间
        private String deleteTime;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public CGAccountRemoveGeneralStatus getCodeGeneral() {
            return codeGeneral;
        }

        public void setCodeGeneral(CGAccountRemoveGeneralStatus codeGeneral) {
            this.codeGeneral = codeGeneral;
        }

        public String getDelayTime() {
            return delayTime;
        }

        public void setDelayTime(String delayTime) {
            this.delayTime = delayTime;
        }

        public String getSurplusTime() {
            return surplusTime;
        }

        public void setSurplusTime(String surplusTime) {
            this.surplusTime = surplusTime;
        }

        public String getApplicationTime() {
            return applicationTime;
        }

        public void setApplicationTime(String applicationTime) {
            this.applicationTime = applicationTime;
        }

        public String getDeleteTime() {
            return deleteTime;
        }

        public void setDeleteTime(String deleteTime) {
            this.deleteTime = deleteTime;
        }
    }

    /**
     * Returns null only for null input; otherwise it returns an instance, even if an exception
     * stopped parsing. Parts are filled in order, so a failure leaves the later ones unset. For
     * example, a social_detail element that is not an object, or has no keys, throws inside the
     * loop, and socialDetail, deleteInfo and compliance then stay null.
     */
    public static CGAccountInfo parseAccountInfo(JSONObject accountInfo) {
        if (accountInfo == null) {
            return null;
        }

        CGAccountInfo cgAccountInfo = new CGAccountInfo();
        try {
            // optString yields "" for a missing key, so these three fields are non-null after
            // parsing.
            cgAccountInfo.setFpid(accountInfo.optString("fpid"));
            cgAccountInfo.setEmail(accountInfo.optString("email"));
            cgAccountInfo.setMobile(accountInfo.optString("mobile"));

            JSONArray socialDetail = accountInfo.optJSONArray("social_detail");
            // The list is created even when the array is absent, so a successful parse gives an
            // empty list rather than null.
            List<CGAccountInfo.SocialDetail> socialDetails = new ArrayList<>();
            if (socialDetail != null) {
                for (int i = 0; i < socialDetail.length(); i++) {
                    JSONObject item = socialDetail.optJSONObject(i);
                    // Each element is expected to be an object whose single key names the
                    // platform, for example {"mobile":{"nick_name":"a","social_id":"123"}}. Only
                    // the first key that keys() returns is read.
                    String key = item.keys().next();
                    JSONObject socialValue = item.optJSONObject(key);
                    SocialDetail socialDetailItem = new SocialDetail();
                    if (socialValue != null) {
                        socialDetailItem.setType(CGAccountType.fromString(key));
                        socialDetailItem.setNickName(socialValue.optString("nick_name"));

                        // For the mobile entry, its social_id replaces the top-level "mobile" read
                        // earlier; in the example, mobile becomes "123". This step must therefore
                        // stay after the top-level read.
                        if ("mobile".equals(key)){
                            cgAccountInfo.setMobile(socialValue.optString("social_id"));
                        }
                    }
                    socialDetails.add(socialDetailItem);
                }
            }
            cgAccountInfo.setSocialDetail(socialDetails);

            /* 注销 */
            JSONObject delete_global = accountInfo.optJSONObject("remove_user_global");
            // The global removal block takes precedence. "remove_user" is read only when
            // "remove_user_global" is absent or not an object.
            if (delete_global == null){
                delete_global = accountInfo.optJSONObject("remove_user");
            }
            // DeleteInfo is always set, so toJsonString writes "delete_info" for every fully
            // parsed instance. When neither block exists, that object is just {"code":0}.
            DeleteInfo deleteInfo = new DeleteInfo();
            if (delete_global != null) {
                deleteInfo.setCode(delete_global.optInt("code", -99));
                // When "code_general" is missing, -99 is passed to getStatusFromInt, and the
                // resulting status is whatever that method maps it to.
                deleteInfo.setCodeGeneral(
                        CGAccountRemoveGeneralStatus.getStatusFromInt(delete_global.optInt("code_general", -99)));
                deleteInfo.setDelayTime(delete_global.optString("delay_time"));
                deleteInfo.setSurplusTime(delete_global.optString("surplus_time"));
                deleteInfo.setApplicationTime(delete_global.optString("application_time"));
                deleteInfo.setDeleteTime(delete_global.optString("delete_time"));
            }
            cgAccountInfo.setDeleteInfo(deleteInfo);


            /* 合规 */
            JSONObject compliance = accountInfo.optJSONObject("compliance");
            // Like DeleteInfo, Compliance is always set. Missing keys become 0 through optInt, so
            // an absent "compliance" block serialises as four zero values.
            Compliance complianceInfo = new Compliance();
            if (compliance != null) {
                complianceInfo.setAdult(compliance.optInt("adult_status"));
                complianceInfo.setAgePhase(compliance.optInt("age_phase"));
                complianceInfo.setConsentStatus(compliance.optInt("consent_status"));
                complianceInfo.setAaStatus(compliance.optInt("aa_status", 0));
            }
            cgAccountInfo.setCompliance(complianceInfo);

        } catch (Exception e) {
            // The exception is only reported, as an error-level RUM log, and the caller still
            // receives the partly filled instance.
            LogUtil.terminal(new CGNormalReportLog.Builder("CGAccountInfo", CGBaseLogBean.ACCOUNT_MODULE)
                    .logType(CGLog.LogType.rum)
                    .methodName("getAccountInfo")
                    .logLevel(CGLog.LogLevel.e)
                    .logs("getAccountInfo Exception:" + e.getMessage())
                    .build());
        }
        return cgAccountInfo;
    }

}

/*
 * Carries the data used to verify a user's identity or to request an email code before account
 * removal, and converts it to and from JSON. Parsing reads region with getInt, so a missing or
 * non-numeric region throws JSONException and the method returns null. Every other key is copied
 * only when present, which leaves fields null or 0 otherwise. toJsonString always writes region
 * and codeLength, writes account_type and email only when they are set, and never writes the two
 * ID-card fields.
 */
package com.caltanix.sdk.account.removal;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccountType;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CGRemovalAccountVerifyData {

  private CGAccountRegion region;
  private CGAccountType accountType;
  private String idCardName;
  private String idCardNumber;
  private String email;
  /**
   * Stays 0 when codeLength is absent, and it is always serialized, so an unset value goes out as
   * 0.
   */
  private int codeLength;

  public CGAccountRegion getRegion() {
    return region;
  }

  public void setRegion(CGAccountRegion region) {
    this.region = region;
  }

  public CGAccountType getAccountType() {
    return accountType;
  }

  public void setAccountType(CGAccountType accountType) {
    this.accountType = accountType;
  }

  public String getIdCardNumber() {
    return idCardNumber;
  }

  public void setIdCardNumber(String idCardNumber) {
    this.idCardNumber = idCardNumber;
  }

  public String getIdCardName() {
    return idCardName;
  }

  public void setIdCardName(String idCardName) {
    this.idCardName = idCardName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public int getCodeLength() {
    return codeLength;
  }

  public void setCodeLength(int codeLength) {
    this.codeLength = codeLength;
  }

  public static CGRemovalAccountVerifyData getCGRemovalAccountVerifyData(String jsonString){
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      CGRemovalAccountVerifyData data = new CGRemovalAccountVerifyData();
      data.setRegion(CGAccountRegion.getRegion(jsonObject.getInt("region")));
      data.setAccountType(CGAccountType.fromAccountTypeInt(jsonObject.optInt("account_type")));
      if (jsonObject.has("idCardName")) {
        data.setIdCardName(jsonObject.getString("idCardName"));
      }
      if (jsonObject.has("idCardNumber")) {
        data.setIdCardNumber(jsonObject.getString("idCardNumber"));
      }
      if (jsonObject.has("email")) {
        data.setEmail(jsonObject.getString("email"));
      }
      if (jsonObject.has("codeLength")) {
        // Even after has() succeeds, optInt does not throw: a string "6" is coerced to 6, while
        // "abc" gives 0.
        data.setCodeLength(jsonObject.optInt("codeLength"));
      }
      return data;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  public String toJsonString() {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("region", CGAccountRegion.regionToInt(region));
    // A null accountType is simply left out here, so callers need not set one before serializing.
    if(accountType!=null){
      jsonObject.addProperty("account_type", accountType.name());
    }
    if (!TextUtils.isEmpty(email)) {
      jsonObject.addProperty("email", email);
    }
    jsonObject.addProperty("codeLength", codeLength);

    return jsonObject.toString();
  }

}

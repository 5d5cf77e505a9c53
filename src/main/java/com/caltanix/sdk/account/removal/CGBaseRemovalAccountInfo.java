/*
 * Holds the identity details sent with an account-removal request and converts them to and from
 * JSON. getCGBaseRemovalAccountInfo reads with org.json's opt methods, so an absent key becomes 0
 * or an empty string instead of an error. It returns null when the text does not parse as a JSON
 * object. toJsonString builds a Gson JsonObject that always has region, account_type and fpid and
 * leaves out email, emailCode, idCardName, idCardNumber and mobile when they are empty. The name
 * and ID number are stored under the idCardName and idCardNumber keys.
 */
package com.caltanix.sdk.account.removal;

import android.text.TextUtils;

import com.caltanix.sdk.account.CGAccountType;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CGBaseRemovalAccountInfo {

  private String fpid;
  /**
   * Mobile phone number of the user.
   */
  private String mobile;
  /**
   * ID number of the user.
   */
  private String idNumber;
  /**
   * User's name.
   */
  private String name;
  /**
   * Account type of one specific user.
   */
  private CGAccountType accountType;
  /**
   * User's email.
   */
  private String email;
  /**
   * The verification code sent by email.
   */
  private String emailCode;
  /**
   * Region type the user used.
   */
  private CGAccountRegion region;

  public CGAccountRegion getRegion() {
    return region;
  }

  public void setRegion(CGAccountRegion region) {
    this.region = region;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getEmailCode() {
    return emailCode;
  }

  public void setEmailCode(String emailCode) {
    this.emailCode = emailCode;
  }

  public String getFpid() {
    return fpid;
  }

  public void setFpid(String fpid) {
    this.fpid = fpid;
  }

  public CGAccountType getAccountType() {
    return accountType;
  }

  public void setAccountType(CGAccountType acountType) {
    this.accountType = acountType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getIdNumber() {
    return idNumber;
  }

  public void setIdNumber(String idNumber) {
    this.idNumber = idNumber;
  }

  public String getMobile() {
    return mobile;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }


  public static CGBaseRemovalAccountInfo getCGBaseRemovalAccountInfo(String jsonString) {
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      CGBaseRemovalAccountInfo accountInfo = new CGBaseRemovalAccountInfo();
      // A missing region key reads as 0, and that 0 goes to getRegion like any other value.
      accountInfo.setRegion(CGAccountRegion.getRegion(jsonObject.optInt("region", 0)));
      accountInfo.setAccountType(
          CGAccountType.fromAccountTypeInt(jsonObject.optInt("account_type")));
      // A missing key gives an empty string here, which toJsonString then drops, so an absent
      // email stays absent after a round trip.
      accountInfo.setEmail(jsonObject.optString("email"));
      accountInfo.setEmailCode(jsonObject.optString("emailCode"));
      accountInfo.setFpid(jsonObject.optString("fpid"));
      accountInfo.setName(jsonObject.optString("idCardName"));
      accountInfo.setMobile(jsonObject.optString("mobile"));
      accountInfo.setIdNumber(jsonObject.optString("idCardNumber"));
      return accountInfo;
    } catch (JSONException e) {
      // A parse failure is only printed, so callers must handle the null returned below.
      e.printStackTrace();
    }
    return null;
  }

  public String toJsonString() {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("region", CGAccountRegion.regionToInt(region));
    // accountType must be set before this is called, because name() is called on it; it is written
    // as the enum constant's name.
    jsonObject.addProperty("account_type", accountType.name());
    if (!TextUtils.isEmpty(email)) {
      jsonObject.addProperty("email", email);
    }
    if (!TextUtils.isEmpty(emailCode)) {
      jsonObject.addProperty("emailCode", emailCode);
    }
    // fpid is written unconditionally, unlike the optional strings around it, so an empty or unset
    // value still shows up in the output.
    jsonObject.addProperty("fpid", fpid);
    if (!TextUtils.isEmpty(name)) {
      jsonObject.addProperty("idCardName", name);
    }
    if (!TextUtils.isEmpty(idNumber)) {
      jsonObject.addProperty("idCardNumber", idNumber);
    }
    if (!TextUtils.isEmpty(mobile)) {
      jsonObject.addProperty("mobile", mobile);
    }
    return jsonObject.toString();
  }
}

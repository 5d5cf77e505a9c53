package com.caltanix.sdk.account.removal;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.account.CGAccountType;

import java.util.List;

/**
 * Receives results of the calls made through CGAccountRemoval; registered with
 * setRemoveAccountDelegate.
 */
public interface CGRemoveAccountDelegate {

  /**
   * Registered callback function for {@link CGAccountRemoval#requestAccountRemovalStatus()}.
   *
   * @param accountRemovalDetailInfoJson  The account removal status information in json format.
   * @param statusInt  Account removal status.
   *                   Please refer to {@link CGAccountRemoveGeneralStatus} enum class for more
   *                   information.
   * @param error CGError
   */
  void onRequestAccountRemovalStatusCallback(String accountRemovalDetailInfoJson,
      CGAccountRemoveGeneralStatus statusInt,int code,
      CGError error);

  /**
   * Registered callback function for {@link CGAccountRemoval#revokeAccountRemoval()}.
   *
   * @param responseMessage  Message generated due to the function call.
   * @param status CGAccountRemoveGeneralStatus
   * @param error CGError
   */
  void onRevokeAccountRemovalCallback(String responseMessage,
      CGAccountRemoveGeneralStatus status,
      int code,
      CGError error);


  /**
   * Result of verifyUserIdentity; accountInfo carries the verified details used for the later
   * removeAccount call.
   */
  void onVerifyUserIdentityCallback(CGBaseRemovalAccountInfo accountInfo,
      CGError error);

  /**
   * Registered callback function for {@link CGAccountRemoval#removeAccount(CGBaseRemovalAccountInfo)}.
   *
   * @param responseMessage  Message generated due to the function call.
   * @param status status of remove Account CGAccountRemoveGeneralStatus
   * @param error CGError
   */
  void onRemoveAccountCallback(String responseMessage,
      CGAccountRemoveGeneralStatus status,
      int code,
      CGError error);

  /**
   * Registered callback function for {@link CGAccountRemoval#requestDeleteAccountEmailVerificationCode(CGRemovalAccountVerifyData)}.
   *
   * @param accountInfo CGBaseRemovalAccountInfo
   * @param error CGError
   */
  void onRequestDeleteAccountEmailVerificationCodeCallback(
      CGBaseRemovalAccountInfo accountInfo,
      CGError error);

  /**
   * Registered callback function for {@link CGAccountRemoval#requestAvailableSocialList(List)}.
   *
   * @param accountRemovalSocialTypeList  List of available account types.
   * @param error CGError
   */
  void onRequestValidSocialListCallback(List<CGAccountType> accountRemovalSocialTypeList,
      CGError error);

  /**
   * UI callback for the account delete process.
   * @param error CGError
   * @param deleteType step type
   */
  void onUserAccountDeleteProcessUICallback(CGError error, String deleteType);
}

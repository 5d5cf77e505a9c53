/*
 * Exposes account removal as static methods that hold no state of their own. Every method except
 * showRevokeAccountView fetches CGRemoveAccountManager through getInstance() and passes its
 * argument along unchanged. Only getAccountRemovalDetailInfo hands back a value. The others are
 * void, and the CGRemoveAccountDelegate docs link each of the status, revoke, social-list, remove
 * and email-code calls to a callback, so those results reach callers through the delegate
 * registered with setRemoveAccountDelegate.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.account.removal.CGRemovalAccountDialogUtils;
import com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;

import java.util.List;

/**
 * Static entry point for account removal; every call is forwarded to
 * {@link CGRemoveAccountManager}.
 */
public class CGAccountRemoval {

  public static void requestAccountRemovalStatus() {
    CGRemoveAccountManager.getInstance().requestAccountRemovalStatus();
  }

  public static void revokeAccountRemoval() {
    CGRemoveAccountManager.getInstance().revokeAccountRemoval();
  }

  public static void requestAvailableSocialList(List<CGAccountType> accountTypes) {
    CGRemoveAccountManager.getInstance().requestAvailableSocialList(accountTypes);
  }

  public static void verifyUserIdentity(
      com.caltanix.sdk.account.removal.CGRemovalAccountVerifyData cgRemovalAccountVerifyData) {
    CGRemoveAccountManager.getInstance().verifyUserIdentity(cgRemovalAccountVerifyData);
  }

  public static void removeAccount(
      com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo removalAccountInfo) {
    CGRemoveAccountManager.getInstance().removeAccount(removalAccountInfo);
  }

  /**
   * The delegate is handed over without any null check, so how a null delegate is treated depends
   * entirely on the manager.
   */
  public static void setRemoveAccountDelegate(
      com.caltanix.sdk.account.removal.CGRemoveAccountDelegate delegate) {
    CGRemoveAccountManager.getInstance().setRemoveAccountDelegate(delegate);
  }

  /**
   * No request is made here; the value returned is whatever the manager currently holds.
   */
  public static com.caltanix.sdk.account.removal.CGAccountRemovalDetailInfo getAccountRemovalDetailInfo() {
    return CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
  }

  /**
   * Unlike the other methods, this skips the manager and always passes a fixed false to the dialog
   * helper.
   */
  public static void showRevokeAccountView() {
    CGRemovalAccountDialogUtils.showRevokeAccountView(false);
  }

  public static void setRemoveProcessObserver(
      com.caltanix.sdk.account.removal.cn.OnClickUserCenterDeleteAction onClickUserCenterDeleteAction) {
    CGRemoveAccountManager.getInstance()
                          .setRemoveProcessObserver(onClickUserCenterDeleteAction);
  }

  public static void continueDeleteAccountProcess(
      com.caltanix.sdk.account.removal.cn.CGSRemoveAccountProcessData removeAccountProcessData) {
    CGRemoveAccountManager.getInstance()
                          .continueDeleteAccountProcess(removeAccountProcessData);
  }

  public static void setupUserCenterConfig(
      com.caltanix.sdk.account.bean.CGSUserCenterConfig userCenterConfig) {
    CGRemoveAccountManager.getInstance().setupUserCenterConfig(userCenterConfig);
  }

  public static void requestDeleteAccountEmailVerificationCode(CGRemovalAccountVerifyData data) {
    CGRemoveAccountManager.getInstance().requestDeleteAccountEmailVerificationCode(data);
  }
}

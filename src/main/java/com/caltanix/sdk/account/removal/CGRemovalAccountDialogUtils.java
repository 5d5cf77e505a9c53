/*
 * Shows the dialog that lets a user in the middle of account removal either withdraw it or keep it
 * going. Before building the dialog it runs guards in a fixed order: IS_CHINA, login, Removing
 * status and removal details. Each failed guard reports to CGRemoveAccountManager and sends a
 * result through onRevokeAccountRemovalCallback. The dialog's buttons then call back into the same
 * manager, mainly to revoke, reload the user center and deliver a result.
 */
package com.caltanix.sdk.account.removal;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountError;
import com.caltanix.sdk.account.removal.global.CGRemoveAccountManager;
import com.caltanix.sdk.utils.ResourceUtils;
import com.caltanix.sdk.utils.ToastUtil;

public class CGRemovalAccountDialogUtils {

    /**
     * 显示撤回注销画面
     */
    public static void showRevokeAccountView(boolean isFirst) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity != null) {
            // All work runs on the UI thread because it builds views; with no current activity
            // nothing runs and no callback is made.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When IS_CHINA is false, the result carries CGMethodNotImplemented, while the
                    // report passes CGError.ParamsError as its error.
                    if (!ContextConstantUtils.IS_CHINA) {
                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        // Every early exit sends status Unknown, code -99, the current user id and
                        // an error.
                        accountRemovalBean.accountRemoveStatus = -99;
                        accountRemovalBean.error = CGError.CGMethodNotImplemented;
                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView start Request ,But the Chinese version does not support it :" + accountRemovalBean.error.toJsonString(), null, CGError.ParamsError);
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        return;
                    }
                    //如果还未登录
                    if (!CGAccount.getInstance().isUserLoggedIn()) {
                        CGError error = CGError.UserNotLoggedIn;
                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView error:" + error.toJsonString());
                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        accountRemovalBean.accountRemoveStatus = -99;
                        accountRemovalBean.error = error;
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        return;
                    }
                    //如果当前状态不是注销中
                    if (!CGAccountRemoveGeneralStatus.Removing.equals(CGRemoveAccountManager.removeStatusCodeGeneral)) {
                        CGError error = CGAccountError.CurrentAccountStatus();
                        CGRemoveAccountManager.getInstance().reportToRum("revokeAccountRemoval error:" + error.toJsonString(), null, error);
                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        accountRemovalBean.accountRemoveStatus = -99;
                        accountRemovalBean.error = error;
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        return;
                    }
                    CGAccountRemovalDetailInfo detailInfo = CGRemoveAccountManager.getInstance().getAccountRemovalDetailInfo();
                    if (detailInfo == null) {
                        AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                        accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                        accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                        accountRemovalBean.accountRemoveStatus = -99;
                        accountRemovalBean.error = CGAccountError.MissingDeletionDetails();
                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView error:" + accountRemovalBean.error.toJsonString(), null, accountRemovalBean.error);
                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                        return;
                    }
                    CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView start:");

                    // deleteTime, applicationTime and surplusTime fill the three %s slots in that
                    // order, and Html.fromHtml renders the markup below.
                    String applicationTime = detailInfo.applicationTime;
                    String str2 = String.format("<font color=#e64340>永久注销时间：%s</font><br/><br/><font color=#878D96>您于%s提交了注销账号的申请，该账号下全部权益和信息将于</font><font color=#e64340>%s天</font><font color=#878D96>后被删除，且无法恢复。</font><br/><br/>" +
                            "<font color=#878D96>您是否要撤回注销，继续游玩游戏？</font>", detailInfo.deleteTime, applicationTime, detailInfo.surplusTime);

                    // Layout and view ids are looked up by name at run time. The layout must
                    // define title_tx, left_tv, right_tv, warning_tx and close_button, or the
                    // views below are null.
                    int dd_removal_account_dialog = ResourceUtils.getLayoutId(activity, "dd_removal_account_dialog");
                    View view = LayoutInflater.from(activity).inflate(dd_removal_account_dialog, null);

                    int title_ID = ResourceUtils.getId(activity, "title_tx");
                    int continue_ID = ResourceUtils.getId(activity, "left_tv");
                    int outRegistration_ID = ResourceUtils.getId(activity, "right_tv");
                    int content_ID = ResourceUtils.getId(activity, "warning_tx");
                    int close_ID = ResourceUtils.getId(activity, "close_button");
                    TextView txtTitle = view.findViewById(title_ID);
                    TextView txtReport = view.findViewById(continue_ID);
                    TextView txtoutRegistration = view.findViewById(outRegistration_ID);
                    TextView txtContent = view.findViewById(content_ID);
                    ImageButton btnClose = view.findViewById(close_ID);

                    String title = "提示";
                    String report = "继续注销";
                    txtTitle.setText(title);
                    txtReport.setText(report);
                    // The revoke button is always visible; only one of continue and close is
                    // shown.
                    txtReport.setVisibility(isFirst ? View.GONE : View.VISIBLE);
                    btnClose.setVisibility(isFirst ? View.VISIBLE : View.GONE);
                    txtoutRegistration.setText(ResourceUtils.getString(activity, "fp__account_revoke"));
                    txtContent.setText(Html.fromHtml(str2));


                    int themeID = ResourceUtils.getStyleId(activity, "fp__dialog_fullscreen");

                    final Dialog dialog = new Dialog(activity, themeID);
                    dialog.setContentView(view);
                    dialog.getWindow().setWindowAnimations(ResourceUtils.getStyleId(activity, "popwin_anim"));
                    // Neither outside touches nor the back key can dismiss the dialog, so each
                    // exit path runs its callback or its reload.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // Fullscreen flags and immersive-sticky system UI stop the dialog from
                        // bringing back the status and navigation bars.
                        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                    dialog.show();
                    // Closing only dismisses the dialog and reloads the user center, so no result
                    // reaches onRevokeAccountRemovalCallback on this path.
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            CGRemoveAccountManager.getInstance().reloadDDUserCenter();
                        }
                    });

                    //继续注销
                    txtReport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Continuing the removal reports the result as CGUserCancels, after
                            // which the dialog is dismissed and the user center reloaded.
                            AccountRemovalBean accountRemovalBean = new AccountRemovalBean();
                            accountRemovalBean.fpid = ContextConstantUtils.getUserId();
                            accountRemovalBean.accountRemoveGeneralStatus = CGAccountRemoveGeneralStatus.Unknown;
                            accountRemovalBean.accountRemoveStatus = -99;
                            accountRemovalBean.error = CGAccountError.CGUserCancels();
                            CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                            CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView continue to log out", null, accountRemovalBean.error);
                            dialog.dismiss();
                            CGRemoveAccountManager.getInstance().reloadDDUserCenter();

                        }
                    });
                    //撤回注销
                    txtoutRegistration.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView revokeAccountRemoval");
                            // The dialog stays open while the revoke call runs. A null result
                            // leaves it open with no callback, toast or report.
                            CGRemoveAccountManager.getInstance().revokeAccountRemoval(new CGRemoveAccountManager.RemovalCallBack() {
                                @Override
                                public void callback(AccountRemovalBean accountRemovalBean) {
                                    if (accountRemovalBean != null) {
                                        // Dismisses the dialog, reloads the user center and
                                        // forwards the result; the toast text then depends on
                                        // whether the result carries an error.
                                        dialog.dismiss();
                                        CGRemoveAccountManager.getInstance().reloadDDUserCenter();
                                        CGRemoveAccountManager.getInstance().onRevokeAccountRemovalCallback(accountRemovalBean);
                                        if (accountRemovalBean.error != null) {
                                            ToastUtil.getInstance().toastMessage("账号注销撤回失败!");
                                        } else {
                                            ToastUtil.getInstance().toastMessage("账号注销已撤回!");
                                        }
                                        CGRemoveAccountManager.getInstance().reportToRum("showRevokeAccountView revokeAccountRemoval callback:" + accountRemovalBean.toJsonString(), null, accountRemovalBean.error);
                                    }
                                }
                            });
                        }
                    });

                }
            });
        }
    }
}

/*
 * Builds the CGError values reported by account operations. Each static factory pairs a fixed
 * integer code from the private CGAccountErrorCode table with a message. Most messages are inline
 * English literals; the camera and QR scanner cases take theirs from CGAccountErrorMessage. No
 * state is kept between calls, so factories can be called in any order.
 */
package com.caltanix.sdk.account;

import com.caltanix.sdk.CGError;

public class CGAccountError {

    /**
     * Every factory below hands its code and message to CGError.createUnKnowError, so editing a
     * code or message here changes what every caller of that factory reports.
     */
    public static CGError CGUserCancels(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGUserCancels, "User cancels the operation");
    }

    public static CGError CGErrorMissingParams(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGErrorMissingParams, "Missing params");
    }

    /**
     * The method name and its code constant differ: this factory uses CurrentAccountStatusError,
     * which is 3803.
     */
    public static CGError CurrentAccountStatus(){
        return CGError.createUnKnowError(CGAccountErrorCode.CurrentAccountStatusError, "The current account status is not being deleted");
    }

    public static CGError CGAccountTypeListIsNull(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGAccountTypeListIsNull, "CGAccountType list is empty");
    }

    public static CGError UnmatchedSocialType(){
        return CGError.createUnKnowError(CGAccountErrorCode.UnmatchedSocialType, "Unmatched social types");
    }

    public static CGError AccountTypeError(){
        return CGError.createUnKnowError(CGAccountErrorCode.AccountTypeError, "Account type error");
    }
    public static CGError EmailIsNull(){
        return CGError.createUnKnowError(CGAccountErrorCode.EmailIsNull, "Email is null");
    }
    public static CGError EmailFormatIncorrect(){
        return CGError.createUnKnowError(CGAccountErrorCode.EmailFormatIncorrect, "Incorrect email address format");
    }
    public static CGError IncorrectDeletionProcess(){
        return CGError.createUnKnowError(CGAccountErrorCode.IncorrectDeletionProcess, "Incorrect deletion process");
    }

    /**
     * The three CGID web resource errors are not numbered in one run: 1224 and 1225 here, then
     * 1363 for the updating case.
     */
    public static CGError CGIDNotInstallOrErrorResource(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDNotInstallOrErrorResource, "CGID not initialized or resource configuration error");
    }

    public static CGError CGIDWebResourceURLNULL(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDWebResourceURLNULL, "CGID get webResource url null error.");
    }

    public static CGError CGIDNewWebResourceUpdating(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGIDNewWebResourceUpdating, "CGID New WebResource updating，old WebResource unavailable error");
    }
    public static CGError MissingDeletionDetails(){
        return CGError.createUnKnowError(CGAccountErrorCode.MissingDeletionDetails, "Missing deletion details");
    }

    public static CGError CGVipMallSetSessionError(){
        return CGError.createUnKnowError(CGAccountErrorCode.CGVipMallSetSessionError, "Missing vip mall session");
    }

    /**
     * These three factories are the only ones that take their message from CGAccountErrorMessage
     * instead of an inline literal.
     */
    public static CGError LackOfCameraPermissions(){
        return CGError.createUnKnowError(CGAccountErrorCode.LackOfCameraPermissions, CGAccountErrorMessage.LackOfCameraPermissions);
    }

    public static CGError QRScannerFailed(){
        return CGError.createUnKnowError(CGAccountErrorCode.QRScannerFailed, CGAccountErrorMessage.QRScannerFailed);
    }

    public static CGError QRScannerCancel(){
        return CGError.createUnKnowError(CGAccountErrorCode.QRScannerCancel, CGAccountErrorMessage.QRScannerCancel);
    }



    /**
     * The codes are private to this file, so outside code sees them only through the CGError each
     * factory returns. Keep each value unique, since two factories sharing a code would report the
     * same number. The 3801 to 3807 block mixes email, status, type and deletion cases: 3801 and
     * 3802 are email, 3803 to 3805 are status and type, and 3806 and 3807 are deletion.
     */
    private static class CGAccountErrorCode {
        private static final int CGUserCancels = 1214;
        private static final int CGErrorMissingParams = 1219;
        private static final int CurrentAccountStatusError = 3803;
        private static final int CGAccountTypeListIsNull = 3804;
        private static final int UnmatchedSocialType = 3805;

        private static final int AccountTypeError = 1230;
        private static final int EmailIsNull = 3801;
        private static final int EmailFormatIncorrect = 3802;
        private static final int IncorrectDeletionProcess = 3806;
        private static final int MissingDeletionDetails = 3807;

        private static final int CGIDNotInstallOrErrorResource = 1224;
        private static final int CGIDWebResourceURLNULL = 1225;
        private static final int CGIDNewWebResourceUpdating = 1363;

        private static final int CGVipMallSetSessionError = 1355;

        /**
         * The camera and QR scanner cases form their own consecutive block, 2230 to 2232.
         */
        private static final int LackOfCameraPermissions = 2230;
        private static final int QRScannerFailed = 2231;
        private static final int QRScannerCancel = 2232;

    }

    /**
     * Messages for the 2230 to 2232 codes; unlike the inline literals in the other factories,
     * these strings are not English.
     */
    private static class CGAccountErrorMessage {
        private static final String LackOfCameraPermissions = "缺少相机权限";
        private static final String QRScannerFailed = "非 WebShop 二维码";
        private static final String QRScannerCancel = "取消扫描二维码";
    }
}

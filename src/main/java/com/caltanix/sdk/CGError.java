/*
 * Defines the SDK's error catalogue as enum constants, each pairing a numeric code with a default
 * description. Callers can turn a code back into a constant, look up a localized message in
 * Android string resources, and serialize an error to JSON. Each constant also carries mutable
 * fields (extra, message and an attached PaymentError) that setters and the two factory methods
 * change in place. An enum constant is a single shared instance, so these changes are seen by
 * every other holder of that constant. The nested PaymentError carries purchase details, and the
 * outer toJsonString embeds it as a nested string.
 */
package com.caltanix.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants are grouped in loose code bands by feature: initialization near 100, the account
 * server around 1100, payment around 3000, and so on. The bands only group names and nothing in
 * the code enforces them. Declaration order matters only to fromCode, and only when a code is
 * repeated.
 */
public enum CGError implements Proguard {
    /**
     * Code 98 is below 1000, so getLocalizedErrorMsg looks it up under the resource key
     * fp__error_098, which has a single leading zero.
     */
    SdkDDCommonConfigError(98, "Error: Different ddcommon parameters"),

    /** 100~199 Msdk Initialize **/
    SdkNotInstall(100, "SDK install failed"),
    FailedToConnectToConfigServer (101, "Failed to connect to config server"),
    InvalidConfigRequestData (102, "Config server request data failed"),
    FailedToParseConfig (103, "Parse config failed"),
    InvalidConfigData (104, "Invalid game config"),

    ReflectionError (105, "Reflection error"),

    NoLocalConfigFound (106, "No local configuration found"),
    LoginCancel(107,"login cancel"),

    ProConfigEmptyError(108,"[CaltaNix error]: proConfig is empty,please check config"),
    ProConfigWrongEnviroment(109,"[CaltaNix error]: proConfig has wrong enviroment ,please change proConfig to right enviroment"),
    ConfigFileNotExistError(110,"[CaltaNix error]: config file is not exist,please check config is in assets or not"),
    ConfigFileParsingfailure(111,"[CaltaNix error]: config file parses fail,please check ddCommon.json file or package name is correct or not"),

    CGModuleNotInstall(114,"The module is not install"),
    CGMethodNotImplemented(115,"The method is not implemented"),

    CGUserCancelled(118,"User cancels the operation"),
    CGUnConfiguredFPCS(119,"Un Configured FPCS"),

    CGActivityIsNull(120,"Activity Is Null"),

    CGFunctionExecuting(121,"Your request is being processed, please wait"),
    /**
     * params error
     */
    CGParamsError(122,"Parameter error"),
    CGNotAgreeingUserPrivacy(123,"Not agreeing to the user privacy agreement"),

    CGParamsMissing(124,"Param missing"),


    /**
     * Code 400 resolves to the resource key fp__error_0400 in getLocalizedErrorMsg, because codes
     * under 1000 get one leading zero.
     */
    FailToConnectInternet(400, "Network link failed"),
    /** 1100~1199 Account server error **/
    WrongSignature (1101, "Signature incorrect"),
    FailedCreateID (1102, "Failed to create CaltaNix ID, please try again later"),
    WrongGameID (1103, "Incorrect game ID"),
    WrongEmail (1104, "Invalid email or mobile"),
    WrongPassword (1105, "Incorrect password"),
    WrongGUID (1106, "Invalid GUID"),
    EmailExisted (1107, "Email has already been used"),
    FailedCreateAccount (1108, "Failed to create account"),
    AccountBound (1109, "This account has already been bound"),
    EmailNotFound (1110, "Unable to find email"),
    LoginFailed (1111, "Login failed"),
    PasswordLength (1112, "Password length error"),
    FailedResetPassword (1113, "Reset password failed"),
    WrongResetPasswordToken (1114, "Reset password failed due to invalid token"),
    EmptyResetPasswordToken (1115, "Reset password failed due to empty token"),
    PasswordNotChanged (1116, "New password is similar to old one"),
    FailedChangePassword (1117, "Change password failed"),
    FailedAccountNotFound (1118, "Account not found"),
    FailedResetPasswordEmail (1119, "Couldn't send password reset email to your email address"),
    FailedWrongGameSetting (1120, "Invalid game settings"),
    FailedResetPasswordTemp (1121, "You have reset your password too many times, please try again later"),
    EmptyFPID (1122, "Empty FPID"),
    WrongPlatformId (1123, "Incorrect platform ID"),
    FailedToBindWithSocialID (1124, "Bind with Social ID failed"),
    ReachLoginLimit (1125, "Login limit exceeded"),
    EmailTooLong (1126, "Email too long"),
    EmptySession (1127, "Session is empty"),
    SessionNotFound (1128, "Session not found"),
    SessionExpired (1129, "Session expired"),
    SessionAppMismatch (1130, "Session and current game ID mismatch"),
    BadPlatformToken (1131, "Platform token error"),
    BadPlatformType (1132, "Platform type error"),
    InvalidPlatformToken (1133, "Platform token invalid"),
    PlatformIdFpidMismatch (1134, "Platform ID and CaltaNix ID do not match"),
    PlatformInfoNotFound (1135, "Platform information is not found"),
    GetSocialBindINfoError(1144,"Request social bind informations error."),

    EmailInvalid(1145, "PGS id has no fpid relationship"),
    /**
     * Code 1250 sits in the account server block although it falls in the 1200 band; its position
     * changes nothing, because lookups go by code value.
     */
    IpStateLocked (1250, "The number of registrations has reached the limit"),

    ///////Mobile Login
    MultipleTimes (1151, "Send multiple times with the same mobile phone number within 1 minute"),
    SMSSendingFailed (1152, "SMS sending failed"),
    DeviceNotExist (1153, "The device does not exist"),
    MobileIsExist (1154, "The mobile number does not exist"),
    VerificationCodeFailed (1155, "Verification code failed"),
    VerificationCodeExpired (1156, "Verification code expired"),
    MobileNotExist (1157, "Mobile number does not exist"),
    AccountNotExist (1158, "Account does not exist"),
    TokenIsInvalid (1159, "Token is invalid"),
    MobileIsEmpty (1161, "Mobile number is empty"),
    ReachedCaptchaCheckTimes (1162, "Verification code check times reached"),
    AccountBindError (1163, "Account binding error"),
    RepeatPassword (1164, "Repeat the password"),
    /** 1200-1299 CaltaNix account SDK issue **/
    UnknownAccountType (1200, "Account type unknown"),
    UserNotLoggedIn (1201, "User not logged in"),
    UserAlreadyLoggedIn (1202, "User already logged in"),
    LoginInProgress (1203, "Another login currently in progress"),
    WrongLoginParams (1204, "Login parameters invalid"),
    FailedLoginAccount (1205, "Login failed"),
    AccountBoundToOther (1206, "Bind account failed"),
    FailedToConnectToAccountServer (1207, "Connect to server failed"),
    FailedToParseAccountResponse (1208, "Failed to parse response data"),
    DomainConnectivityChecksFailed (1226, "Domain connectivity detection failed"),
    AllDomainConnectivityChecksFailed (1227, "All domain connectivity checks failed"),
    SingleDomainConnectivityChecksFailed (1228, "Single domain connectivity checks failed"),
    DomainConnectivityCheckIPFailed (1229, "Domain connectivity check IP connectivity check failed"),


    OpenAchievementUIFailed (1240, "Failed to open Google achievement list UI"),
    LoadAchievementDataFailed (1241, "Failed to load Google achievement data"),
    RevealHiddenAchievementFailed (1242, "Failed to reveal hidden achievement (achievement already unlocked)"),
    IncrementAchievementFailed (1243, "Failed to increment achievement steps (achievement already unlocked)"),
    SetAchievementStepsFailed (1244, "Failed to set achievement steps (achievement already unlocked)"),
    UnlockAchievementFailed (1245, "Failed to unlock achievement (achievement already unlocked)"),

    InvalidAgeTag (1320, "Error Invalid Age Tag"),
    SetAgeTagFailed (1321, "Error Set Age Tag Failed"),
    SendParentsAuthEmailFailed (1322, "Error Send Parents Auth Email Failed Message"),
    SendParentsAuthEmailNotAllowed (1323, "Error Send Parents Auth Email Not Allowed"),
    SetAgeTagAlreadySet (1324, "Error Set Age Tag Already Set Message"),
    InvalidCountryCode (1325, "Invalid Country Code"),
    InvalidAgeRuleVersion (1326, "Invalid Age Rule Version"),
    InvalidAgeRuleInitialization (1328, "SDK has not yet completed the initialization of the CDN URL"),
    /** 1350-1359  Short link error**/
    ShortLinkNotExist (1350, "Game short chain configuration does not exist"),
    FailedToGetShortLink (1351, "Failed to get short link"),
    CodeIsInvalid (1352, "The code is invalid"),
    MissingRequiredParams(1354, "Missing required parameters"),


    /** 2000-2999 Third party SDK **/
    FacebookSDKNotInited (2099, "Facebook: SDK not inited"),
    FacebookNotLoggedIn (2100, "Facebook: User not logged in"),
    FacebookLoginFailed (2101, "Facebook: User login failed"),
    FacebookGetUserDataFailed (2102, "Facebook: Failed to get user data"),
    FacebookSendRequestError (2103, "Facebook: Failed to send game invite"),
    FacebookUserCanceledAction (2104, "Facebook: User cancelled action"),
    FacebookException (2105, "Facebook: User action exception"),
    FacebookAccountBoundToOther (2106, "Facebook: CaltaNix ID is already bound to another account"),
    FacebookGetFriendsDataFailed (2107, "Facebook: Get friends data failed"),
    FacebookNeedUserFriendsPermission (2108, "Facebook: Friends permission required"),
    FacebookAppUnInstallError(2109, "Facebook: facebook app uninstall"),
    FacebookAskNullPermissionNullError(2110, "Facebook: ask facebook permission list null "),
    FacebookNoUserFriendsPermissionError(2111, "Facebook: no user friends permission error "),
    AppNotInStalled(2119, "Facebook messenger not installed"),
    FacebookGetPayloadFailed (2120, "Failed to get payload"),
    OpenAppFailed (2121, "Failed to open app"),

    /** 2209-2219 图片压缩和分享**/
    FailedToClipPhoto(2209, "Failed to clip Photo"),
    FailedToCompressedPicture(2210, "Failed to compressed picture"),
    CompressionExpectationsNotMet(2211, "Compression expectations not met"),
    CompressionPictureIsTooLarge(2212, "Compression completed, but did not meet the requirements"),

    FailedToShowPicture(2213, "Show picture fail"),
    FailedToOpenGallery(2214, "Open gallery fail"),
    CALENDAR_NO_PERMISSION(2218, "Calendar permission not granted"),
    CALENDAR_ADD_FAILED(2219, "Failed to add calendar event"),



    /** 2233-2235 WebShop Error **/
    OpenWebShopConfigError(2233, "Open web shop:config error"),
    OpenWebShopUrlIsNull(2234, "Open web shop:Url is null"),
    OpenWebShopFailed(2235, "Open web shop:Failed"),


    /** 2400-2415 Google sign-in **/
    GoogleCurrentPersonIsNull (2400, "Google SignIn: Get current user data failed"),
    GoogleGetAccessTokenFailed (2401, "Google SignIn: Get user token failed"),
    GoogleConnectionFailed (2402, "Google SignIn: Connection failed"),
    GoogleAccountBoundToOther (2403, "Google SignIn: CaltaNix ID is already bound to another account"),
    GoogleSignInModeUnInit(2404, "Google SignIn: google signin mode isn't init complete"),
    GoogleSignInAlreadyLogin(2405, "Google SignIn: google signin already login"),
    GoogleSignInUserCancel (2406, "Google SignIn: current user cancel"),

    /** 2500-2524 Naver sign-in **/
    NaverLoginFail(2500, "naver sdk login fail"),
    NaverAccountBoundToOther (2501, "Naver: CaltaNix ID is already bound to another account"),
    NaverLoginCannel (2502, "Naver: Login cannel by user"),
    /** Twitter **/
    TwitterLoginFail(2600, "Twitter sdk login fail"),
    TwitterAccountBoundToOther(2601, "Twitter: CaltaNix ID is already bound to another account"),
    TwitterLoginCannel(2602, "Twitter: Login cannel by user"),
    TwitterGetUserDataFailed(2603, "Twitter: Failed to get user data"),
    TwitterShareFailed (2604, "Twitter: Failed to share"),
    TwitterShareCannel (2605, "Twitter: share cannel"),
    TwitterUnAuthorization(2606, "Twitter: share failed, twitter UnAuthorization"),
    TwitterShareDownloadImageError(2607, "Twitter: share failed, download network image error"),
    TwitterShareImageFileNotFoundError(2608, "Twitter: share failed,  image file not found error"),

    TapTapUserCancel (2611, "取消授权"),
    TapTapLoginFailed (2612, "登录失败"),

    /** 2620-2629 HuaWei **/
    HuaWeiSignInFail(2620, "HuaWei: sign in fail"),
    HuaWeiSignInCancel(2621, "HuaWei: sign in cancel"),
    HuaWeiSignInNotSupportGameService (2622, "HuaWei: Game service is not supported in current region"),
    HuaWeiSignInDeviceNotSupport(2623, "HuaWei: current device is not supported huawei signIn"),

    /**AliPayPassport**/
    FailedToAliPayLoginServer(2950, "passport 服务异常"),
    FailedToAliPayLoginAuth(2951, "支付宝授权失败"),
    FailedToAliPayLoginCancel(2952, "支付宝取消授权"),
    FailedToAliPayLoginBindOther(2953, "该 FPID 已经绑定过了其它支付宝账号了"),

    /** Payment server error **/
    FailedToConnectPaymentServer (3000, "payment error: Connection to payment server failed"),
    InvalidPaymentRequestData (3001, "payment error: Payment request data invalid"),
    FailedToParsePaymentResponse (3002, "payment error: Failed to parse payment response data"),
    UnsuccessfulPaymentResponsedata (3003, "payment error: Payment server response invalid"),
    UnsuccessfulPaymentUnLogin (3004, "payment error: Payment fail ,login first"),
    ProductInPurchase (3009, "payment error: Product in purchasing"),
    ProductHasPurchase (3010, "payment error: Product has been purchased"),
    PurchaseInValidParamsError (3011, "payment error: Purchase InValid Params: amount <=0 or currency is null"),
    InitPaymentFailedUnLogin (3012, "payment error:  Initialization error , Unlogin"),
    PurchaseInValidProductIdError (3013, "payment error: Purchase InValid product id"),

    /**
     * 3015 is declared before 3014; the order has no effect on fromCode because neither code is
     * repeated.
     */
    CGErrorPaymentGetThroughCargoFail(3015,"payment error: Failed to get throughcargo"),
    PayProductListIsNullFormGame(3014,"payment error: product list is null from game "),

    PaymentUnInitError(3016, "payment error: UnInitialization error"),
    PayGetStateDateError(3017, "payment error: get state date for activity for result callback error"),
    PayUserCanceled(3018, "payment error: User canceled the purchase"),
    PayFailed(3019,"payment error: purchase failed"),

    PaymentSdkInitFailed(3020, "payment error: Payment sdk init failed"),
    PaymentSdkServiceUnavailable(3021, "Iab service: PaymentSdk Service Unavailable To Purchase"),
    PaymentSdkBillingUnavailable(3022, "Iab service: PaymentSdk billing Unavailable To Purchase"),
    PaymentSdkConnectionFailed(3023, "Iab service: Connection failed"),
    PaymentSdkConnectionServiceTimeOut (3024, "Iab service: Connection service connection timeout"),
    PaymentSdkConsumeForSub (3025, "Iab service: consume subscript sku fail for sub"),
    PaymentSdkConsumeForInApp (3026, "Iab service: consume subscript sku fail for inapp"),
    /**
     * 3040 is declared among 3020 to 3027; its position is irrelevant to lookups because the code
     * is unique.
     */
    PaymentSdkAPIExecutionFailed(3040, "payment error: Payment Sdk API Execution Failed "),
    CGErrorPaymentPreOrderCreatFail(3027, "payment error: Pre generated order failed"),
    OneStorePayProductListIsNullFormGame(3028,"payment error: product list is null from game "),
    OneStorePaymentCGErrorNeedLogin (3170, "payment error: OneStore need login"),


    OneStorePaymentCGErrorNeedUpdate (3171, "payment error: OneStore need update"),

    NonSuccessGetLocalPackagesResponse(3900, "Non-successful get_local_pacakges response"),
    ErrorParsingGetLocalPackagesResponse(3901, "Error parsing get_local_pacakges response"),
    ErrorSendingGetLocalPackagesRequest(3902, "Error sending get_local_pacakges request"),


    /** In App Purchase: Google**/
    InitGoogleIabFailed(3100, "Google Iab: Initialization error"),
    GoogleIabFailedToBuy (3101, "Google Iab: Purchase failed"),
    GoogleAccountNotConfigured (3102, "Google Iab: Google account not configured"),
    GoogleIabFailedToConsume (3103, "Google Iab: Unable to complete purchase"),
    GoogleIabUserCanceled (3104, "Google Iab: User canceld the purchase"),
    GoogleIabItemUnavailable (3105, "Google Iab: The item is not available"),
    GoogleIabAlreadyOwned (3106, "Google Iab: The item is already owned, you could try restart the game to get the item"),
    UnsuccessfulPaymentCurrencyUnAvailable (3107, "Google Iab:This currency does not support purchases"),
    GoogleIabConnectionFailed (3108, "Google Iab service: Connection failed"),
    DeviceUnSupportGoogleService (3109, "Google Iab service: Device UnSupport Google play Service"),
    GoogleBillingClientIsNull (3110, "Google Iab service: Google billing client is null"),
    GoogleBillingServiceDisConnect (3111, "Google Iab service: Google billing service disconnect"),
    GoogleBillingProductListIsNullFormGame(3112, "Google Iab service: product list is null from game "),
    GoogleBillingRequestSKUDetailListIsNull(3113, "Google Iab service: There wasn't available product id use to buy, because request SKU detail list is null"),
    GoogleBillingBuyingSKUNotInDetailList(3114, "Google Iab service: the product id isn't in product list"),
    GoogleBillingConsumeForSub(3115, "Google Iab service: consume subscript sku fail to request google service"),
    GoogleBillingConsumeForInApp(3116, "Google Iab service: consume InApp sku fail to request google service"),
    GoogleServiceUnavailableToPurchase(3117, "Google Iab service: Google Service Unavailable To Purchase"),
    GoogleBillingUnavailableOnDevice(3118,"Google Iab service: Billing service unavailable on device.(3)"),
    GoogleBillingServiceTimeOut ( 3119,"Google Iab service: Billing service unavailable ,connection timeout"),
    InitGoogleIabFailedUnLogin(3120, "Google Iab: Initialization error , Unlogin"),
    GoogleIabDebiting (3121, "Google Iab: Waiting for deduction"),
    GoogleIabCountryCodeFailed(3122, "Google Iab: Fetch country code failed"),
    ServerFailToBuyGoogle(3123, "Google Iab: Payment server failed to create the order"),


    /**HuaWeiIap**/
    HuaweiIapProductListIsNullFormGame (3150, "HuaWei Iap service: product list is null from game "),
    InitHuaWeiIapMissSDKAccount(3151, "HuaWei Iap:  Initialization error , Unlogin"),
    HuaweiIapOrderAccountAreaNotSupported(3152, "HuaWei Iap:  order account area not supported pay "),
    HuaweiIapUserCanceled(3153, "HuaWei Iap: User canceld the purchase"),
    HuaweiIapUnKnowError(3154, "HuaWei Iap: Unknow error"),
    HuaweiIapAlreadyOwned (3155, "HuaWei Iap: The item is already owned, you could try restart the game to get the item"),
    HuaweiIapParamError(3156, "HuaWei Iap: request huawei end server params error"),
    HuaweiIapDeviceNotHuaWeiLoggedIn (3157, "HuaWei Iap: this device has not huawei logged in"),
    HuaweiIapClientIsNull (3158, "HuaWei Iap: HuaWei Iap client is null") ,
    HuaweiIapFailedToBuy(3159,"HuaWei Iap: Purchase failed"),
    HuaweiIapBuyingSKUNotInDetailList(3160, "HuaWei Iap: the product id isn't in product list"),
    HuaweiIapHuaWeiLoggedInSuccessTryAgain(3161, "HuaWei Iap: huawei logged in success ,buy again"),
    HuaweiIapHuaWeiLoggedInFailTryAgain(3162, "HuaWei Iap: huawei logged in fail"),

    /** 3180-3189 AdyenPay**/
    InitAdyenPayFailed(3180,"pay: Initialization error"),
    AdyenPayGetStateDateFailed(3181, "adyen pay: get state date failed"),
    AdyenPayUserCanceled(3182, "adyen pay: User canceled the purchase"),
    AdyenPayProductListIsNullFormGame(3183, "HuaWei Iap service: product list is null from game "),



    /**Mycard Iab3500-3519**/
    MycardIabSystemCanceled(3501, "Mycard Iab: System canceled the purchase"),
    MycardIabAuthCodeFailed(3502, "Mycard Iab: Per-build order failed, can not obtain auth code"),
    MycardIabVerifyFailed(3503, "Mycard Iab: verify order failed, please check detail reason by error message"),
    MycardIabMyCardParseError(3504, "Mycard Iab: System response data parse error"),
    MycardIabMyCardPayFail(3505, "Mycard Iab: System purchase error, please check detail reason by error message"),

    /**
     * This constant and the next reuse code 3505 from MycardIabMyCardPayFail. fromCode(3505) stops
     * at the first match in declaration order, so it returns MycardIabMyCardPayFail and never
     * these two.
     */
    InitMycardIabFailed(3505, "Mycard Iab: init failed"),
    MycardIabParamsNullFailed(3505, "Mycard Iab: SDK Config params null(paymentAppId,paymentVerifyUrl,paymentAuthUrl)"),

    MycardIabAlreadyOwned (3506, "Mycard Iab: The item is already owned, you could try restart the game to get the item"),
    /** 3400-3419 In App Purchase: Amazon**/
    AmazonIABRequestSKUDetailListIsNull(3400, "Amazon Iab service: There wasn't available product id use to buy, because request SKU detail list is null"),
    AmazonIABServiceUnSupportOnDevice (3401, "Amazon Iab service: There wasn't support iab service on device"),
    AmazonIABServiceGetUserDateFail(3402, "Amazon Iab service: obtain amazon user data fail"),
    AmazonIABServiceGetProductDetailFail(3403, "Amazon Iab service: get product Detail fail"),
    AmazonIABServiceConsumeReceiptFail(3404, "Amazon Iab service: consume receipt id fail from amazon"),
    AmazonIABServiceBuyingInvalidSku(3405, "Amazon Iab service: the sku is invalid"),
    AmazonIABServiceAlreadyPurchased(3406, "Amazon Iab service: product id has already purchased"),
    AmazonIABServicePurchasedFail (3407, "Amazon Iab service:  purchased fail"),
    AmazonIABProductListIsNullFormGame(3408, "Amazon Iab service: product list is null from game "),
    AmazonIABCheckFromPaymentServerFail(3409,"Amazon Iab service: check result from payment server fail "),
    InitAmazonIABFailed(3410, "Amazon Iab: Initialization error"),




    /*** 3200-3299 CDkey ****/
    InitCdKeyFailed(3200,"CD-key : Initialization error"),
    CdKeyIsEmptyFailed(3201,"CD-key : cd-key is empty error"),
    CdKeyGameSendProductsFailed(3202,"CD-key : game send products failed"),


    /* 3300-3399 Survey Monkey*/
    SurveyMonkeyUnknown(3300, "Survey monkey unknown error"),
    SurveyMonkeyToken(3301, "Respondent token error or user cancel.  Check extra error messages"),
    SurveyMonkeyBadConnection(3302, "There was an error connecting to the server"),
    SurveyMonkeyResponseParseFailed(3303, "There was an error parsing the response from the server"),
    SurveyMonkeyCollectorClosed(3304, "The collector for this survey has been closed"),
    SurveyMonkeyRetrievingResponse(3305, "There was a problem retrieving the user's response to this survey"),
    SurveyMonkeySurveyDeleted(3306, "This survey has been deleted"),
    SurveyMonkeyResponseLimitHit(3307, "Response limit exceeded for your plan. Upgrade to access more responses through the SDK"),
    SurveyMonkeyRespondentExitedSurvey(3308, "The user canceled out of the survey"),
    SurveyMonkeyNonExistentLink(3309, "Custom link no longer exists"),
    SurveyMonkeyInternalServerError(3310, "Internal server error"),
    SurveyMonkeyUserCanceled(3311, "The user canceled out of the survey"),
    SurveyMonkeyDataException(3313, "server return data is null"),

    /** unity AD**/
    AdCalledFail (3330, "ad module: calling advertising fail"),
    AdShowDialogNotRequired (3331, "ad module:: show consent dialog is not required"),
    AdShowDialogNotInit (3332, "ad module: current Personal Info config error"),
    AdShowDialogLoadError (3333, "ad module: load consent dialog fail"),
    AdInitError (3334,"ad module: initialization failed"),

    AdUnsupportedMediationType(3363, "ad module: unsupported mediation ad type"),
    AdUnsupportedAdType(3364, "ad module: unsupported ad type"),
    AdPreloadUnitIdEmpty(3365, "ad module: preload adUnitId is empty"),
    AdPreloadBufferSizeUnset(3366, "ad module: preload bufferSize not set"),
    AdPreloadFailed(3367, "ad module: preload failed"),
    AdShowBeforeAdLoaded(3368, "ad module: ad not loaded before show"),

    /** 3340-3349 HuaWeiAD**/
    HuaWeiIdNullError (3340, "HuaWeiad: reward id is null"),
    HuaWeiLoadingAdFail (3341, "HuaWeiad: loading advertising fail"),
    HuaWeiShowAdFail (3342, "HuaWeiad: show advertising fail"),

    /** 3350-3359 MopUb**/
    MopubIdNullError (3350, "Mopub: AD ID is null"),
    MopubLoadingAdFail (3351, "Mopub: loading advertising fail"),
    MopubShowAdFail (3352, "Mopub: show advertising fail"),

    /** Admob**/
    AdmobIdNullError (3360, "Admob: AD ID is null"),
    AdmobLoadingAdFail (3361, "Admob: loading advertising fail"),
    AdmobShowAdFail (3362, "Admob: show advertising fail"),

    AdShowDialogCommonError(3370, "unity ad module : load GDPR consent dialog fail"),
    AdmobShowAdFailNotLogin (3371,"ad module : user has not login, please login first"),

    MaxIdNullError(3380, "Max: AD ID is null"),
    MaxLoadingAdFail(3381, "Max: loading advertising fail"),
    MaxShowAdFail(3382, "Max: show advertising fail"),
    /**RemoteConfig*/
    RemoteConfigFetchFail(3550,"Remote Config: config fetch fail"),
    RemoteConfigActivateFail(3551,"Remote Config: config activate fail"),
    RemoteConfigFetchAndActivateFail(3552,"Remote Config: fetch and activate fail"),
    RemoteConfigTemplateFail(3553,"Remote Config: config template fail"),

    /**Dynamic Link*/
    DynamicLinkBuildFail(3600,"build short link fail"),
    DynamicLinkRequestPayloadFail(3601,"payload is null or not exist"),

    CGErrorUploadImgFail(3603,"upload image fail"),
    CGErrorUploadImgTooBig(3604,"Picture quality is too high"),
    CGErrorUploadImgNotExists(3605,"Picture not exist"),


    /**LottieSplash*/
    LottieSplashUnknow(3700,"Lottie splash unknown error"),
    LottieSplashLoadFail(3701,"Lottie splash load failed"),
    LottieSplashUnChecked(3702,"Lottie splash unchecked in unity"),

    /**external link*/
    CGErrorExternalLinkInternalError(3830,"external link: Google internal error"),
    CGErrorExternalLinkFeatureNotSupported(3831,"external link: Feature not supported on this device"),
    CGErrorExternalLinkUserCanceled(3832,"external link: User canceled external link operation"),
    CGErrorExternalLinkBillingUnavailable(3833,"external link: Billing unavailable, user not eligible for external content link"),
    CGErrorExternalLinkDeveloperError(3834,"external link: Developer error, invalid request parameters"),
    CGErrorExternalLinkNetworkError(3835,"external link: Network unavailable"),
    CGErrorExternalLinkServiceDisconnected(3836,"external link: Billing service disconnected"),
    CGErrorExternalLinkServiceUnavailable(3837,"external link: Billing service unavailable"),
    CGErrorExternalLinkFpcsNotConfigured(3838,"external link: FPCS not configured"),
    CGErrorExternalLinkWebshopUrlFetchFailed(3839,"external link: Failed to fetch webshop redirect url"),
    CGErrorExternalLinkNotInitFailed(3840,"external link: Not initialized"),


    CGErrorCMPRuleParseFailed(4100,"CMP rule parse failed"),
    CGErrorUpdateFileFailed(4101,"Update file failed"),

    FileIsNotImage (4110,"File is not image"),


    /*** SmartHelpSDK ****/
    CGSmarthelpModuleInitializing(4120,"The smarthelp module is initializing"),
    CGSmarthelpModuleNotSupportedForUse(4121,"The smarthelp module not supported for use"),
    CGSmarthelpModuleCDNUnConfigured(4122,"The smarthelp module CDN Un Configured"),

    /*** AgeComplianceSDK ****/
    CGErrorGetAgeComplianceNotSupported(4300, "age module: system does not support fetching age Compliance"),
    CGErrorGetAgeComplianceOutOfRegion(4301, "age module: user is out of regulatory region"),
    CGErrorGetAgeComplianceNotSetup(4302, "age module: user age not set"),
    CGErrorGetAgeComplianceDenied(4303, "age module: user denied authorization"),
    CGErrorGetAgeComplianceParamInvalid(4304, "age module: age gate parameter invalid"),
    CGErrorGetAgeComplianceFailed(4305, "age module: failed to fetch age Compliance"),
    CGErrorRequestGlobalComplianceAuthInfoFailed(4306, "age module: Request Global Compliance Auth Info Failed"),
    CGErrorCheckEligibleForAgeFeaturesFailed(4307, "age module: Check Eligible For Age Features Failed"),


    /** Other errors **/
    ParamsError (8888, "Parameter error"),
    /**
     * fromCode returns this constant when no code matches. Its extra text is also the fallback of
     * getLocalizedErrorMsg when the resource lookup throws.
     */
    ErrorUnspecific (9999, "Unspecific error"),
    /**
     * This is the shared instance that createNewError and createUnKnowError rewrite and return, so
     * its errorCode and extra can differ from the 10000 and the text declared here.
     */
    ErrorUnknown (10000, "Unknown error");

    /**
     * Starts as the declared code but is not final: createUnKnowError can replace it on
     * ErrorUnknown, and both fromCode and toJsonString read the current value.
     */
    private int errorCode;
    /**
     * Holds the description passed as the second constructor argument, which is stored here and
     * not in message. setExtra and both factory methods overwrite it, and toJsonString emits it
     * only when it is non-null.
     */
    private String extra;
    /**
     * Separate from extra and null until setMessage is called. The factories reset it to null, and
     * toJsonString does not include it.
     */
    private String message;

    /**
     * Optional purchase details attached through setPaymentError. It is null unless set, the
     * factories clear it, and it is added to the JSON only when present.
     */
    private PaymentError mPaymentError;



    /**
     * Sets only the code and the description; message and mPaymentError start as null for every
     * constant.
     */
    private CGError(int errCode, String extra) {
        this.errorCode = errCode;
        this.extra = extra;
    }

    public int getErrCode() {
        return errorCode;
    }

    /**
     * Scans values() linearly; values() builds a fresh array copy on each call. It returns the
     * first constant whose current errorCode equals code, so fromCode(1101) gives WrongSignature.
     * A code with no match, such as 5000, yields ErrorUnspecific rather than null, so callers
     * always get a constant back.
     */
    public static CGError fromCode(int code) {
        // Default result, kept when the loop finds no match.
        CGError result = CGError.ErrorUnspecific;
        for (CGError error : CGError.values()) {
            if (error.getErrCode() == code) {
                result = error;
                // Breaking here keeps the first match, which decides the result for repeated codes
                // such as 3505.
                break;
            }
        }
        return result;
    }

    // Reuses the shared ErrorUnknown constant and overwrites its state
    public static CGError createNewError(String message){
        CGError error = CGError.ErrorUnknown;
        // Drops purchase details a previous caller attached to ErrorUnknown, so they do not appear
        // in this error's JSON.
        error.mPaymentError = null;
        error.extra = message;
        // Restores 10000 explicitly, because createUnKnowError may have left a different code on
        // this same instance.
        error.errorCode = 10000;
        // Clears any message set earlier on the same instance.
        error.setMessage(null);
        return error;
    }
    /**
     * Same reset as createNewError but with a caller-chosen code. For example,
     * createUnKnowError(5001, "x") returns ErrorUnknown reporting 5001. After that, fromCode(5001)
     * finds ErrorUnknown, while fromCode(10000) finds nothing and falls back to ErrorUnspecific
     * until createNewError restores 10000.
     */
    public static CGError createUnKnowError(int errorCode,String message){

        CGError error = CGError.ErrorUnknown;
        error.mPaymentError = null;
        error.extra = message;
        // Any int is stored as is, including negatives or a code already used by another constant.
        // If 1105 is stored here, fromCode(1105) still returns WrongPassword, because
        // WrongPassword is declared before ErrorUnknown.
        error.errorCode = errorCode;
        error.setMessage(null);

        return error;
    }

    /**
     * Returns only what setMessage stored; the description given at declaration is read with
     * getExtra.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Changes the shared constant, so the new text appears in every later use of that constant.
     * Called on ErrorUnspecific, it also changes the getLocalizedErrorMsg fallback.
     */
    public void setExtra(String str) {
        this.extra = str;
    }

    public String getExtra() {
        return extra;
    }


    /**
     * Attaches purchase details to this shared constant. They stay until replaced or set to null,
     * or until a factory call clears them on ErrorUnknown.
     */
    public void setPaymentError(PaymentError mPaymentError) {
        this.mPaymentError = mPaymentError;
    }

    /**
     * Null unless setPaymentError was called on this constant; on ErrorUnknown, each factory call
     * clears it again.
     */
    public PaymentError getPaymentError(){
        return mPaymentError;
    }

    /**
     * Builds a resource name from the code and resolves it through ResourceUtils against the
     * current activity. Any exception during the lookup is printed and replaced with
     * ErrorUnspecific's extra text.
     */
    public static String getLocalizedErrorMsg(int errCode){

        Activity activity = ContextConstantUtils.getCurrentActivity();
        // errCode / 1000 is 0 for codes from -999 to 999, and those get one leading zero. So 122
        // becomes 0122 and 98 becomes 098, while 1101 stays 1101.
        String code = errCode / 1000 == 0 ? "0" + errCode : String.valueOf(errCode);
        try {
            return ResourceUtils.getString(activity, "fp__error_" + code);
        } catch (Exception e) {
            e.printStackTrace();
            // Uses the current extra of ErrorUnspecific, which is "Unspecific error" unless
            // setExtra changed it.
            return ErrorUnspecific.extra;
        }
    }


    /**
     * Serializes the code, the extra text and any payment details, but not message. For example,
     * an unchanged WrongPassword gives {"errorCode":1105,"extra":"Incorrect password"}.
     */
    public String toJsonString(){
        JSONObject jsonObject = new JSONObject();

        try{
            // Written unconditionally, so it shows any code createUnKnowError set.
            jsonObject.put("errorCode",errorCode);

            // Leaves out the key when extra is null, for example after createNewError(null).
            if(extra != null){
                jsonObject.put("extra", extra);
            }
            if (mPaymentError != null){
                // The nested error is stored as its JSON text, so it appears as an escaped string
                // value rather than a nested object. Readers must parse that value a second time.
                jsonObject.put("paymentError", mPaymentError.toJsonString());
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
            // On JSONException the whole result is null rather than a partial object, so callers
            // forwarding the string must handle null.
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * Purchase context carried inside a CGError: a product id, through cargo, the provider's order
     * id and a raw provider response. The two constructors differ only in whether the provider
     * order id is set. The original response is set only through setOriginalResponse.
     */
    public static class PaymentError{
        private String mProductId;
        private String mThroughCargo;
        private String mProviderOrderId;
        /**
         * Raw response text from the payment provider; it is added to the JSON only when
         * non-empty.
         */
        private String m_originalResponse;

        public PaymentError(String productId,String throughCargo){
            mProductId = productId;
            mThroughCargo = throughCargo;
        }
        public PaymentError(String productId,String throughCargo,String providerOrderId){
            mProductId = productId;
            mThroughCargo = throughCargo;
            mProviderOrderId = providerOrderId;
        }

        public String getmProviderOrderId() {
            return mProviderOrderId;
        }

        public void setmProviderOrderId(String mProviderOrderId) {
            this.mProviderOrderId = mProviderOrderId;
        }

        public String getProductId(){
            return mProductId;
        }
        public String getThroughCargo(){
            return mThroughCargo;
        }

        public String getOriginalResponse() {
            return m_originalResponse;
        }

        public void setOriginalResponse(String m_originalResponse) {
            this.m_originalResponse = m_originalResponse;
        }

        /**
         * Builds a flat JSON object with snake_case keys. An empty or null through cargo or
         * provider order id is passed to put as null. Android's org.json put removes the key for a
         * null value, so those keys are omitted rather than written as empty strings.
         */
        public String toJsonString(){
            JSONObject jsonObject = new JSONObject();
            try {
                // A null product id is dropped by put in the same way, so product_id can be
                // missing.
                jsonObject.put("product_id", mProductId);
                // TextUtils.isEmpty is true both for null and for "", so both cases reach put as
                // null.
                jsonObject.put("through_cargo", !TextUtils.isEmpty(mThroughCargo) ? mThroughCargo : null);
                jsonObject.put("provider_order_id", !TextUtils.isEmpty(mProviderOrderId) ? mProviderOrderId : null);
                // 返回 original_response
                if (!TextUtils.isEmpty(m_originalResponse)) {
                    // Added only when non-empty, so a missing key means no response was recorded.
                    jsonObject.put("original_response", m_originalResponse);
                }
            } catch ( JSONException e ) {
                // Unlike the outer toJsonString, an exception here still returns whatever fields
                // were added before it.
                e.printStackTrace();
            }

            // Always returns a string, which is {} when every field was null or empty.
            return jsonObject.toString();
        }

    }

}

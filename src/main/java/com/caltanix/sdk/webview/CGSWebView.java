/*
 * A WebView subclass that answers named calls from JavaScript pages and sends native events back
 * to them. init builds the shared Gson, registers every bridge handler on the view itself, and
 * clears the picked-file cache directory on a pool thread. Each handler builds a BaseResponse,
 * delegates to a pluggable protocol object when one is set, and otherwise uses a built-in fallback
 * or reports not implemented, then answers once with the JSON form. The photo and file pickers
 * store a callback in a field, launch an activity, and finish only when the host forwards
 * onActivityResult here. The activity must be supplied through addActivity or setActivity before
 * pickers, device calls or listeners can work; setActivity also starts keyboard and orientation
 * events, and destroy detaches them.
 */
package com.caltanix.sdk.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.caltanix.sdk.bean.FileDetail;
import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.protocol.CGSWebViewBridgeDataStorageProtocolImpl;
import com.caltanix.sdk.protocol.CGSWebViewBridgeDeviceProtocolImpl;
import com.caltanix.sdk.protocol.impl.CGSWVJBResponseCallback;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeApplicationProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeDataStorageProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeDeviceProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeFileOperationProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewBridgeNetworkProtocol;
import com.caltanix.sdk.protocol.impl.CGSWebViewCallback;
import com.caltanix.sdk.webview.keylinstener.KeyLayoutListener;
import com.caltanix.sdk.webview.screenorientationlistener.ScreenOrientationListener;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.CGSWebErrorSerializer;
import com.caltanix.sdk.webviewutil.CGSWebFileUtils;
import com.caltanix.sdk.webviewutil.CGSWebJsonUtils;
import com.caltanix.sdk.webviewutil.CGSWebViewLogUtil;
import com.caltanix.sdk.webviewutil.CGSWebViewThreadPoolUtils;
import com.caltanix.sdk.webviewutil.CGSWebviewUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;

public class CGSWebView extends BridgeWebView {

    /**
     * Log tag used by every log line in the class, including those inside the bridge handlers.
     */
    private final String TAG = "CGSWebView";
    /**
     * Cache subfolder name under the app files directory. It is wrapped in separators so a file
     * name can be appended directly. Picked files are copied here, and the whole folder is deleted
     * on each init.
     */
    public final static String FILE_PATH = "/cgs_web_view/";
    /**
     * Shared serializer for every handler reply. init builds it with a custom adapter so that
     * CGSWebError values placed in BaseResponse.error are written by CGSWebErrorSerializer.
     */
    public Gson gson;
    /**
     * Device protocol is fixed at construction and has no setter, so device_getDeviceInfo,
     * device_getScreenInfo, device_openApp and device_openWebBrowser always go through this
     * implementation.
     */
    private final CGSWebViewBridgeDeviceProtocol cgsWebViewBridgeDeviceProtocol = new CGSWebViewBridgeDeviceProtocolImpl();
    /**
     * Stays null until the setter is called; while null, app_getAppInfo answers with the
     * not-implemented error.
     */
    private CGSWebViewBridgeApplicationProtocol cgsWebViewBridgeApplicationProtocol;
    /**
     * Starts with a default implementation, unlike the other optional protocols, so the dataStore
     * handlers work without setup; passing null to the setter makes them report failure.
     */
    private CGSWebViewBridgeDataStorageProtocol cgsWebViewBridgeDataStorageProtocol = new CGSWebViewBridgeDataStorageProtocolImpl();
    /**
     * While null, network_request, network_downloadFile, network_downloadImageToAlbum and
     * network_uploadFile all answer with the not-implemented error.
     */
    private CGSWebViewBridgeNetworkProtocol cgsWebViewBridgeNetworkProtocol;
    /**
     * While null, the file_ handlers use this class's own fallbacks: root-path building, the album
     * and document pickers, saving to the gallery and restricted deletion.
     */
    private CGSWebViewBridgeFileOperationProtocol cgsWebViewBridgeFileOperationProtocol;
    /**
     * Public so a host can reach the keyboard listener; it is created by setOnGetKeyHeightListener
     * and removed from the view tree in destroy.
     */
    public KeyLayoutListener mKeyLayoutListener;
    /**
     * Default limit is 25 MiB, 1024 * 1024 * 25 = 26,214,400 bytes. It applies only to files
     * chosen through the document picker, not to album photos.
     */
    private long fileSizeLimit = 1024 * 1024 * 25L;
    private ScreenOrientationListener screenOrientationListener;
    /**
     * Static, so every instance shares the last mapped orientation value from 1 to 4. It stays 0
     * until the first orientation event.
     */
    public static int orientation;
    /**
     * Set by the file_getPhotoFromAlbum fallback and invoked from onActivityResult when
     * PICK_IMAGE_CODE returns. A later request overwrites it, so only the latest page call gets
     * the answer.
     */
    private CGSWVJBResponseCallback getPhotoFromAlbumCallback;
    /**
     * Request codes that onActivityResult uses to route results: 9 for the image picker and 10 for
     * the document picker.
     */
    private static final int PICK_IMAGE_CODE = 9;
    public CGSWebViewCallback selectFileCallback;
    private static final int SELECT_FILE = 10;
    /**
     * Needed by the pickers, the device protocol, the data storage calls and the listener setup.
     * It is null until addActivity or setActivity is called.
     */
    private Activity activity;
    /**
     * Static module name shared by all instances. It is appended to the WebStorage paths and to
     * the Pictures folder. With the empty default, the root path ends in "/WebStorage/".
     */
    public static String functionalModule = "";

    /**
     * All three constructors end in init, so every instance registers the same handlers and
     * schedules the same cache wipe whichever one the layout inflater or caller uses.
     */
    public CGSWebView(Context context) {
        super(context);
        init(context);
    }

    public CGSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CGSWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Read only when the document picker returns, so changing it affects files chosen afterwards.
     * The comparison there is strictly greater, so a file of exactly the limit passes.
     */
    public void setFileSizeLimit(long fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    /**
     * Static setter, so the change applies to every CGSWebView. It affects the paths returned by
     * file_getRootPath and the gallery folder used by file_savePhotoToAlbum.
     */
    public static void setFunctionalModule(String functionalModule) {
        CGSWebView.functionalModule = functionalModule;
    }

    /**
     * Obtain the file path corresponding to download or cache
     *
     * @param context
     * @return
     */
    public String getFilePath(Context context) {
        // Concatenates the files directory with "/cgs_web_view/", giving for example
        // "<filesDir>/cgs_web_view/". Callers append a file name directly, which relies on the
        // trailing separator.
        return context.getFilesDir() + FILE_PATH;
    }

    /**
     * Setting this switches app_getAppInfo from the not-implemented error to the protocol's app
     * info with success "1".
     */
    public void setCgsWebViewBridgeApplicationProtocol(CGSWebViewBridgeApplicationProtocol cgsWebViewBridgeApplicationProtocol) {
        this.cgsWebViewBridgeApplicationProtocol = cgsWebViewBridgeApplicationProtocol;
    }

    /**
     * Network protocol implementation
     *
     * @param cgsWebViewBridgeNetworkProtocol
     */
    public void setCgsWebViewBridgeNetworkProtocol(CGSWebViewBridgeNetworkProtocol cgsWebViewBridgeNetworkProtocol) {
        // All four network handlers call this asynchronously and reply from its success or fail
        // callback.
        this.cgsWebViewBridgeNetworkProtocol = cgsWebViewBridgeNetworkProtocol;
    }

    /**
     * Data storage
     *
     * @param cgsWebViewBridgeDataStorageProtocol
     */
    public void setCgsWebViewBridgeDataStorageProtocol(CGSWebViewBridgeDataStorageProtocol cgsWebViewBridgeDataStorageProtocol) {
        // Replaces the default storage implementation used by the save, get and remove key-value
        // handlers.
        this.cgsWebViewBridgeDataStorageProtocol = cgsWebViewBridgeDataStorageProtocol;
    }

    /**
     * File processing
     *
     * @param cgsWebViewBridgeFileOperationProtocol
     */
    public void setCgsWebViewBridgeFileOperationProtocol(CGSWebViewBridgeFileOperationProtocol cgsWebViewBridgeFileOperationProtocol) {
        // Once set, every file_ handler delegates here instead of using the built-in pickers,
        // paths and deletion.
        this.cgsWebViewBridgeFileOperationProtocol = cgsWebViewBridgeFileOperationProtocol;
    }

    /**
     * initialization
     */
    private void init(Context context) {
        // init gson
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The adapter must be registered before create(), because a built Gson cannot take new
        // adapters.
        gsonBuilder.registerTypeAdapter(CGSWebError.class, new CGSWebErrorSerializer());
        gson = gsonBuilder.create();
        // register JS handlers
        registerHandlerName(this);
        // delete cached files
        CGSWebViewThreadPoolUtils.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread using the constructor's context. Each new view therefore
                // deletes any files an earlier instance copied into the cache folder.
                String filePath = getFilePath(context);
                CGSWebViewLogUtil.logD(TAG, "deleteDirWithFile:" + filePath);
                CGSWebFileUtils.deleteDirWithFile(new File(filePath));
            }
        });

    }

    /**
     * Register the height of the keyboard in the webview
     */
    public void setOnGetKeyHeightListener() {
        // Requires activity to be set first, since both the listener and the window lookup below
        // use it.
        mKeyLayoutListener = new KeyLayoutListener(activity);
        mKeyLayoutListener.setOnGetKeyHeightListener(new KeyLayoutListener.OnGetKeyHeightListener() {
            @Override
            public void onGet(int keyboardHeight) {
                // The page receives {"keyboardHeight": n} under the event name
                // webview_keyboardChange, and any reply from JavaScript is ignored.
                JsonObject params = new JsonObject();
                params.addProperty("keyboardHeight", keyboardHeight);
                CGSWebViewLogUtil.logD("keyBoardHeight", "keyBoardHeight:" + keyboardHeight);
                callHandler("webview_keyboardChange", params.toString(), new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        });
        // Attaches to the view tree of the activity window's root view, so the listener sees
        // layout changes caused by the soft keyboard.
        ViewTreeObserver observer = (activity).getWindow().getDecorView().getRootView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(mKeyLayoutListener);
    }

    /**
     * screen rotation
     */
    public void setScreenOrientationListener() {
        // Like the keyboard listener, this needs activity set beforehand.
        screenOrientationListener = new ScreenOrientationListener(activity);
        screenOrientationListener.setOnOrientationChangedListener(new ScreenOrientationListener.OnOrientationChangedListener() {

            @Override
            public void onOrientationChanged(int screenOrientation) {
                // Maps the listener's raw value to the number sent to the page: 0 becomes 1, 2
                // becomes 2, 1 becomes 3 and 3 becomes 4. For example, a raw 1 sends
                // {"orientation":3}. Any other raw value leaves the previous static value in place
                // and still sends it.
                switch (screenOrientation) {
                    case 0:
                        orientation = 1;
                        break;
                    case 2:
                        orientation = 2;
                        break;
                    case 1:
                        orientation = 3;
                        break;
                    case 3:
                        orientation = 4;
                        break;
                }
                JsonObject params = new JsonObject();
                params.addProperty("orientation", orientation);
                CGSWebViewLogUtil.logD("CGSWebView.orientation", "CGSWebView.orientation:" + orientation);
                callHandler("webview_screenRotate", params.toString(), new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        });
        // Sensor events start only when the device can detect orientation; otherwise the listener
        // is explicitly disabled.
        if (screenOrientationListener != null) {
            if (screenOrientationListener.canDetectOrientation()) {
                screenOrientationListener.enable();
            } else {
                screenOrientationListener.disable();
            }
        }
    }

    /**
     * Stores the activity only, without registering keyboard or orientation listeners, so pickers
     * and device calls work but no webview_keyboardChange or webview_screenRotate events are sent.
     */
    public void addActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets the activity and registers the keyboard height and screen orientation listeners
     *
     * @param activity
     */
    public void setActivity(Activity activity) {
        // The activity must be stored before the two setup calls, because both construct listeners
        // from it.
        this.activity = activity;
        setOnGetKeyHeightListener();
        setScreenOrientationListener();
    }

    /**
     * This method needs to be called in the Activity or Fragment corresponding to WebView, otherwise,
     * getPhotoFromAlbumCallback() album selection and file selection will not go back
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branch is chosen by requestCode and by whether data carries a Uri; resultCode is not
        // consulted. A null Intent or Uri is treated as a cancel.
        if (requestCode == PICK_IMAGE_CODE) {
            if (data != null && data.getData() != null) {
                Uri multiplekUri = data.getData();
                CGSWebViewLogUtil.logD(TAG, "multiple current Uri:" + multiplekUri);
                try {
                    // Copies the picked content into the cache folder and reports the local path
                    // as {"filePath": path}. An exception here is only printed, and no callback is
                    // invoked.
                    String uriPath = CGSWebFileUtils.uriToFilePathApi(activity, multiplekUri, getFilePath(activity));
                    CGSWebViewLogUtil.logD(TAG, "multiple current path:" + uriPath);
                    if (getPhotoFromAlbumCallback != null) {
                        JsonObject result = new JsonObject();
                        result.addProperty("filePath", uriPath);
                        getPhotoFromAlbumCallback.success(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (getPhotoFromAlbumCallback != null) {
                getPhotoFromAlbumCallback.fail("Photo selection cancelled");
            }
        } else if (requestCode == SELECT_FILE) {
            try {
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    // Reads the name, size and type from the Uri before any copy, so an oversize
                    // file is rejected without writing anything.
                    FileDetail fileDetail = CGSWebviewUtils.getFileSizeFromUri(activity, uri);
                    CGSWebViewLogUtil.logD(TAG, "SELECT_FILE current Uri:" + uri);
                    // With the default limit of 26,214,400 bytes, a 30 MiB file fails with the
                    // over-size error and the method returns early. A 10 MiB file continues to the
                    // copy.
                    if (fileDetail.fileSize > fileSizeLimit) {
                        if (selectFileCallback != null) {
                            selectFileCallback.fail(CGSWebError.CGSWBErrorChooseFileOverSizeFailed);
                        }
                        return;
                    }
                    // The destination is the cache folder plus the reported file name, for example
                    // "<filesDir>/cgs_web_view/report.pdf". The name is reported back to the page
                    // alongside the path and type.
                    String path = getFilePath(activity) + fileDetail.fileName;
                    String pathTwo = CGSWebFileUtils.uriToFile(activity, uri, path);
                    if(selectFileCallback != null) {
                        JsonObject result = new JsonObject();
                        result.addProperty("filePath", pathTwo);
                        result.addProperty("fileName", fileDetail.fileName);
                        result.addProperty("fileType", fileDetail.fileType);
                        selectFileCallback.success(result);
                    }
                }else {
                    if (selectFileCallback != null) {
                        selectFileCallback.fail(CGSWebError.CGSWBErrorChooseFileCancelFailed);
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                if (selectFileCallback != null) {
                    selectFileCallback.fail(CGSWebError.CGSWBErrorChooseFileFailed);
                }
            }
        }
    }

    /**
     * Photo selector
     */
    public void openPickImages() {
        // On API 33 and above the system photo picker action is used; older versions fall back to
        // ACTION_PICK on the external images collection. Both launch with PICK_IMAGE_CODE so the
        // result is routed to the album callback.
        CGSWebViewLogUtil.logD(TAG, "openPickImages：" + Build.VERSION.SDK_INT);
        // With no activity nothing is launched, so a stored album callback gets no answer.
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, intent, PICK_IMAGE_CODE);
            } else {
                Intent getAlbum = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getAlbum.setType("image/*");
                getAlbum.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, getAlbum, PICK_IMAGE_CODE);
            }
        }
    }

    /**
     * file selector
     */
    public void selectFile() {
        if (activity != null) {
            Intent intent = new Intent();
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(activity, intent, SELECT_FILE);
        }
    }

    /**
     * Obtain the file address without the last separator
     *
     * @return
     */
    public JsonObject getRootPath(Context context, String functionalModule) {
        // A null context yields null, and the file_getRootPath fallback still sends success "1"
        // with that null result.
        if (context == null) {
            return null;
        }
        JsonObject jsonObject = new JsonObject();
        String rootPath = context.getFilesDir().getAbsolutePath();
        // With functionalModule "game" this gives rootPath "<filesDir>/WebStorage/game",
        // downloadPath ".../game/Download" and tempPath ".../game/Temp". These directories are
        // only named here, not created.
        jsonObject.addProperty("rootPath", rootPath + "/WebStorage/" + functionalModule);
        jsonObject.addProperty("downloadPath", rootPath + "/WebStorage/" + functionalModule + "/Download");
        jsonObject.addProperty("tempPath", rootPath + "/WebStorage/" + functionalModule + "/Temp");
        return jsonObject;
    }


    /**
     * Register the corresponding method.
     * You can logcatD to view the parameters of the input method
     *
     * @param cgsWebView
     */
    public void registerHandlerName(CGSWebView cgsWebView) {
        // Each handler logs the raw JSON argument, fills a fresh BaseResponse and calls function
        // exactly once per path taken. The async handlers call it from their callbacks instead of
        // returning immediately.
        cgsWebView.registerHandler("device_getDeviceInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "DEVICEGETDEVICEINFO data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                // The device protocol receives activity as it is, so calls made before an activity
                // is supplied pass null.
                baseResponse.result = cgsWebViewBridgeDeviceProtocol.getDeviceInfoWithResponseCallback(activity);
                // All success is 1
                baseResponse.success = "1";
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("device_getScreenInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "device_getScreenInfo data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                baseResponse.result = cgsWebViewBridgeDeviceProtocol.getScreenStateWithResponseCallback(activity);
                // All success is 1
                baseResponse.success = "1";
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("device_openApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "device_openApp data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                // A null error from openAppWithJSONParam means success; a non-null error flips
                // success to "0" and is serialized into the reply.
                CGSWebError cgsWebError = cgsWebViewBridgeDeviceProtocol.
                        openAppWithJSONParam(activity, data);
                // All success is 1
                baseResponse.success = "1";
                if (cgsWebError != null) {
                    // All success is 0
                    baseResponse.success = "0";
                    baseResponse.error = cgsWebError;
                }
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("device_openWebBrowser", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "device_openWebBrowser data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                // Same contract as device_openApp: the protocol returns an error object only on
                // failure.
                CGSWebError cgsWebError = cgsWebViewBridgeDeviceProtocol.openWebBrowserWithJSONParam(activity, data);
                // All success is 1
                baseResponse.success = "1";
                if (cgsWebError != null) {
                    // All success is 0
                    baseResponse.success = "0";
                    baseResponse.error = cgsWebError;
                }
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("app_getAppInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "app_getAppInfo data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                // The only application call. With no protocol installed, the page gets
                // NativeMethodNotImplemented instead of app info.
                if (cgsWebViewBridgeApplicationProtocol != null) {
                    baseResponse.result = cgsWebViewBridgeApplicationProtocol.getAppInfoWithResponseCallback();
                    // All success is 1
                    baseResponse.success = "1";
                } else {
                    // All success is 0
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    baseResponse.success = "0";
                }
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("dataStore_saveKeyValuePairs", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "dataStore_saveKeyValuePairs data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeDataStorageProtocol != null) {
                    try {
                        // The raw JSON string is passed straight to the storage protocol, which
                        // parses it. Any exception becomes CGSWBErrorSaveDataFailed with the
                        // exception message as its description.
                        cgsWebViewBridgeDataStorageProtocol.saveKeyValuePairs(activity, data);
                        // All success is 1
                        baseResponse.success = "1";
                    } catch (Exception e) {
                        // All success is 0
                        baseResponse.success = "0";
                        baseResponse.error = CGSWebError.CGSWBErrorSaveDataFailed;
                        baseResponse.error.setDesc(e.getMessage());
                    }
                } else {
                    // All success is 0
                    baseResponse.success = "0";
                    baseResponse.error = CGSWebError.CGSWBErrorSaveDataFailed;
                }
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("dataStore_getKeyValuePairs", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "dataStore_getKeyValuePairs data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonElement> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeDataStorageProtocol != null) {
                    try {
                        // Declared as JsonElement because the stored values returned may be an
                        // object, an array or a primitive.
                        baseResponse.result = cgsWebViewBridgeDataStorageProtocol.getKeyValuePairs(activity, data);
                        // All success is 1
                        baseResponse.success = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        // All success is 0
                        baseResponse.success = "0";
                        baseResponse.error = CGSWebError.CGSWBErrorSaveDataFailed;
                        baseResponse.error.setDesc(e.getMessage());
                    }
                } else {
                    // All success is 0
                    baseResponse.success = "0";
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                }
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("dataStore_removeKeyValuePairs", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "dataStore_removeKeyValuePairs data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeDataStorageProtocol != null) {
                    try {
                        // Failure here is reported as CGSWBErrorDeleteDataFailed, without the
                        // exception message.
                        cgsWebViewBridgeDataStorageProtocol.removeKeyValuePairs(activity, data);
                        // All success is 1
                        baseResponse.success = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        // All success is 0
                        baseResponse.success = "0";
                        baseResponse.error = CGSWebError.CGSWBErrorDeleteDataFailed;
                    }
                } else {
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                }
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("network_request", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "network_request data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonElement> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeNetworkProtocol != null) {
                    // The reply is sent from the protocol callback, possibly later and on whatever
                    // thread the protocol uses. The response object is captured by the anonymous
                    // callback and filled there.
                    cgsWebViewBridgeNetworkProtocol.requestWithParamString(data,
                            new CGSWVJBResponseCallback() {
                                @Override
                                public void success(JsonElement result) {
                                    // All success is 1
                                    baseResponse.success = "1";
                                    baseResponse.result = result;
                                    // WebView callback method
                                    function.onCallBack(gson.toJson(baseResponse));
                                }

                                @Override
                                public void fail(String desc) {
                                    // The failure text from the protocol becomes the description
                                    // of the network error.
                                    baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                                    baseResponse.error.setDesc(desc);
                                    function.onCallBack(gson.toJson(baseResponse));
                                }
                            });
                } else {
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    function.onCallBack(gson.toJson(baseResponse));
                }
            }
        });

        cgsWebView.registerHandler("network_downloadFile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "network_downloadFile data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonElement> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeNetworkProtocol != null) {
                    // Same asynchronous pattern as network_request; the page waits until the
                    // protocol calls success or fail.
                    cgsWebViewBridgeNetworkProtocol.downloadFileWithParamString(data,
                            new CGSWVJBResponseCallback() {
                                @Override
                                public void success(JsonElement result) {
                                    baseResponse.result = result;
                                    // All success is 1
                                    baseResponse.success = "1";
                                    // WebView callback method
                                    function.onCallBack(gson.toJson(baseResponse));
                                }

                                @Override
                                public void fail(String erroeMsg) {
                                    // All success is 0
                                    baseResponse.success = "0";
                                    baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                                    baseResponse.error.setDesc(erroeMsg);
                                    // WebView callback method
                                    function.onCallBack(gson.toJson(baseResponse));
                                }
                            });
                } else {
                    // All success is 0
                    baseResponse.success = "0";
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    function.onCallBack(gson.toJson(baseResponse));
                }
            }
        });

        cgsWebView.registerHandler("network_downloadImageToAlbum", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "network_downloadImageToAlbum data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonElement> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeNetworkProtocol != null) {
                    // Delegated entirely to the protocol; there is no built-in fallback for saving
                    // downloaded images.
                    cgsWebViewBridgeNetworkProtocol.downloadImageToAlbumWithParamString(data,
                            new CGSWVJBResponseCallback() {
                                @Override
                                public void success(JsonElement result) {
                                    baseResponse.result = result;
                                    // All success is 1
                                    baseResponse.success = "1";
                                    // WebView callback method
                                    function.onCallBack(gson.toJson(baseResponse));
                                }

                                @Override
                                public void fail(String erroeMsg) {
                                    // All success is 0
                                    baseResponse.success = "0";
                                    baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                                    baseResponse.error.setDesc(erroeMsg);
                                    // WebView callback method
                                    function.onCallBack(gson.toJson(baseResponse));
                                }
                            });
                } else {
                    // All success is 0
                    baseResponse.success = "0";
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    function.onCallBack(gson.toJson(baseResponse));
                }
            }
        });

        cgsWebView.registerHandler("network_uploadFile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "network_uploadFile data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonElement> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeNetworkProtocol != null) {
                    // Upload parameters are passed unparsed; the protocol's result becomes the
                    // reply's result on success.
                    cgsWebViewBridgeNetworkProtocol.uploadFileWithParamString(data,
                            new CGSWVJBResponseCallback() {
                                @Override
                                public void success(JsonElement result) {
                                    baseResponse.success = "1";
                                    baseResponse.result = result;
                                    // WebView callback method
                                    function.onCallBack(gson.toJson(baseResponse));
                                }

                                @Override
                                public void fail(String erroeMsg) {
                                    baseResponse.error = CGSWebError.CGSWBErrorNetWorkFailed;
                                    baseResponse.error.setDesc(erroeMsg);
                                    // WebView callback method
                                    function.onCallBack(gson.toJson(baseResponse));
                                }
                            });
                } else {
                    baseResponse.error = CGSWebError.CGSWBErrorNativeMethodNotImplemented;
                    function.onCallBack(gson.toJson(baseResponse));
                }
            }
        });

        cgsWebView.registerHandler("file_getRootPath", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_getRootPath data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonElement> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    // The protocol may supply its own storage root. Without one, getRootPath
                    // builds paths under the app files directory using the static
                    // functionalModule.
                    cgsWebViewBridgeFileOperationProtocol.getWebViewStorageRootPathWithResponseCallback(new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            // All success is 1
                            baseResponse.success = "1";
                            baseResponse.result = result;
                            // WebView callback method
                            function.onCallBack(gson.toJson(baseResponse));
                        }

                        @Override
                        public void fail(String erroeMsg) {
                            baseResponse.error = CGSWebError.CGSWBErrorSelectAlbumImageFailed;
                            baseResponse.error.setDesc(erroeMsg);
                            function.onCallBack(gson.toJson(baseResponse));
                        }
                    });
                } else {
                    // WebView callback method
                    baseResponse.result = getRootPath(activity,functionalModule);
                    baseResponse.success = "1";
                    function.onCallBack(gson.toJson(baseResponse));
                }
            }
        });

        cgsWebView.registerHandler("file_getPhotoFromAlbum", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_getPhotoFromAlbum data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonElement> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    // When the protocol is set, the built-in picker and onActivityResult are
                    // bypassed, and the answer comes from the protocol's callback.
                    cgsWebViewBridgeFileOperationProtocol.getImageFromAlbumWithResponseCallback(new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            // All success is 1
                            baseResponse.success = "1";
                            baseResponse.result = result;
                            // WebView callback method
                            function.onCallBack(gson.toJson(baseResponse));
                        }

                        @Override
                        public void fail(String erroeMsg) {
                            baseResponse.error = CGSWebError.CGSWBErrorSelectAlbumImageFailed;
                            baseResponse.error.setDesc(erroeMsg);
                            function.onCallBack(gson.toJson(baseResponse));
                        }
                    });
                } else {
                    // The callback must be stored before the picker opens, because
                    // onActivityResult reads this field when the result returns.
                    getPhotoFromAlbumCallback = new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            // WebView callback method
                            baseResponse.success = "1";
                            baseResponse.result = result;
                            function.onCallBack(gson.toJson(baseResponse));
                        }

                        @Override
                        public void fail(String erroeMsg) {
                            baseResponse.error = CGSWebError.CGSWBErrorSelectAlbumImageFailed;
                            baseResponse.error.setDesc(erroeMsg);
                            function.onCallBack(gson.toJson(baseResponse));
                        }
                    };
                    openPickImages();
                }
            }
        });

        cgsWebView.registerHandler("file_chooseFile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_getFileFromFileApp data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonElement> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    // The protocol path reports failures as CGSWBErrorChooseFileFailed with its
                    // message. The fallback below passes through whichever error onActivityResult
                    // chose.
                    cgsWebViewBridgeFileOperationProtocol.getFileFromAppWithResponseCallback(new CGSWVJBResponseCallback() {
                        @Override
                        public void success(JsonElement result) {
                            // All success is 1
                            baseResponse.success = "1";
                            baseResponse.result = result;
                            // WebView callback method
                            function.onCallBack(gson.toJson(baseResponse));
                        }

                        @Override
                        public void fail(String erroeMsg) {
                            baseResponse.error = CGSWebError.CGSWBErrorChooseFileFailed;
                            baseResponse.error.setDesc(erroeMsg);
                            function.onCallBack(gson.toJson(baseResponse));
                        }
                    });
                } else {
                    // Stored before selectFile launches the picker, so onActivityResult can answer
                    // this page call. Its fail receives ready-made CGSWebError values rather than
                    // text.
                    selectFileCallback = new CGSWebViewCallback() {
                        @Override
                        public void success(JsonElement result) {
                            // WebView callback method
                            baseResponse.success = "1";
                            baseResponse.result = result;
                            function.onCallBack(gson.toJson(baseResponse));
                        }

                        @Override
                        public void fail(CGSWebError error) {
                            baseResponse.error = error;
                            function.onCallBack(gson.toJson(baseResponse));
                        }
                    };
                    selectFile();
                }
            }
        });

        cgsWebView.registerHandler("file_savePhotoToAlbum", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_savePhotoToAlbum data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    // With a protocol set, success "1" is sent as soon as the call returns,
                    // without any result from the protocol.
                    cgsWebViewBridgeFileOperationProtocol.savePhotoToAlbumWithParamString(data);
                    // All success is 1
                    baseResponse.success = "1";
                } else {
                    try {
                        String filePath = CGSWebJsonUtils.parserJsonObject(data)
                                .get("filePath").getAsString();
                        // The last path segment is the file's own name. For example,
                        // ".../Temp/cat.png" gives "cat.png", which is passed as the fourth
                        // argument to saveImgToGallery.
                        String[] filePathArray = filePath.split(File.separator);
                        String folderName = filePathArray[filePathArray.length - 1];
                        // The gallery folder is "<external storage>/Pictures/<functionalModule>".
                        // A missing "filePath" key or unreadable JSON throws and is reported as
                        // CGSWBErrorSaveImageToAlbumFailed.
                        String externalFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/Pictures/" + functionalModule;
                        CGSWebFileUtils.saveImgToGallery(activity, filePath, externalFolder, folderName);
                        // All success is 1
                        baseResponse.success = "1";
                    } catch (Exception e) {
                        baseResponse.error = CGSWebError.CGSWBErrorSaveImageToAlbumFailed;
                        baseResponse.error.setDesc(e.getMessage());
                        // All success is 0
                        baseResponse.success = "0";
                        e.printStackTrace();
                    }
                }
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });

        cgsWebView.registerHandler("file_removeDirectory", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                CGSWebViewLogUtil.logD(TAG, "file_removeDirectory data：" + data);
                // The returned method of the app is called
                BaseResponse<JsonObject> baseResponse = new BaseResponse<>();
                if (cgsWebViewBridgeFileOperationProtocol != null) {
                    // With a protocol set, the path checks below are skipped and success "1" is
                    // sent right away.
                    cgsWebViewBridgeFileOperationProtocol.removeDirectoryWithParamString(data);
                    // All success is 1
                    baseResponse.success = "1";
                } else {
                    try {
                        String filePath = CGSWebJsonUtils.parserJsonObject(data)
                                .get("filePath").getAsString();
                        File target = new File(filePath);
                        File webStorageDir = new File(getContext().getFilesDir(), "WebStorage");
                        File cacheDir = new File(getFilePath(getContext()));
                        // Deletion is allowed only inside "<filesDir>/WebStorage" or the
                        // cgs_web_view cache folder. Any other path throws, which the catch turns
                        // into CGSWBErrorDeleteFileFailed with the message "filePath is outside
                        // the web storage folder".
                        if (!isInsideDirectory(target, webStorageDir) && !isInsideDirectory(target, cacheDir)) {
                            throw new IllegalArgumentException("filePath is outside the web storage folder");
                        }
                        // Runs only after the containment check, and deletes the target folder or
                        // file together with its contents.
                        CGSWebFileUtils.deleteDirWithFile(target);
                        // All success is 1
                        baseResponse.success = "1";
                    } catch (Exception e) {
                        e.printStackTrace();
                        baseResponse.error = CGSWebError.CGSWBErrorDeleteFileFailed;
                        baseResponse.error.setDesc(e.getMessage());
                        // All success is 0
                        baseResponse.success = "0";
                    }
                }
                // WebView callback method
                function.onCallBack(gson.toJson(baseResponse));
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. For example,
     * "<filesDir>/WebStorage/../secret" becomes "<filesDir>/secret" and is rejected. Appending the
     * separator stops "<filesDir>/WebStorage2" from matching. An equal path counts as inside, so
     * the base folder itself may be deleted. An IOException from canonicalization propagates to
     * the caller's catch.
     */
    private static boolean isInsideDirectory(File file, File base) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

    /**
     * background change
     *
     * @param isForeground true sends backGround "0", false sends backGround "1"
     */
    public void appBackgroundChange(boolean isForeground) {
        // Sends {"backGround":"0"} when the app comes to the foreground and "1" when it goes to
        // the background, under webview_appBackgroundChange. Any JavaScript reply is ignored.
        JsonObject params = new JsonObject();
        params.addProperty("backGround", isForeground ? "0" : "1");
        CGSWebViewLogUtil.logD(TAG, "isForeground：" + isForeground);
        callHandler("webview_appBackgroundChange", params.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
            }
        });
    }

    @Override
    public void destroy() {
        // Listener cleanup is guarded by null checks, so destroy is also correct when only
        // addActivity was used and no listeners exist.
        super.destroy();
        if (screenOrientationListener != null) {
            screenOrientationListener.disable();
        }
        if (activity != null && mKeyLayoutListener != null) {
            // Removes the keyboard listener so the activity window stops calling back into a
            // destroyed view.
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(
                    mKeyLayoutListener);
        }
    }

    /********************************************public***********************************************************/
    public static void safedk_Activity_startActivityForResult_206f42f0b65887e835d87ee52d14d221(Activity activity, Intent intent, int requestCode) {
        // Logs a fixed line, then starts the activity for a result only when the intent is
        // non-null. The activity must be non-null; every caller here checks that before calling.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (!(intent == null)) {

            activity.startActivityForResult(intent, requestCode);
        }
    }
}

/*
 * Hosts the web app in a full-screen WebView and connects it to native services. onCreate shows a
 * splash dialog and checks connectivity. It then either waits for the environment selection result
 * or calls onLoad directly. onLoad starts the tracking services from settings, configures the
 * WebView and loads the root URL plus any pending deep-link path. Native events such as
 * attribution data, deep-link broadcasts and pause/resume reach the page as javascript: URL calls
 * built by JSInterface. The page answers through a JS bridge whose MSG_DISPLAY_WEB_PAGE message
 * stops network monitoring and removes the splash 1.5 s later.
 */
package com.ai.poker.ui.activities;

import abbi.io.abbisdk.ABBI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ai.poker.R;
import com.ai.poker.extensions.appsFlyer.AppsFlyerExtension;
import com.ai.poker.extensions.pushNotifications.PushExtension;
import com.ai.poker.logic.AppManager;
import com.ai.poker.logic.AppSettings;
import com.ai.poker.logic.AppSettingsException;
import com.ai.poker.logic.JSInterface;
import com.ai.poker.logic.Logger;
import com.ai.poker.ui.utils.DialogUtils;
import com.appsflyer.AppsFlyerConversionListener;
import com.urbanairship.UAirship;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity
{
    private static final String LOG_TAG = "[Native][MA]";

    private WebView _webView;
    /**
     * Non-null only while registered; the register and unregister methods use null to mean not
     * registered, so repeated calls do nothing extra.
     */
    private BroadcastReceiver _networkStateReceiver;
    private BroadcastReceiver _deepLinkReceiver;
    /**
     * Splash dialog created in initViews and kept until the page reports it is displayed;
     * dismissLaunchScreen sets it back to null.
     */
    private Dialog _mLaunchScreenDialog;
    /**
     * Created lazily by getHandler and handed to the JS bridge, so bridge messages are handled on
     * the thread that first calls getHandler, which is the main thread through onLoad.
     */
    private Handler _handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // From API 19 the activity runs immersive: whenever the system bars come back (FULLSCREEN
        // bit cleared), the listener applies the hidden-bar flags again. Older versions instead
        // force the non-fullscreen window flag.
        if(isImmersiveMode())
        {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                    (
                            new View.OnSystemUiVisibilityChangeListener()
                            {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility)
                                {
                                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                                    {
                                        setSystemUiVisibilityMode(getWindow());
                                    }
                                }
                            }
                    );
        }
        else
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // The window flags above are set before super.onCreate and before the content view is
        // installed.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // initViews shows the splash dialog before the connectivity check, so the splash covers
        // the WebView during all of the setup below.
        initViews();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Remote WebView debugging is enabled only when the application info has
            // FLAG_DEBUGGABLE set.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // With no connection only the no-internet alert is shown: no receivers are registered and
        // the WebView is never configured or loaded by this activity instance.
        if(!AppManager.getInstance().isNetworkConnected(this))
        {
            DialogUtils.buildAlertMessageNoInternet(this).show();
        }
        else
        {
            registerToNetworkStateChangeNotifications();
            registerConversionDataListener();
            registerToDeepLinkNotifications();

            // Stays false when the setting cannot be read, so startup goes straight to onLoad.
            Boolean fShowEnvSelScreen = false;
            try
            {
                fShowEnvSelScreen = AppSettings.getInstance().getBoolean("general_settings", "showEnvironmentSelectionScreen");
            }
            catch(AppSettingsException e)
            {
                Logger.e(LOG_TAG, "Failed to get setting value - " + e.toString());
            }

            if(fShowEnvSelScreen)
            {
                // Whatever result the selection screen returns, including cancel, onActivityResult
                // calls onLoad for this request code.
                Intent intentObject = new Intent(this, EnvironmentSelectionActivity.class);
                this.startActivityForResult(intentObject, ENV_SEL_REQUEST_CODE);
            }
            else
            {
                onLoad();
            }
        }

    }

    /**
     * Second stage of startup, reached either directly from onCreate or from onActivityResult
     * after environment selection. Settings are loaded here first, so every read below and in
     * getUrl happens after load(this). Each service is set up in its own try block, so a missing
     * key skips only that service while the others still start, and the WebView is loaded in every
     * case.
     */
    private  void onLoad()
    {
        AppSettings.getInstance().load(this);

        try
        {
            // The GCM project number feeds uninstall tracking; it is read separately from the dev
            // key so either can be missing alone.
            String strGCMProjectNumber = AppSettings.getInstance().getString("appsflyer_settings", "GCMProjectNumber");
            AppsFlyerExtension.getInstance(this).enableUninstallTracking(strGCMProjectNumber);
        }
        catch(AppSettingsException e)
        {
            Logger.w(LOG_TAG, "Failed to get AppsFlyer - GCMProjectNumber value - " + e.toString());
        }

        try
        {
            String strAppsFlyerDevKey = AppSettings.getInstance().getString("appsflyer_settings", "devKey");
            AppsFlyerExtension.getInstance(this).startTracking(this.getApplication(), strAppsFlyerDevKey);
        }
        catch(AppSettingsException e)
        {
            Logger.e(LOG_TAG, "Failed to get AppsFlyerDevKey value - " + e.toString());
        }

        // Logs the push channel id for diagnostics only; nothing else uses the value.
        Logger.d(LOG_TAG, "Channel id: " + UAirship.shared().getPushManager().getChannelId());

        try
        {
            // ABBI starts only when both the key and the secret can be read; if either read fails,
            // neither value is used.
            String strAbbiAppKey = AppSettings.getInstance().getString("abbi_settings", "appKey");
            String strAbbiAppSecret = AppSettings.getInstance().getString("abbi_settings", "appSecret");
            ABBI.start(strAbbiAppKey, strAbbiAppSecret, this.getApplication());
        }
        catch(AppSettingsException e)
        {
            Logger.w(LOG_TAG, "Failed to get Abbi param value - " + e.toString());
        }

        // initWebView must run before loadWebApp so the bridge, clients and settings are in place
        // for the first page load.
        initWebView();

        loadWebApp(getUrl());
    }

    /**
     * Immersive mode depends only on API level 19 or higher; this same check gates the visibility
     * listeners and the refocus handling.
     */
    private boolean isImmersiveMode()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Builds the flag set cumulatively by API level: navigation hiding always, the layout and
     * fullscreen flags from API 16, sticky immersive from API 19. On API 19 and later all six
     * flags are set; on API 15 only SYSTEM_UI_FLAG_HIDE_NAVIGATION is.
     */
    private void setSystemUiVisibilityMode(Window window)
    {
        int iSystemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            iSystemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            iSystemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        window.getDecorView().setSystemUiVisibility(iSystemUiVisibility);
    }

    /**
     * Shows the splash as a full-screen dialog over the activity so the WebView can load behind
     * it. The dialog has its own window with its own system UI state, so it gets the same
     * immersive flags and the same reapply listener as the activity.
     */
    public void displayLaunchScreen()
    {
        _mLaunchScreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        _mLaunchScreenDialog.setContentView(R.layout.splash_screen);

        setSystemUiVisibilityMode(_mLaunchScreenDialog.getWindow());

        if(isImmersiveMode())
        {
            Window wnd = _mLaunchScreenDialog.getWindow();
            if(wnd != null)
            {
                View decorView = wnd.getDecorView();
                if(decorView != null)
                {
                    decorView.setOnSystemUiVisibilityChangeListener
                            (
                                    new View.OnSystemUiVisibilityChangeListener()
                                    {
                                        @Override
                                        public void onSystemUiVisibilityChange(int visibility)
                                        {
                                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                                            {
                                                setSystemUiVisibilityMode(_mLaunchScreenDialog.getWindow());
                                            }
                                        }
                                    }
                            );
                }
            }
        }

        // The key listener returns true for every key, so the dialog never handles back itself;
        // back is passed to the activity's onBackPressed instead.
        _mLaunchScreenDialog.setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    onBackPressed();
                }
                return true;
            }
        });
        _mLaunchScreenDialog.show();
    }

    /**
     * Only a non-null dialog that is still showing is dismissed and cleared; otherwise the field
     * is left as it is.
     */
    private void dismissLaunchScreen()
    {
        if( (_mLaunchScreenDialog != null) && _mLaunchScreenDialog.isShowing() )
        {
            _mLaunchScreenDialog.dismiss();
            _mLaunchScreenDialog = null;
        }
    }

    /**
     * Joins rootUrl and any pending deep-link string with a slash: rootUrl R and deep link D give
     * "R/D"; with no deep link the result is just R. If rootUrl cannot be read, the deep link is
     * not consulted and null is returned.
     */
    private String getUrl()
    {
        StringBuilder sbUrl = null;

        try
        {
            String strUrl = AppSettings.getInstance().getString("general_settings", "rootUrl");
            sbUrl = new StringBuilder(128);
            sbUrl.append(strUrl);

            String deepLinkStr = PushExtension.getInstance(this).getDeepLinkString();
            if(deepLinkStr != null)
            {
                sbUrl.append("/");
                sbUrl.append(deepLinkStr);
            }
        }
        catch(AppSettingsException e)
        {
            Logger.e(LOG_TAG, "Failed to get ROOT_URL value - " + e.toString());
        }

        Logger.d(LOG_TAG, "getUrl: " + sbUrl);

        return (sbUrl != null) ? sbUrl.toString() : null;
    }

    /**
     * Undoes the two registrations from onCreate and closes the splash so its window does not
     * outlive the activity. Each step checks its own state first, so this also works after the
     * no-internet path, where nothing was registered.
     */
    @Override
    protected void onDestroy()
    {
        unregisterFromDeepLinkNotifications();
        unregisterFromNetworkStateChangeNotifications();
        dismissLaunchScreen();
        _webView.clearHistory();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
//
//==============================================================================
//
    private Handler getHandler()
    {
        // Created once and shared with the JS bridge. Messages are dispatched on arg1, and only
        // MSG_DISPLAY_WEB_PAGE is acted on; any other value is ignored.
        if(_handler == null)
        {
            _handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch(msg.arg1)
                    {
                        // The page reports it is on screen: the no-internet alerts tied to the
                        // splash are no longer needed, and the splash is removed 1500 ms later on
                        // this handler's thread.
                        case JSInterface.MSG_DISPLAY_WEB_PAGE:
                            unregisterFromNetworkStateChangeNotifications();
                            this.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dismissLaunchScreen();
                                }
                            }, 1500);
                            break;
                    }
                }
            };
        }
        return _handler;
    }
//
//==============================================================================
//
    private void initViews()
    {
        // The view lookup happens only once; making the view visible and showing the splash happen
        // on every call.
        if (_webView == null)
        {
            _webView = findViewById(R.id.webView);
        }
        _webView.setVisibility(View.VISIBLE);

        displayLaunchScreen();
    }
//
//==============================================================================
//
    @SuppressLint({"addJavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView()
    {
        WebSettings webSettings = _webView.getSettings();

        // Enables JavaScript and DOM storage for the web app, along with wide viewport, app cache
        // and zoom support.
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Appends a fixed token to the WebView's default user-agent string, so every request from
        // this WebView carries it.
        String strUserAgent = webSettings.getUserAgentString();
        strUserAgent += " [com.example.GP/1.0]";
        webSettings.setUserAgentString(strUserAgent);

        Logger.d(LOG_TAG, "wv UserAgentString: " + webSettings.getUserAgentString());

        // The JS bridge is attached only on API 17 and later; on older devices the page has no
        // native bridge and cannot post messages to the handler.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) // addJavascriptInterface (17)
        {
            Logger.w(LOG_TAG, "Disabled addJavascriptInterface() bridge since Android version is old !!!");
        }
        else
        {
            // The bridge gets this activity and the shared handler; the exposed name comes from
            // JSInterface, so the page and the native side use the same name.
            _webView.addJavascriptInterface(new JSInterface(this, getHandler()), JSInterface.getJSInterfaceName());
        }

        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Runs after every page load: if the WebView is visible but the device is offline,
                // a no-internet alert is shown, so each finished page can raise one alert.
                if((view.getVisibility() == View.VISIBLE) && !AppManager.getInstance().isNetworkConnected(MainActivity.this))
                {
                    DialogUtils.buildAlertMessageNoInternet(MainActivity.this).show();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                // Only main-frame failures lead to the retry dialog, so a failed subresource such
                // as an image does not interrupt the user.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if( request.isForMainFrame() )
                    {
                        String failingUrl  = request.getUrl().toString() ;
                        int    errorCode   = error.getErrorCode();
                        handleWebViewErrors(errorCode, failingUrl);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Below Android 6 the WebView reports a main page's failure only here.
                handleWebViewErrors(errorCode, failingUrl);
            }
        });

        _webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                return super.onConsoleMessage(consoleMessage);
            }

            //
            // Android 5+ - File Upload
            //
            private File createImageFile() throws IOException
            {
                // Create an image file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // createTempFile adds a unique part between this prefix and ".jpg", so two
                // captures in the same second still get separate files.
                String imageFileName = "JPEG_" + timeStamp + "_";
                // The photo goes to the shared public Pictures directory on external storage.
                File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                return File.createTempFile(imageFileName,".jpg",storageDir);
            }

            // Handles a file input on the page. It builds a chooser for picking openable content
            // and adds a camera capture as an extra entry when possible. The WebView callback is
            // held in _fileUploadPathCallback until onActivityResult answers it. Returning true
            // tells the WebView that the request has been taken.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
            {
                // make sure there is no existing message
                if(_fileUploadPathCallback != null)
                {
                    // An earlier request that was never answered is resolved with null, meaning
                    // nothing was chosen, before the new callback replaces it.
                    _fileUploadPathCallback.onReceiveValue(null);
                }

                _fileUploadPathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The capture file is prepared only when some app can handle ACTION_IMAGE_CAPTURE.
                if(takePictureIntent.resolveActivity(getPackageManager()) != null)
                {
                    // create the file where the photo should go
                    File photoFile = null;
                    try
                    {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", _cameraPhotoPath);
                    }
                    catch (IOException ex)
                    {
                        // Error occurred while creating the File
                        Logger.e(LOG_TAG, "Unable to create Image File " + ex.toString());
                    }

                    // continue only if the file has been successfully created
                    if (photoFile != null)
                    {
                        // Stored with a "file:" prefix so that onActivityResult can Uri.parse it
                        // as the result when the camera returns no data.
                        _cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    }
                    else
                    {
                        // Without a file to write into, the camera entry is dropped from the
                        // chooser.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

                String[] acceptTypes=null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    acceptTypes = fileChooserParams.getAcceptTypes();
                }

                if(acceptTypes != null && acceptTypes.length != 0)
                {
                    String acceptType = acceptTypes[0];
                    if(acceptType.isEmpty())
                    {
                        contentSelectionIntent.setType("*/*");
                    }
                    else
                    {
                        contentSelectionIntent.setType(acceptType);
                    }
                }
                else
                {
                    contentSelectionIntent.setType("*/*");
                }

                Intent[] intentArray;
                if(takePictureIntent != null)
                {
                    intentArray = new Intent[]{takePictureIntent};
                }
                else
                {
                    intentArray = new Intent[0];
                }

                // The chooser lists handlers for the content intent plus the initial intents (the
                // camera entry) and returns with INPUT_FILE_REQUEST_CODE.
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_upload));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                return true;
            }
            //
            // End of File upload
            //
        });
    }
//
//==============================================================================
//
    private void loadWebApp(String url)
    {
        // The parameters from populatePostParams become the query string, so URL U with parameters
        // a=1&b=2 loads "U?a=1&b=2". handleWebViewErrors sends the same parameters as a POST body
        // when it retries.
        _webView.loadUrl(url + "?" + AppManager.getInstance().populatePostParams(this));
    }
//
//==============================================================================
//
    @Override
    protected void onPause()
    {
        super.onPause();
        if (_webView != null)
        {
            // onPause and onResume each call a named page function, letting the web app react to
            // the app moving between background and foreground.
            _webView.loadUrl("javascript:" + JSInterface.createJSFunctionCall("onAppMovedToBackground"));
        }
    }
//
//==============================================================================
//
    @Override
    protected void onResume()
    {
        super.onResume();
        if (_webView != null)
        {
            _webView.loadUrl("javascript:" + JSInterface.createJSFunctionCall("onAppMovedToForeground"));
        }
    }
//
//==============================================================================
//
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus again, for example after a dialog closes, can bring the system bars back,
        // so the immersive flags are applied again.
        if(hasFocus && isImmersiveMode())
        {
            setSystemUiVisibilityMode(getWindow());
        }
    }
//
//==============================================================================
//
    private void handleWebViewErrors(int errorCode, final String failingUrl)
    {
        // Shows a network-error alert whose button retries the failed URL by POSTing the
        // populatePostParams output as the request body, instead of loading it with a query string
        // as loadWebApp does.
        DialogUtils.buildNetworkErrorAlert(this, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                _webView.postUrl(failingUrl, AppManager.getInstance().populatePostParams(MainActivity.this).getBytes());
            }
        }).show();
        Logger.i(LOG_TAG, "Error connecting to url");
    }
//
//==============================================================================
//
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the WebView history first. On the first page it moves the task to the
        // background instead of finishing, so the activity and its page stay alive. Back is always
        // consumed, and every other key gets the default handling.
        boolean bRetVal;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (_webView.canGoBack())
            {
                _webView.goBack();
            }
            else
            {
                moveTaskToBack(true);
            }

            bRetVal = true;
        }
        else
        {
            bRetVal = super.onKeyDown(keyCode, event);
        }

        return bRetVal;
    }
//
//==============================================================================
//
@Override
public void onConfigurationChanged(Configuration newConfig)
{
    super.onConfigurationChanged(newConfig);

    // The layout is inflated again into the splash if it is still showing, so the resources for
    // the new configuration are used without recreating the dialog.
    if((_mLaunchScreenDialog != null) && _mLaunchScreenDialog.isShowing())
    {
        _mLaunchScreenDialog.setContentView(R.layout.splash_screen);
    }
}
//
//==============================================================================
//
    private ValueCallback<Uri[]>    _fileUploadPathCallback;
    /**
     * "file:" URI string of the latest capture target; it becomes the upload result when the
     * chooser returns OK with no data.
     */
    private String                  _cameraPhotoPath;
    /**
     * The two request codes tell apart the file chooser and the environment selection results in
     * onActivityResult.
     */
    final static int INPUT_FILE_REQUEST_CODE = 1;
    final static int ENV_SEL_REQUEST_CODE = 2;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Environment selection always continues startup, whatever the result code, even when the
        // user cancels.
        if(requestCode == ENV_SEL_REQUEST_CODE)
        {
            onLoad();
        }
        else if(requestCode == INPUT_FILE_REQUEST_CODE && _fileUploadPathCallback != null)
        {

            // Left null for any non-OK result, such as a cancel, which tells the WebView that no
            // file was chosen.
            Uri[] results = null;

            // Check that the response is a good one
            if(resultCode == Activity.RESULT_OK)
            {
                // A camera capture writes to EXTRA_OUTPUT and can come back with no data URI, so
                // the stored photo path is used instead; a picked file arrives as the data string.
                if(data == null || data.getDataString() == null)
                {
                    // If there is not data, then we may have taken a photo
                    if(_cameraPhotoPath != null)
                    {
                        results = new Uri[] { Uri.parse(_cameraPhotoPath) };
                    }
                }
                else
                {
                    String dataString = data.getDataString();
                    if (dataString != null)
                    {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // The callback is answered once and then cleared, so the next onShowFileChooser finds
            // no pending request.
            _fileUploadPathCallback.onReceiveValue(results);
            _fileUploadPathCallback = null;
        }
        else
        {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }
//
//==============================================================================
//
    private void registerConversionDataListener()
    {
        // Each attribution callback forwards its payload to the page as a JS function call. The
        // WebView is only touched inside runOnUiThread because WebView calls must run on the main
        // thread. The null check is repeated inside the posted task because the task runs later.
        AppsFlyerExtension.getInstance(this).registerConversionListener(this, new AppsFlyerConversionListener()
        {

            @Override
            public void onInstallConversionDataLoaded(final Map<String, String> conversionData)
            {
                // Conversion data is cached in the extension as well as forwarded to the page.
                AppsFlyerExtension.getInstance(MainActivity.this).cacheConversionData(conversionData);

                for (String attrName : conversionData.keySet())
                {
                    Logger.d(LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }

                if (MainActivity.this._webView != null)
                {
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (MainActivity.this._webView != null)
                            {
                                // The map becomes a JSON object string that is passed as the
                                // function argument; for example, a map with key k and value v
                                // becomes {"k":"v"}.
                                JSONObject cdJson = new JSONObject(conversionData);
                                MainActivity.this._webView.loadUrl("javascript:" + JSInterface.createJSFunctionCall("onInstallConversionDataLoaded", cdJson.toString()));
                            }
                        }
                    });
                }
            }

            @Override
            public void onInstallConversionFailure(final String errorMessage)
            {
                Logger.d(LOG_TAG, "error getting conversion data: " + errorMessage);
                if (MainActivity.this._webView != null)
                {
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (MainActivity.this._webView != null)
                            {
                                // The raw error message is passed as the argument of the page
                                // function.
                                MainActivity.this._webView.loadUrl("javascript:" + JSInterface.createJSFunctionCall("onInstallConversionFailure", errorMessage));
                            }
                        }
                    });
                }
            }

            @Override
            public void onAppOpenAttribution(final Map<String, String> conversionData)
            {
                if (MainActivity.this._webView != null)
                {
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (MainActivity.this._webView != null)
                            {
                                JSONObject cdJson = new JSONObject(conversionData);
                                MainActivity.this._webView.loadUrl("javascript:" + JSInterface.createJSFunctionCall("onAppOpenAttribution", cdJson.toString()));
                            }
                        }
                    });
                }
            }

            @Override
            public void onAttributionFailure(final String errorMessage)
            {
                Logger.d(LOG_TAG, "error onAttributionFailure : " + errorMessage);
                if (MainActivity.this._webView != null)
                {
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (MainActivity.this._webView != null)
                            {
                                MainActivity.this._webView.loadUrl("javascript:" + JSInterface.createJSFunctionCall("onAttributionFailure", errorMessage));
                            }
                        }
                    });
                }
            }
        });
    }
//
//==============================================================================
//
    void registerToDeepLinkNotifications()
    {
        // Listens for the local ACTION_DEEP_LINK broadcast that ParseDeepLinkActivity sends after
        // storing the link in PushExtension. The link is read back from PushExtension, not from
        // the broadcast intent.
        if(_deepLinkReceiver == null)
        {
            _deepLinkReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(final Context context, Intent intent)
                {
                    Uri deepLink = PushExtension.getInstance(context).getDeepLinkUri();
                    String deepLinkStr = PushExtension.getInstance(context).getDeepLinkString();
                    Logger.d(LOG_TAG, "deepLink = " + deepLink + " | deepLinkStr = " + deepLinkStr);
                    if (MainActivity.this._webView != null)
                    {
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (MainActivity.this._webView != null)
                                {
                                    // The string is read again inside the UI task, so the page
                                    // receives the value that is current when the task runs.
                                    String deepLinkStr = PushExtension.getInstance(context).getDeepLinkString();
                                    MainActivity.this._webView.loadUrl("javascript:" + JSInterface.createJSFunctionCall("onDeepLinkAction", deepLinkStr));
                                }
                            }
                        });
                    }
                }
            };

            // A LocalBroadcastManager receiver only sees broadcasts sent inside this app's
            // process.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            IntentFilter deepLinkFilter = new IntentFilter();
            deepLinkFilter.addAction("ACTION_DEEP_LINK");
            localBroadcastManager.registerReceiver(_deepLinkReceiver, deepLinkFilter);
        }
    }
//
//==============================================================================
//
    void unregisterFromDeepLinkNotifications()
    {
        // Only a registered receiver is removed, so calls after onDestroy or on the no-internet
        // path do nothing.
        if(_deepLinkReceiver != null)
        {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(_deepLinkReceiver);
            _deepLinkReceiver = null;
        }

    }
//
//==============================================================================
//
    void registerToNetworkStateChangeNotifications()
    {
        // Registered for the system CONNECTIVITY_ACTION broadcast until the page reports it is
        // displayed. When the connection drops, the no-internet alert is shown only while the
        // splash is still showing.
        if(_networkStateReceiver == null)
        {
            _networkStateReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // Both a missing active network and a network that is not connected count as
                    // offline.
                    if(!((ni != null) && ni.isConnected()))
                    {
                        MainActivity.this.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if((_mLaunchScreenDialog != null) && _mLaunchScreenDialog.isShowing())
                                {
                                    DialogUtils.buildAlertMessageNoInternet(MainActivity.this).show();
                                }
                            }
                        });
                    }
                }
            };

            registerReceiver(_networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
//
//==============================================================================
//
    void unregisterFromNetworkStateChangeNotifications()
    {
        if(_networkStateReceiver != null)
        {
            unregisterReceiver(_networkStateReceiver);
            _networkStateReceiver = null;
        }
    }
}

/*
 * Hosts a React Native root view whose JS bundle is chosen by the shared ReactNativeAutoUpdater.
 * onCreate first configures the updater from the subclass hooks and builds a ReactInstanceManager
 * with the app's packages. It then loads the latest downloaded bundle, or the packaged
 * "main.android.jsbundle" asset when there is none, and starts an update check. Lifecycle,
 * activity-result, key and back events are forwarded to the instance manager. When the updater
 * reports a new app version, updateAppTip sets up a dialog whose buttons both resume the JS
 * update, with confirm also starting an APK download. Subclasses must supply the metadata URL and
 * asset name.
 */
package com.calritro.react.autoupdater;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calritro.react.ReactCalritroPackage;
import com.calritro.service.DownloadService;
import com.calritro.view.CustomAlertDialog;
import com.facebook.common.logging.FLog;
import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;
import com.imagepicker.ImagePickerPackage;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Activity to replace ReactActivity in order to get automatics updates. Do not forget to implement
 * the getMetadataAssetName() and getUpdateMetadataUrl() methods
 */

public abstract class ReactNativeAutoUpdaterActivity extends Activity implements ReactNativeAutoUpdater.Interface, DefaultHardwareBackBtnHandler {
    
    /**
     * Logged and shown as a toast when dev mode needs overlay permission that has not been
     * granted.
     */
    private static final String REDBOX_PERMISSION_MESSAGE =
            "Overlay permissions needs to be granted in order for react native apps to run in dev mode";
    
    private ReactInstanceManager mReactInstanceManager;
    private ReactRootView mReactRootView;
    /**
     * Passed to the builder as the initial lifecycle state and kept in step with onPause and
     * onResume.
     */
    private LifecycleState mLifecycleState = LifecycleState.BEFORE_RESUME;
    /**
     * Singleton obtained with the application context, so it does not hold this Activity through
     * getInstance.
     */
    private ReactNativeAutoUpdater updater;
    /**
     * Armed by a first R key press and cleared after 200 ms; a second R inside that window reloads
     * JS.
     */
    private boolean mDoRefresh = false;
    
    /**
     * Returns local path to the JS bundle (latest if it's already been downloaded on in the assets).
     * This method does not check for an update on the server.
     * @return Local path to the JS bundle
     */
    @Nullable
    protected String getJSBundleFile() {
        // Sets the metadata asset name again before the lookup, so the result uses this activity's
        // asset name.
        updater = ReactNativeAutoUpdater.getInstance(getApplicationContext());
        updater.setMetadataAssetName(this.getMetadataAssetName());
        return updater.getLatestJSCodeLocation();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updater = ReactNativeAutoUpdater.getInstance(getApplicationContext());
        // Each setter returns the updater, allowing the chain. All configuration must be in place
        // before checkForUpdates runs below.
        updater.setUpdateMetadataUrl(getUpdateMetadataUrl())
                .setMetadataAssetName(getMetadataAssetName())
                .setUpdateFrequency(getUpdateFrequency())
                .setUpdateTypesToDownload(getAllowedUpdateType())
                .setHostnameForRelativeDownloadURLs(getHostnameForRelativeDownloadURLs())
                .showProgress(getShowProgress())
                .setParentActivity(this);
        // On API 23 and later, developer mode needs overlay permission for its error screen, so
        // the user is sent to the system settings page to grant it.
        if (getUseDeveloperSupport() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivity(serviceIntent);
            FLog.w("React", REDBOX_PERMISSION_MESSAGE);
            Toast.makeText(this, REDBOX_PERMISSION_MESSAGE, Toast.LENGTH_LONG).show();
        }
        
        mReactRootView = new ReactRootView(this);
        ReactInstanceManager.Builder builder = ReactInstanceManager.builder();
        builder.setApplication(getApplication())
                .addPackage(new MainReactPackage())
                .addPackage(new ImagePickerPackage())
                .addPackage(new ReactCalritroPackage(this))
                .setJSMainModuleName("index.android")
                .setUseDeveloperSupport(getUseDeveloperSupport())
                .setInitialLifecycleState(mLifecycleState);
        
        // getJSBundleFile queries the updater on each call. Null means no downloaded bundle
        // exists, so the bundle packaged in assets is loaded instead.
        if (getJSBundleFile() == null) {
            builder.setBundleAssetName("main.android.jsbundle");
        } else {
            builder.setJSBundleFile(getJSBundleFile());
        }
        
        mReactInstanceManager = builder.build();
        updater.checkForUpdates(); // after this start's bundle is chosen: a new one is for the next start
        // "berbonb" must match the component name the JS bundle registers with AppRegistry, or
        // nothing renders.
        mReactRootView.startReactApplication(mReactInstanceManager, "berbonb", null);
        
        setContentView(mReactRootView);
    }
    
    
    abstract protected String getUpdateMetadataUrl();
    abstract protected String getMetadataAssetName();
    /**
     * Default hooks that subclasses may override: no hostname for relative download URLs, PATCH
     * updates allowed, a check on every start, and progress shown.
     */
    protected String getHostnameForRelativeDownloadURLs() { return null; }
    protected ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType getAllowedUpdateType() { return ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType.PATCH; }
    protected ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency getUpdateFrequency() { return ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency.EACH_TIME; }
    protected boolean getShowProgress() { return true; }
    
    /**
     * Private and fixed at false, so subclasses cannot turn it on. It drives both the overlay
     * check and the builder's developer-support flag.
     */
    private boolean getUseDeveloperSupport() { return false; }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        mLifecycleState = LifecycleState.BEFORE_RESUME;
        
        // The manager exists only after onCreate has built it; each forwarding call checks for
        // null first.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onHostPause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        mLifecycleState = LifecycleState.RESUMED;
        
        if (mReactInstanceManager != null) {
            // This activity is passed as the back-button handler, so the manager can call
            // invokeDefaultOnBackPressed when JS does not consume a back press.
            mReactInstanceManager.onHostResume(this, this);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (mReactInstanceManager != null) {
            mReactInstanceManager.destroy();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mReactInstanceManager != null) {
            mReactInstanceManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Dev shortcuts work only while the manager reports developer support enabled; otherwise
        // the key goes straight to super.
        if (mReactInstanceManager != null && mReactInstanceManager.getDevSupportManager().getDevSupportEnabled()) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                mReactInstanceManager.showDevOptionsDialog();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_R && !(this.getCurrentFocus() instanceof EditText)) {
                if (mDoRefresh) {
                    mReactInstanceManager.getDevSupportManager().handleReloadJS();
                    mDoRefresh = false;
                } else {
                    mDoRefresh = true;
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDoRefresh = false;
                        }
                    }, 200);
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    
    @Override
    public void onBackPressed() {
        if (mReactInstanceManager != null) {
            // JS gets the back press first and calls invokeDefaultOnBackPressed if it does not
            // handle it.
            mReactInstanceManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
    
    
    @Override
    public void invokeDefaultOnBackPressed() {
        // Calls super directly to avoid re-entering onBackPressed, which would hand the event back
        // to JS.
        super.onBackPressed();
    }
    
    @Override
    public void updateFinished() {
    
    }
    
    /**
     * 提示用户是否更新
     * @param metadata
     */
    @Override
    public void updateAppTip(final JSONObject metadata) {
        try {
            // updateNotify holds Base64 text, decoded with the platform default charset. If either
            // key is missing, getString throws, no dialog is built and continueUpdateJs is never
            // called.
            String decodedString = new String(Base64.decode(metadata.getString("updateNotify"), Base64.DEFAULT));
            final String androidAppUrl = metadata.getString("androidAppUrl");
            final CustomAlertDialog ad = new CustomAlertDialog(this);
            ad.setTitle("版本更新提示");
            // Not cancelable, so the user must choose a button. Both buttons call
            // continueUpdateJs, so the JS update proceeds whatever the answer.
            ad.setCancelable(false);
            ad.setMessage(decodedString);
            ad.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                    // The APK download service starts before the JS update resumes.
                    startDownLoadApk(androidAppUrl);
                    updater.continueUpdateJs(metadata);
                }
            });

            ad.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.dismiss();
                    updater.continueUpdateJs(metadata);
                }
            });
        }catch(Exception e) {
            // Any failure is only printed, leaving the JS update step unresumed.
            e.printStackTrace();
        }
    }
    
    /**
     * 下载Apk
     * @param url
     */
    private void startDownLoadApk(String url){
        // The APK is saved under the app's external cache directory; the URL and this directory
        // reach DownloadService as the extras "url" and "path".
        String savepath = getExternalCacheDir().toString();
        Intent it = new Intent(this, DownloadService.class);
        it.putExtra("url", url);
        it.putExtra("path", savepath);
        startService(it);
    }
}

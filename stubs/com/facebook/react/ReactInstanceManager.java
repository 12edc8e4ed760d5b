// Stand-in for React Native 0.32's ReactInstanceManager: no JS engine and no dev support here; see README.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private static final String TAG = "ReactNative";

    private final ReactApplicationContext mReactContext;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private final DevSupportManager mDevSupportManager;
    private LifecycleState mLifecycleState;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    private ReactInstanceManager(Builder builder) {
        mLifecycleState = builder.mInitialLifecycleState;
        final boolean devSupportEnabled = builder.mUseDeveloperSupport;
        mDevSupportManager = new DevSupportManager() {
            @Override
            public boolean getDevSupportEnabled() {
                return devSupportEnabled;
            }

            // Does nothing, as there is no JavaScript to reload.
            @Override
            public void handleReloadJS() {
            }
        };
        // Unlike React Native, which creates its context and modules later in the background, the
        // context and each package's modules and view managers are made here, at construction.
        mReactContext = new ReactApplicationContext(builder.mApplication);
        for (ReactPackage reactPackage : builder.mPackages) {
            mNativeModules.addAll(reactPackage.createNativeModules(mReactContext));
            mViewManagers.addAll(reactPackage.createViewManagers(mReactContext));
        }
        mReactContext.initializeWithModules(mNativeModules);
        for (NativeModule module : mNativeModules) {
            Log.i(TAG, "native module " + module.getName());
        }
        for (ViewManager viewManager : mViewManagers) {
            Log.i(TAG, "view manager " + viewManager.getName());
        }
        // The bundle path is only logged; no JavaScript is loaded or run.
        Log.i(TAG, "JS bundle " + builder.mJSBundleFile);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Never null here, whereas React Native gives null until its context is ready.
     */
    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        mLifecycleState = LifecycleState.RESUMED;
        mReactContext.onHostResume(activity);
    }

    public void onHostPause() {
        if (mLifecycleState == LifecycleState.RESUMED) {
            mReactContext.onHostPause();
            mLifecycleState = LifecycleState.BEFORE_RESUME;
        }
        mDefaultBackButtonImpl = null;
    }

    public void destroy() {
        onHostPause();
        if (mLifecycleState == LifecycleState.BEFORE_RESUME) {
            mReactContext.onHostDestroy();
        }
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mReactContext.onActivityResult(requestCode, resultCode, data);
    }

    // No JS back handler runs here, so back always goes to the host's default.
    public void onBackPressed() {
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    /**
     * Empty here, while React Native passes this on to its dev support manager.
     */
    public void showDevOptionsDialog() {
    }

    public static class Builder {
        private final List<ReactPackage> mPackages = new ArrayList<>();
        private Application mApplication;
        private String mJSMainModuleName;
        private String mJSBundleFile;
        private boolean mUseDeveloperSupport;
        private LifecycleState mInitialLifecycleState;

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        public Builder setJSMainModuleName(String jsMainModuleName) {
            mJSMainModuleName = jsMainModuleName;
            return this;
        }

        public Builder setBundleAssetName(String bundleAssetName) {
            mJSBundleFile = bundleAssetName == null ? null : "assets://" + bundleAssetName;
            return this;
        }

        public Builder setJSBundleFile(String jsBundleFile) {
            mJSBundleFile = jsBundleFile;
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            mUseDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            mInitialLifecycleState = initialLifecycleState;
            return this;
        }

        public ReactInstanceManager build() {
            if (mApplication == null) {
                throw new IllegalStateException("No application set on this builder");
            }
            if (!mUseDeveloperSupport && mJSBundleFile == null) {
                throw new IllegalStateException("A JS bundle is needed when dev support is off");
            }
            if (mJSBundleFile == null && mJSMainModuleName == null) {
                throw new IllegalStateException("Either the JS main module name or a JS bundle file is needed");
            }
            return new ReactInstanceManager(this);
        }
    }
}

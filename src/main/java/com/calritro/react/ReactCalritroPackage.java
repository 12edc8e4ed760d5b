/*
 * Registers the app's native modules and view managers with React Native. The bridge calls
 * createNativeModules and createViewManagers, and each constructor that takes an Activity gets the
 * one passed to this package, so all of them share that host. No JavaScript modules are exported.
 */
package com.calritro.react;

import android.app.Activity;

import com.calritro.map.BerBaiduMapUtility;
import com.calritro.react.autoupdater.ReactNativeAutoUpdaterModule;
import com.calritro.react.iccard.BerICCard;
import com.calritro.react.swiperefresh.BerSwipeRefreshLayoutManager;
import com.calritro.react.textinput.BerTextInputManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactCalritroPackage implements ReactPackage {
  /**
   * Host Activity given at construction, kept for the package's lifetime and handed to the modules
   * and view managers that need a window or UI context.
   */
  private Activity mCtx;
  public ReactCalritroPackage(Activity ctx){
    this.mCtx = ctx;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // The capacity of 1 is only a starting size; the list grows as the 18 modules below are added.
    List<NativeModule> modules = new ArrayList<>(1);
    modules.add(new BerStorage(reactContext));
    modules.add(new KeyboardTool(reactContext, mCtx));
    modules.add(new BerImageCache(reactContext, mCtx));
    modules.add(new BerUtility(reactContext, mCtx));
    modules.add(new BerWeiXin(reactContext, mCtx));
    modules.add(new ReactNativeAutoUpdaterModule(reactContext));
    modules.add(new BerAudio(reactContext));
    modules.add(new BerICCard(reactContext, mCtx));
    modules.add(new BerImage(reactContext, mCtx));
    modules.add(new BerFileSystem(reactContext, mCtx));
    modules.add(new BerBaiduMapUtility(reactContext, mCtx));
    modules.add(new BerCookieManager(reactContext, mCtx));
    modules.add(new BerPush(reactContext, mCtx));
    modules.add(new BerQRCode(reactContext, mCtx));
    modules.add(new BerContacts(reactContext));
    modules.add(new BerTIM(reactContext));
    modules.add(new BerBDSSynthesizer(reactContext));
    modules.add(new BerLog(reactContext));
    return modules;
  }

  @Override
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    // Empty because the package contributes native code only and declares no JavaScript-side
    // module interfaces.
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Each call builds new manager instances; Arrays.asList returns a fixed-size list, so callers
    // cannot add to it.
    return Arrays.<ViewManager>asList(
      new WheelViewManager(),
      new BerTextInputManager(),
      new BerSwipeRefreshLayoutManager(),
      new BaiduMapViewManager(mCtx),
      new BerQRScanerViewManager(mCtx)
    );
  }
}

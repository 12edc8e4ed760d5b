/*
 * Registers a native React Native view, BerQRScanerView, that hosts a camera QR scanner. Each
 * createViewInstance builds a MyFrameLayout and a CaptureActivity bound to it and stores both in
 * fields, so props, commands, lifecycle callbacks and result events all go to the most recently
 * created view. Scan results reach JavaScript when setRecoResult is called, which emits the
 * bubbling onBerQRCodeScanerResultReceived event on that root view. Style props change one shared
 * frame-and-mask style object and push the whole object to the capture object.
 */
package com.calritro.react;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.FrameLayout;

import com.calritro.tools.InnerTools;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CaptureStyle;

import java.util.Map;

public class BerQRScanerViewManager extends SimpleViewManager<FrameLayout> implements LifecycleEventListener{
    private static final String LOGTAG = LogUtil.makeLogTag(BerQRScanerViewManager.class);
    /**
     * Static, so every instance shares it. createViewInstance resets it to defaults, after which
     * each style prop edits it and resends the whole object, so earlier style settings are kept.
     */
    private static CaptureStyle.QuickMarkFramAndMaskStyle quickMarkFramAndMaskStyle;//二维码框和背景样式

    private ThemedReactContext mReactCtx;
    /**
     * Points at the capture object of the last view created; props, commands and host resume and
     * pause act on it, not on the view passed in.
     */
    private CaptureActivity userCaptureContext = null;
    private MyFrameLayout mRootView;
    private Activity mActivity;


    public class MyFrameLayout extends FrameLayout {
        private ViewDestroyListener mListener;

        public MyFrameLayout(Context context, ViewDestroyListener listener) {
            super(context);
            mListener = listener;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            mListener.onDestroy();
        }
    }

    public interface ViewDestroyListener {
        void onDestroy();
    }

    public BerQRScanerViewManager(Activity activity){
        mActivity = activity;
    }

    @Override
    public void onHostResume() {
        // Null until the first view is created, so lifecycle events that arrive before then are
        // ignored.
        if(userCaptureContext !=null){
            userCaptureContext.onResume();
        }
    }

    @Override
    public void onHostPause() {
        if(userCaptureContext !=null){
            userCaptureContext.onPause();
        }
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public String getName() {
        return "BerQRScanerView";
    }
    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        mReactCtx = reactContext;
        mReactCtx.addLifecycleEventListener(this);
        // A one-slot array, because the listener must capture a final reference, yet the
        // CaptureActivity can only be built after the layout it is given exists.
        final CaptureActivity[] capture = new CaptureActivity[1];
        mRootView = new MyFrameLayout(mActivity,new ViewDestroyListener() {
            @Override
            public void onDestroy() {
                // The view's own CaptureActivity, even when a newer view has replaced the field.
                capture[0].onDestroy();
            }
        });
        userCaptureContext = capture[0] = new CaptureActivity(mActivity,mRootView,this);
        quickMarkFramAndMaskStyle = new CaptureStyle.QuickMarkFramAndMaskStyle();//设置默认样式
        return mRootView;
    }

    private static final int COMMAND_startScanQR = 1;//开始扫描二维码

    private void sendViewEvent(final ReactContext reactContext, final String eventName, @Nullable final WritableMap params){
        // The reactContext parameter is not used; the event always goes through mReactCtx to the
        // id of the current mRootView.
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(),eventName,params);
    }

    public void setRecoResult(int resultCode ,@Nullable final String result){
        WritableMap retObject = Arguments.createMap();
        // content is added only when result is non-null, so in that case JavaScript sees the
        // status alone.
        retObject.putInt("status",resultCode);
        if (result!=null){
            retObject.putString("content",result);
        }
        sendViewEvent(mReactCtx,"onBerQRCodeScanerResultReceived",retObject);
    }


    @ReactProp(name = "scanningFrame")
    public void setScanningFrame(FrameLayout view, ReadableMap point) {
        Log.d(LOGTAG,"scanningFrame:"+point);
        Log.d(LOGTAG,"view:" + view.getLeft() + ","+ view.getRight()+","+
                view.getTop()+","+view.getBottom());
        // Width and height are read from the map without hasKey checks, passed through
        // InnerTools.dip2px with the activity, then cut to int and applied at offset 0,0.
        double width = point.getDouble("width");
        double height = point.getDouble("height");
        width = InnerTools.dip2px(mActivity,(float)width);
        height = InnerTools.dip2px(mActivity,(float)height);

        userCaptureContext.changeCameraParams(0,0,(int)width,(int)height);
    }


    @ReactProp(defaultBoolean = false , name = "scanningLineHide")
    public void setScanningLineHide(FrameLayout view, Boolean isEnabled) {
        Log.d(LOGTAG,"scanningLineHide " +isEnabled);
        quickMarkFramAndMaskStyle.setHide(isEnabled);
        userCaptureContext.changeViewFinderParams(quickMarkFramAndMaskStyle);
    }

    @ReactProp(customType = "Color",name = "scanningLineColor")
    public void setScanningLineColor(FrameLayout view, Integer lineColor) {
        Log.d(LOGTAG,"scanningLineColor " +lineColor);
        // The scanningLineColor prop is stored as the style's mask color.
        quickMarkFramAndMaskStyle.setMaskColor(lineColor);
        userCaptureContext.changeViewFinderParams(quickMarkFramAndMaskStyle);
    }

    @ReactProp(customType = "Color",name = "scanningFrameColor")
    public void setScanningFrameColor(FrameLayout view, Integer frameColor) {
        Log.d(LOGTAG,"scanningFrameColor " +frameColor);
        quickMarkFramAndMaskStyle.setFramColor(frameColor);
        userCaptureContext.changeViewFinderParams(quickMarkFramAndMaskStyle);
    }

    @ReactProp(customType = "Number",name = "scanningFrameStyle")
    public void setScanningFrameStyle(FrameLayout view, int frameStyle) {
        Log.d(LOGTAG,"scanningFrameStyle " +frameStyle);
        quickMarkFramAndMaskStyle.setBorderStyle(frameStyle);
        userCaptureContext.changeViewFinderParams(quickMarkFramAndMaskStyle);
    }

    @Override
    public void receiveCommand(FrameLayout root, int commandId, @Nullable ReadableArray args) {
        // Only command id 1 is handled; any other id is ignored.
        switch (commandId){
            case COMMAND_startScanQR:{
                userCaptureContext.reStartScanQR();
                break;
            }
        }
    }

    //导出所有UIManager中所可操作的命令，这里定义了 startScanQR 命令，id=1
    @javax.annotation.Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "startScanQR",COMMAND_startScanQR
        );
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Maps the event name to its bubbled registration name, so JavaScript components receive
        // the event through an onBerQRCodeScanerResultReceived prop.
        return MapBuilder.<String, Object>builder()
                .put(
                        "onBerQRCodeScanerResultReceived",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onBerQRCodeScanerResultReceived")))
                .build();

    }
}

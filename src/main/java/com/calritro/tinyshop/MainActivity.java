/*
 * Main screen built on the React Native auto-updater activity: its overrides supply the update
 * metadata URL, the bundled metadata asset, the host for relative download URLs, patch-only
 * updates checked on each launch, and no progress display. onCreate creates the IC-card and NFC
 * helpers, keeps the screen on, and starts the crash log collector, map SDK, speech, push and
 * messaging services. NFC tag intents are forwarded to the NFC helper, and push intents go to
 * BerUtility.checkPushMsg with source codes 0, 1 or 2. Registrations follow lifecycle pairs: NFC
 * read mode in resume/pause, the JS message receiver in start/stop, and the SDK status receiver in
 * create/destroy.
 */
package com.calritro.tinyshop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.baidu.mapapi.SDKInitializer;
import com.calritro.crash.LogCollector;
import com.calritro.push.PushActivity;
import com.calritro.react.BerTIM;
import com.calritro.react.BerUtility;
import com.calritro.react.autoupdater.ReactNativeAutoUpdater;
import com.calritro.react.autoupdater.ReactNativeAutoUpdaterActivity;
import com.calritro.react.iccard.BerICCard;
import com.calritro.react.iccard.ICCardOs;
import com.calritro.react.iccard.IcNfcOs;
import com.calritro.tools.LogUtil;
import com.calritro.tts.BaiduTTS;

import org.elderen.client.ServiceManager;

/**
 *  主页面Activity
 */
public class MainActivity extends ReactNativeAutoUpdaterActivity
{

    /**
     * 标签
     */
    public static final String TAG = LogUtil.makeLogTag(MainActivity.class);

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private baiduSDKReceiver mReceiver;

    /**
     * 发消息给js
     **/
    public static final String ACTION_SEND_MESSAGE_TO_JS = "com.calritro.tinyshop.SEND_MESSAGE_TO_JS";

    /**
     *  大外网环境配置
     * */
    private static final String META_DATA_URL  = "https://update.example/version/get?code=1002&platform=2&appid=101&appversion=V3.2.4";

    /**
     * Prefix used by the updater to build full URLs from relative download paths.
     */
    private static final String META_DATA_HOST = "https://update.example";

    public static final String META_JSON_FILENAME = "metadata.android.json";

    /**
     * Created in onCreate on the thread that runs onCreate.
     */
    public Handler handler = null;

    ICCardOs icCardOs;
    IcNfcOs nfcOS;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Both card helpers are obtained before super.onCreate, so they exist while the parent's
        // onCreate runs.
        icCardOs = BerICCard.getICCardInstance(getApplicationContext(), this);

        nfcOS = BerICCard.getNFCInstance(this);

        super.onCreate(savedInstanceState);
        //防止锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        handler = new Handler();

        //崩溃日志收集
        String funcUrl  = "http://monitor.example";
        String appUrl   = "http://monitor.example";
        // Joins each base URL and its suffix with exactly one slash: a base ending in "/" gets
        // "funcLog" and "app", any other base gets "/funcLog" and "/app".
        if(funcUrl.endsWith("/") == true)
        {
            funcUrl = funcUrl+"funcLog";
            appUrl  = appUrl + "app";
        }
        else
        {
            funcUrl = funcUrl+"/funcLog";
            appUrl  = appUrl + "/app";
        }
        LogCollector.init(getApplicationContext(), appUrl, funcUrl);
        LogCollector.upload(false);

        // 初始化百度地图
        SDKInitializer.initialize(this.getApplicationContext());
        // 初始化语音播放
        BaiduTTS.initialBaiduTTS(getApplicationContext());
        //初始化推送服务器变量
        BerUtility.pushServerInitVar();
        //启动推送服务
        initBPN();

        BerTIM.initTIM(this);

        //注册广播接收器
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("permission check ok");
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        mReceiver = new baiduSDKReceiver();
        registerReceiver(mReceiver, iFilter);

        // When the app is launched by an NDEF or tech-discovered NFC intent, the tag in that
        // intent is passed straight to the NFC helper.
        if(getIntent() != null &&
                getIntent().getAction() != null &&
                (getIntent().getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || getIntent().getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) )
        {
            nfcOS.onNewTagDiscovered((Tag) getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG));
        }
        // The second argument tells checkPushMsg where the intent came from: 0 here, 1 from
        // onNewIntent, 2 from the message receiver.
        BerUtility.checkPushMsg(getIntent(), 0);
    }

    @Override
    public void onNewIntent( Intent intent )
    {
        Log.d(TAG, "onNewIntent()");
        BerUtility.checkPushMsg(intent, 1);
        if( intent != null &&
            intent.getAction() != null &&
            (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) )
        {
            nfcOS.onNewTagDiscovered((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        }
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "calritro onResume");
        // NFC is set up before super.onResume and read mode is enabled after it; onPause turns
        // read mode off again.
        nfcOS.initNfc();
        super.onResume();
        nfcOS.enableReadMode();
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause");
        super.onPause();
        nfcOS.disableReadMode();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        //注销广播接收器
        unregisterReceiver(mReceiver);
        if( icCardOs != null )
        {
            // Releases the card device if its helper was created.
            icCardOs.BerICCardReleaseDevice();
        }
        super.onDestroy();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered in onStart and removed in onStop, so JS messages are only forwarded while the
        // activity is visible.
        registerMessageReceiver();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        unregisterMessageReceiver();
    }

    //Pass the url location for where the auto updater can get the desired metaJSON
    @Override
    protected String getUpdateMetadataUrl()
    {

        return META_DATA_URL;
    }

    //Pass the asset location of the metaJSON on the first time install of the app
    @Override
    protected String getMetadataAssetName()
    {
        return META_JSON_FILENAME;
    }

    //Host used to rebuild non-fully-qualified JS download urls
    @Override
    protected String getHostnameForRelativeDownloadURLs()
    {
        return META_DATA_HOST;
    }

    //This method is for what updates your app will accept; only PATCH updates are accepted here
    @Override
    protected ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType getAllowedUpdateType()
    {
        // Only PATCH updates are accepted.
        return ReactNativeAutoUpdater.ReactNativeAutoUpdaterUpdateType.PATCH;
    }

    //Says how often the app should check for an update
    @Override
    protected ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency getUpdateFrequency()
    {
        return ReactNativeAutoUpdater.ReactNativeAutoUpdaterFrequency.EACH_TIME;
    }

    //Keep the auto update modal window from displaying any progress
    @Override
    protected boolean getShowProgress()
    {
        return false;
    }

    /**
     * Static access to the same metadata URL for code without an activity instance.
     */
    public static String getUpdateMetadataUrlStatic()
    {
        return META_DATA_URL;
    }

    /**
     * Sets a white window background 10 seconds after the call.
     */
    private void initView( final Activity activity )
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ColorDrawable dr = new ColorDrawable(Color.rgb(255, 255, 255));
                activity.getWindow().setBackgroundDrawable(dr);
            }
        },10 * 1000);
    }

    private void initBPN()
    {
        // Starts the push client service, using the launcher icon for its notifications.
        ServiceManager serviceManager = new ServiceManager(this);
        serviceManager.setNotificationIcon(R.mipmap.ic_launcher);
        serviceManager.startService();
    }

    //注册接收消息
    private void registerMessageReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SEND_MESSAGE_TO_JS);
        registerReceiver(mMessageReceiver, filter);
    }
    //注销消息接收
    private void unregisterMessageReceiver()
    {
        unregisterReceiver(mMessageReceiver);
    }
    /**
     * 接收通知类消息*/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String notificationMessage = intent.getStringExtra(PushActivity.PUSH_DATA);
            Log.d(TAG, "BroadcastReceiver message=" + notificationMessage );
            BerUtility.checkPushMsg(intent, 2);
        }
    };





    // 构造广播监听类，监听 SDK key 验证以及网络异常广播
    public class baiduSDKReceiver extends BroadcastReceiver
    {
        /**
         * Logs the map SDK key-check and network broadcasts; a missing error_code logs as 0.
         */
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            Log.d(TAG, "action: " + s);
            if (s.equals("permission check error"))
            {
                int errorCode = intent.getIntExtra("error_code", 0);
                Log.e(TAG, "key 验证出错! 错误码 :" + errorCode);
            }
            else if (s.equals("permission check ok"))
            {
                Log.d(TAG, "地图权限正常");
            }
            else if (s.equals("network error"))
            {
                Log.e(TAG, "网络出错");
            }
        }
    }

    /**
     * 过程*/
    private int mAppStatusProgress = 0;
    /**
     * Counts calls and acts from the second one on: the first call only raises the count to 1, and
     * each later call schedules a white window background 3 seconds later.
     */
    public void setWindowBackground()
    {
        mAppStatusProgress++;
        Log.i(TAG, "setWindowBackground mAppStatusProgress=" + mAppStatusProgress);
        if(mAppStatusProgress >=2)
        {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The Handler runs on the caller's looper, so the window change is moved onto
                    // the UI thread explicitly.
                    MainActivity.this.runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {

                            ColorDrawable dr = new ColorDrawable(Color.rgb(255, 255, 255));
                            MainActivity.this.getWindow().setBackgroundDrawable(dr);
                            Log.i(TAG, "setWindowBackground finish");
                        }

                    });
                }
            },3000);
        }

    }
}

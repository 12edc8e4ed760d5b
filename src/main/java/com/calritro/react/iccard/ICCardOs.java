/*
 * Connects a Bluetooth IC card reader to React Native over one of two transports, chosen by
 * nICCardConnectMode. Mode 2 opens an RFCOMM socket and drives the reader through
 * BlueToothCommunication on worker threads. Any other mode hands the work to TPSDeviceManager and
 * TPScanner, whose replies come back through the callback methods this class implements. Search
 * results and device status changes go out as JS events through sendEvent, while connect, status,
 * card, APDU and password requests answer through a stored Callback or listener that the matching
 * exec* helper invokes. The expected order is search, connect device, connect card (which records
 * the card SN and ATS), then send APDUs; bluetoothState clears connectedDevice when the adapter
 * turns off or the link drops.
 */
package com.calritro.react.iccard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Xml;

import com.calritro.tinyshop.MainActivity;
import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garvivan.bleSdk.BleDeviceInitInfo;
import com.garvivan.bleSdk.BleDeviceVisualInfo;
import com.garvivan.bleSdk.HexAscByteUtil;
import com.garvivan.bleSdk.TPSDeviceManager;
import com.garvivan.bleSdk.TPSDeviceManagerCallback;
import com.garvivan.bleSdk.TPScanner;
import com.garvivan.bleSdk.TPScannerCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implements both SDK callback interfaces itself, so the constructor passes this to
 * TPSDeviceManager.setCallBack and to the TPScanner constructor. SDK replies then arrive in the
 * onReceive* methods below, usually after a request method has stored the callback they answer.
 */
@SuppressLint("NewApi")
public class ICCardOs implements TPSDeviceManagerCallback, TPScannerCallback {

    /**
     * Static, so a false result from checkBLE or from a null adapter is shared by every instance;
     * no shown code sets it back to true.
     */
    public static boolean isSupportBLE = true;
    private TPScanner scanner;
    public BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private Activity mActivity;
    /**
     * Set by getPlainTextPassword and cleared after its single invocation in
     * execPlainTextPasswordCallback.
     */
    private Callback plainTextPasswordCallback = null;
    /**
     * connectedSuccessBack and disconnectedSuccessBack are nulled after one invoke, so each
     * answers its request at most once; statusCallBack, connectCardCallBack and
     * disconnectCardCallBack stay set after they are invoked.
     */
    public Callback connectedSuccessBack,disconnectedSuccessBack,statusCallBack,connectCardCallBack,disconnectCardCallBack;
    private ReactApplicationContext mReactContext;
    public BluetoothDevice connectedDevice;
    /**
     * Hex strings of the current card's serial number and ATS. Mode 2 BerICCardSendAPDU refuses to
     * send while either is null, and BerICCardGetCardStatus reports no card while connectedCardSN
     * is null.
     */
    public String connectedCardSN = null,connectedCardATS = null;
    /**
     * Used only as a seen-set, so each device is reported to JS once per scan; it is cleared at
     * every scan start, and the stored value 1 has no meaning beyond presence.
     */
    public HashMap<BluetoothDevice, Integer> searchedDeviceMap;
    public boolean deviceStatusNotifyEnabled = false;
    private TPSDeviceManager deviceManager;
    /**
     * scanTimeOutTimer bounds a device search and connectDeviceTimer bounds a connect attempt;
     * both are daemon Timers, so their tasks and the callbacks they fire run on timer threads.
     */
    Timer scanTimeOutTimer = null,connectDeviceTimer = null;//搜索定时器
    /**
     * timeoutMS keeps 20000 unless BerICCardSearchDevice receives a value strictly between 5000
     * and 60000.
     */
    int timeoutMS = 20000,connectDeviceMs = 18000;//连接设备超时时间
    /**
     * Set by the state broadcasts during the adapter's on/off transitions; while either is true, a
     * search is refused with status 4.
     */
    boolean isBLEClosing = false,isBLEOpening = false;
    /**
     * Static and replaced or closed from several threads: the connect thread, the connect timeout
     * task and the disconnect path all write it.
     */
    public static BluetoothSocket btSocket;		            //华大读卡设备
    /**
     * Non-null only after a mode 2 connect has opened the socket streams;
     * checkHuaDaDeviceIsConnect requires it, so every reader command waits for a completed
     * connect.
     */
    private BlueToothCommunication blueToothMinipay;   //建立通讯接口
    public SendAPDUListener apduCallBack;   //建立发送apdu回调监听
    /**
     * The value 2 selects the RFCOMM socket path; any other value selects the
     * TPSDeviceManager/TPScanner path.
     */
    private int nICCardConnectMode = 2;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord on the first mode 2 connect
     * attempt.
     */
    private static final String BER_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private String TAG = LogUtil.makeLogTag(ICCardOs.class);


    /**
     * One receiver registered for six actions handles adapter state changes, ACL disconnects and
     * classic discovery results. For actions other than ACTION_STATE_CHANGED, the EXTRA_STATE
     * lookup returns the default -1, which matches no case, so only the action checks after the
     * switch apply.
     */
    BroadcastReceiver bluetoothState = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_ON:   //11
                    isBLEOpening = true;
                    break;
                case BluetoothAdapter.STATE_ON:  //12 当开启时执行操作
                    Log.e(TAG,"bolth turn on");
                    isBLEClosing = false;
                    isBLEOpening = false;
                    // scanWhenBLEOn is set only when a search found the adapter off and called
                    // enable(). mActivity must be a MainActivity here, because its handler posts
                    // the scan, which starts 1500 ms after STATE_ON.
                    if(scanWhenBLEOn) {
                        ((MainActivity) mActivity).handler.postDelayed(new Runnable() {
                            public void run() {
                                // Cleared before scanning, so a later STATE_ON without a new
                                // search request does not start another scan; the mode is read
                                // when the runnable fires, not when the search was requested.
                                scanWhenBLEOn = false;
                                if (getICCardConnectMode() == 2) {
                                    scanHuaDaDeviceStart();
                                } else {
                                    icStartScan();
                                }
                            }
                        }, 1500);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF: //13
                    isBLEClosing = true;
                    // JS is told of the disconnect only if a device was recorded, so turning off
                    // an adapter with nothing connected sends no BerICCardDeviceStatus event.
                    if(connectedDevice!=null) {
                        execDeviceStatusNotify(false);
                    }
                    connectedDevice=null;
                    break;
                case BluetoothAdapter.STATE_OFF: //10
                    isBLEClosing = false;
                    isBLEOpening = false;
                    break;
            }
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                BluetoothDevice device = (BluetoothDevice)intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
                // Addresses are compared so that an ACL drop of some other paired device does not
                // clear the reader's connection state.
                if(connectedDevice!=null&&device!=null&&connectedDevice.getAddress().equals(device.getAddress())) {
                    execDeviceStatusNotify(false);
                    connectedDevice=null;
                }
            } else {
                //扫描华大读卡设备
                if (getICCardConnectMode() == 2) {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        //获取蓝牙设备
                        BluetoothDevice device = (BluetoothDevice) intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
                        // A device already in the map is skipped, because discovery can report the
                        // same device more than once.
                        Integer index = searchedDeviceMap.get(device);
                        if (index == null) {
                            searchedDeviceMap.put(device, 1);
                            String name = "未知";
                            if (device.getName() != null) {
                                name = device.getName();
                            }
                            Log.i(TAG, "search huada " + device.getName());
                            execSearchCallBack(0, "成功", device.getAddress(), name);
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        //搜索结束，没有搜索到设备
                        if (searchedDeviceMap.size() == 0) {
                            execSearchCallBack(1, "没有搜索到设备", null, null);
                        } else {
                            Log.i(TAG, "discovery is finished");
                        }
                    }
                }
            }
        }
    };
    boolean scanWhenBLEOn = false;

    /**
     * checkBLE must run after mActivity is set, because it reads the package manager through it.
     * If BLE is unsupported or the adapter is null, the constructor creates no map, SDK objects or
     * receivers, and isSupportBLE stays false.
     */
    public ICCardOs(Context context,Activity activity) {
        mContext = context;
        mActivity = activity;
        checkBLE();
        if(!isSupportBLE) {
            return;
        }
        //获取蓝牙系统服务，
        BluetoothManager manager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        //获取蓝牙适配器
        mBluetoothAdapter = manager.getAdapter();
        if(mBluetoothAdapter == null) {
            isSupportBLE = false;
        } else {
            searchedDeviceMap = new HashMap<>();
            deviceManager = new TPSDeviceManager(this.mActivity);// 请求命令处理接口
            deviceManager.setCallBack(ICCardOs.this);
            scanner = new TPScanner(mActivity,ICCardOs.this);

            //注册设备连接监听事件
            mContext.registerReceiver(bluetoothState,new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            mContext.registerReceiver(bluetoothState,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mContext.registerReceiver(bluetoothState,new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            mContext.registerReceiver(bluetoothState,new IntentFilter(BluetoothDevice.ACTION_FOUND));  //搜索设备
            mContext.registerReceiver(bluetoothState,new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));//搜索状态
            mContext.registerReceiver(bluetoothState,new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    /**
     * Read afresh by every request, so changing the mode mid-session switches the branch taken by
     * later calls; the other transport's fields keep whatever state they had.
     */
    public int getICCardConnectMode() {
        return nICCardConnectMode;
    }

    public void setICCardConnectMode(int nICCardConnectMode) {
        this.nICCardConnectMode = nICCardConnectMode;
    }

    @Override
    public void onReceiveScanDevice(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // The SDK result is handled on the UI thread. Any result cancels the search timeout, so
        // once a device is reported, no timeout event follows and the scan runs until
        // BerICCardStopSearchDevice or the next search stops it; rssi and scanRecord are not used.
        mActivity.runOnUiThread(new Runnable(){
            public void run(){
                stopScanTimeOutTimer();
                Integer index = searchedDeviceMap.get(device);
                if(index==null) {
                    searchedDeviceMap.put(device,1);
                    String name = "未知";
                    if(device.getName()!=null) {
                        name = device.getName();
                    }
                    execSearchCallBack(0,"成功",device.getAddress(),name);
                    Log.i(TAG,"onReceiveScanDevice "+device.getName());
                }
            }
        });
    }

    @Override
    public void onScanDeviceStopped() {
    }


    /**
     * Tears down both transports and the broadcast receiver; it acts only when isSupportBLE is
     * true, which matches the condition under which the constructor registered the receiver. After
     * this, deviceManager is null, so CMAC and the non-mode-2 APDU path can no longer use it.
     */
    public void BerICCardReleaseDevice() {
        if (isSupportBLE) {
            if (deviceManager != null) {
                deviceManager.requestDisConnectDevice();
                deviceManager = null;
            }

            try {
                // The socket is closed only when both the socket and its communication wrapper
                // exist, that is, after a mode 2 connect got as far as opening the streams.
                if(btSocket!=null && blueToothMinipay != null) {
                    btSocket.close();
                    blueToothMinipay.closeDevice();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            mContext.unregisterReceiver(bluetoothState);

        }

    }

    /**
     * BLE support requires both the FEATURE_BLUETOOTH_LE system feature and API level 18
     * (JELLY_BEAN_MR2) or higher.
     */
    public void checkBLE() {
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            isSupportBLE = false;
        } else if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isSupportBLE = false;
        }
    }

    public void BerICCardDeviceIsSupport(Callback callBack) {
        // Repeats checkBLE's test without touching isSupportBLE and answers JS with {status:
        // true|false}.
        WritableMap map = Arguments.createMap();
        if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)||Build.VERSION.SDK_INT  < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            map.putBoolean("status", false);
        } else {
            map.putBoolean("status", true);
        }
        callBack.invoke(map);
    }

    public void BerICCardSearchDevice(int timeout,final ReactApplicationContext context) {
        // Every outcome of the search is delivered as a BerICCardDeviceSearch event rather than
        // through a callback, so the React context is stored before any event can be sent. The
        // timeout check means, for example, that 3000 leaves the previous timeoutMS in place while
        // 30000 replaces it.
        mReactContext = context;
        if(timeout > 5*1000 && timeout < 60*1000) {
            timeoutMS = timeout;
        }

        if(isBLEClosing ||  isBLEOpening) {
            execSearchCallBack(4,"蓝牙未打开",null,null);
            return;
        }

        if(deviceManager != null) {
        }
        Log.i(TAG,"BerICCardSearchDevice isSupportBLE="+isSupportBLE);
        if(!isSupportBLE) {
            execSearchCallBack(5,"手机不支持BLE蓝牙",null,null);
            return;
        }

        // enable() returns before the adapter is on, so the scan is started later from the
        // STATE_ON broadcast through scanWhenBLEOn.
        if (!mBluetoothAdapter.isEnabled()) {
            // 打开蓝牙，打开后在广播中开始扫描
            scanWhenBLEOn = true;
            mBluetoothAdapter.enable();
            Log.i(TAG,"Bluetooth not turn on");
        } else {
            if (getICCardConnectMode() == 2) {
                scanHuaDaDeviceStart();
            } else {
                // A scan already running is stopped first, so icStartScan begins a fresh scan with
                // a cleared seen-set.
                if (scanner.isScanning()) {
                    scanner.stopScan();
                }

                icStartScan();
            }
        }
    }

    private void execSearchCallBack(int status, String desc, String addr, String name) {
        // Every search event, whether it reports a found device or a failure, cancels the search
        // timeout. The event has the shape {ret:{status, desc}} and adds dev:{addr, name} only for
        // status 0.
        stopScanTimeOutTimer();
        WritableMap map = Arguments.createMap();
        WritableMap ret = Arguments.createMap();
        ret.putInt("status",status);
        ret.putString("desc",desc);
        map.putMap("ret",ret);
        if(status == 0) {
            WritableMap dev = Arguments.createMap();
            dev.putString("addr",addr);
            dev.putString("name",name);
            map.putMap("dev",dev);
        }
        sendEvent(mReactContext,"BerICCardDeviceSearch",map);
    }

    private boolean checkHuaDaDeviceIsConnect() {
        // The reader counts as connected only when the adapter is on and the socket, its
        // communication wrapper and connectedDevice all exist; the mode 2 connect sets
        // connectedDevice last, after the streams are open.
        if(mBluetoothAdapter==null|| mBluetoothAdapter.getState()==BluetoothAdapter.STATE_OFF || !mBluetoothAdapter.isEnabled() || btSocket == null || blueToothMinipay == null || connectedDevice==null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 开始扫描
     */
    void scanHuaDaDeviceStart() {
        // Classic discovery reports each device through the ACTION_FOUND broadcast. The timer
        // cancels discovery after timeoutMS and emits status 1, unless a found device or a stop
        // request has cancelled it first.
        stopScanTimeOutTimer();
        searchedDeviceMap.clear();
        // 开始查找设备
        mBluetoothAdapter.startDiscovery();
        scanTimeOutTimer = new Timer(true);
        scanTimeOutTimer.schedule(new TimerTask() {
            public void run() {
                if (mBluetoothAdapter != null)
                    mBluetoothAdapter.cancelDiscovery();
                // Nulled before execSearchCallBack, whose stopScanTimeOutTimer then finds no timer
                // to cancel from inside this timer's own task.
                scanTimeOutTimer = null;
                execSearchCallBack(1, "搜索超时",null,null);
                Log.i(TAG,"Bluetooth Scan time out");
            }
        }, timeoutMS);
    }

    public void icStartScan() {
        searchedDeviceMap.clear();
        stopScanTimeOutTimer();
        // The scanner starts only when the adapter is on, but the timer is always armed, so with
        // the adapter off the caller gets a timeout event after timeoutMS.
        if (mBluetoothAdapter.isEnabled()) {
            scanner.startScan();
        }
        scanTimeOutTimer = new Timer(true);
        scanTimeOutTimer.schedule(new TimerTask() {
            public void run() {
                if (scanner.isScanning()) {
                    scanner.stopScan();
                }
                scanTimeOutTimer = null;
                execSearchCallBack(1, "搜索超时",null,null);
                Log.e(TAG,"Bluetooth Scan time out");
            }
        }, timeoutMS);
    }

    /**
     * Safe to call repeatedly: a null field means no timer is pending.
     */
    private void stopScanTimeOutTimer() {
        if(scanTimeOutTimer!=null) {
            scanTimeOutTimer.cancel();
            scanTimeOutTimer = null;
        }
    }

    private void stopConnectDeviceTimer() {
        if(connectDeviceTimer!=null) {
            connectDeviceTimer.cancel();
            connectDeviceTimer = null;
        }
    }

    /**
     * The parameter shadows the field timeoutMS, so the connect timeout is the caller's value, not
     * the search timeout.
     */
    private void startConnectDeviceTimer(int timeoutMS) {
        connectDeviceTimer = new Timer(true);
        connectDeviceTimer.schedule(new TimerTask() {
            public void run() {
                Log.e(TAG,"BerICCardConnectDevice time out");
                if (getICCardConnectMode() == 2) {
                    try {
                        if(btSocket != null ) {
                            // Closing the socket from the timer thread makes the blocking
                            // connect() in the connect thread throw. That thread's fallback then
                            // finds btSocket already null and does not retry.
                            BluetoothSocket socket = btSocket;
                            btSocket = null;
                            socket.close();
                        }
                        // Both mode 2 resources are dropped, so checkHuaDaDeviceIsConnect fails
                        // until a new connect succeeds.
                        if(blueToothMinipay != null ) {
                            blueToothMinipay.closeDevice();
                            blueToothMinipay = null;
                        }
                    } catch (IOException e1) {
                        Log.e(TAG, e1.toString());
                    }
                } else {
                    // In the SDK path, connectedDevice was set before the connect request, so a
                    // non-null value means a connect request may still be in flight; it is
                    // cancelled through a disconnect request.
                    if (connectedDevice != null) {
                        deviceManager.requestDisConnectDevice();
                    }
                }
                connectedDevice=null;
                // Reported through execConnectedSuccessBack, which nulls the callback, so a
                // success that the connect thread or SDK reports afterwards reaches no JS
                // callback.
                execConnectedSuccessBack(3, "连接超时");
            }
        }, timeoutMS);
    }

    public  void BerICCardStopSearchDevice() {
        // Sends no event of its own; cancelling the timer only means no timeout event will follow.
        Log.e(TAG," BerICCardStopSearchDevice");
        stopScanTimeOutTimer();
        if (getICCardConnectMode() == 2) {
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.cancelDiscovery();
        } else {
            if(isSupportBLE) {
                if (scanner.isScanning()) {
                    scanner.stopScan();
                }
            }
        }
    }

    public void BerICCardConnectDevice(int timeout,String address,Callback callBack) {
        // Status codes reach JS as: 10 adapter off, 4 no device, 2 socket creation failed, 100
        // fallback failed, 3 timeout, 5 SDK connect failed, and 0 success.
        connectDeviceMs = timeout;
        connectedSuccessBack = callBack;

        if (!mBluetoothAdapter.isEnabled()) {
            execConnectedSuccessBack(10,"连接失败，蓝牙未打开");
            return;
        }

        // Cancelled before a new timer is armed, so a pending timeout from an earlier attempt
        // cannot answer this request.
        stopConnectDeviceTimer();
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        if(device==null) {
            execConnectedSuccessBack(4,"非法的uuid");
            return;
        }
        if (getICCardConnectMode() == 2) {
            UUID uuid = UUID.fromString(BER_UUID);
            try {
                // Any previous socket and wrapper are closed before a new socket is created, so
                // only one RFCOMM link is held at a time.
                if(btSocket != null ) {
                    btSocket.close();
                    btSocket = null;
                }
                if(blueToothMinipay != null ) {
                    blueToothMinipay.closeDevice();
                    blueToothMinipay = null;
                }

                btSocket = device.createRfcommSocketToServiceRecord(uuid);
                // The timer is armed before the blocking connect starts; if the connect hangs,
                // closing the socket from the timer task aborts it.
                startConnectDeviceTimer(timeout);
                // BluetoothSocket.connect() blocks until the link is up or fails, so it runs on
                // its own thread instead of the caller's.
                new Thread() {
                    @Override
                    public void run() {
                        try{
                            Log.i(TAG,"connect device");
                            btSocket.connect();
                            blueToothMinipay = new BlueToothCommunication(btSocket.getInputStream(),btSocket.getOutputStream());
                            Log.i(TAG,"connect device success");
                            // connectedDevice is set only after the streams are wrapped, so reader
                            // commands never see a device without a communication channel.
                            connectedDevice = device;

                            byte[] readBuffer = new byte[512];
                            // The reader's screen is cleared after connecting; its return value is
                            // not checked, and success is reported either way.
                            blueToothMinipay.clearMiniPayScreen(1,readBuffer);
                            execConnectedSuccessBack(0,"连接成功");
                        } catch (IOException e){
                            Log.e(TAG,e.toString());
                            try{
                                //连接失败时通过反射调用 createRfcommSocket 在通道1上重试
                                if(connectedSuccessBack != null && btSocket != null){
                                    Log.e(TAG,"connect fail,but trying fallback...");
                                    btSocket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(device, 1);
                                    btSocket.connect();

                                    blueToothMinipay = new BlueToothCommunication(btSocket.getInputStream(),btSocket.getOutputStream());
                                    Log.i(TAG,"connect device createRfcommSocket success");
                                    connectedDevice = device;
                                    byte[] readBuffer = new byte[512];
                                    blueToothMinipay.clearMiniPayScreen(1,readBuffer);
                                    execConnectedSuccessBack(0,"连接成功");
                                }
                            } catch (Exception e2){
                                Log.e(TAG,e2.toString());
                                execConnectedSuccessBack(100,"连接失败("+e2.toString()+")");
                            }
                        }
                    }
                }.start();
            } catch (IOException e){
                Log.i(TAG,e.toString());
                execConnectedSuccessBack(2,e.toString());
            }
        } else {
            // connectedDevice is recorded before the SDK confirms; onReceiveConnectBtDevice clears
            // it on failure, and the timer clears it on timeout.
            connectedDevice = device;
            deviceManager.requestConnectBleDevice(address);
            startConnectDeviceTimer(timeout);
        }

    }

    /**
     * Synchronized because the timer thread, the connect thread and SDK callbacks can all race to
     * answer. The first caller stops the timer, invokes and nulls the callback, so later callers
     * find it null and report nothing.
     */
    private synchronized void execConnectedSuccessBack(int status, String desc) {
        stopConnectDeviceTimer();
        if(connectedSuccessBack != null) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", status);
            map.putString("desc", desc);
            connectedSuccessBack.invoke(map);
            connectedSuccessBack = null;
        }
    }

    public void BerICCardSetDeviceAutoDisconnectIsCall(boolean enable,final ReactApplicationContext context) {
        // The context is stored because BerICCardDeviceStatus events may be the first events sent,
        // before any search has stored one.
        deviceStatusNotifyEnabled = enable;
        mReactContext = context;
    }

    private void execDeviceStatusNotify(boolean status) {
        // Events go out only while JS has enabled them. Every caller in this code passes false, so
        // the event carries status 0.
        if(deviceStatusNotifyEnabled) {
            WritableMap map = Arguments.createMap();
            if(status) {
                map.putInt("status",1);
            } else {
                map.putInt("status",0);
            }
            sendEvent(mReactContext,"BerICCardDeviceStatus",map);
        }
    }

    public void BerICCardGetDeviceStatus(Callback callBack) {
        Log.i(TAG,"BerICCardGetDeviceStatus");
        // In the SDK path the answer comes through a chain: requestConnectionStatus, then
        // onReceiveConnectionStatus, then requestGetDeviceVisualInfo, then
        // onReceiveGetDeviceVisualInfo, each step answering through statusCallBack on failure.
        statusCallBack = callBack;
        if (getICCardConnectMode() == 2) {
            new Thread() {
                @Override
                public void run() {
                    Log.i(TAG,"get device status");

                    if(!checkHuaDaDeviceIsConnect()) {
                        execStatusCallBack(1,"还未连接读卡器",null,null,null,null,null,null,0);
                    } else if(connectedDevice!=null){
                        Log.i(TAG,"get device status success");
                        byte[] versionInformation = new byte[200];

                        String sv = null;String hv = null;

                        Arrays.fill(versionInformation, (byte) 0);
                        // The reader fills the buffer with version XML and returns the byte count;
                        // zero or less is reported as status 1.
                        int re =blueToothMinipay.readVersionInformation(versionInformation);
                        if(re>0) {
                            try {
                                XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
                                // The final two bytes of the reply are left out of the parse; for
                                // example, re = 50 parses bytes 0 to 47.
                                ByteArrayInputStream is = new ByteArrayInputStream(versionInformation, 0, re - 2);
                                parser.setInput(is, "UTF-8"); //设置输入流 并指明编码方式

                                int eventType = parser.getEventType();
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    switch (eventType) {
                                        case XmlPullParser.START_TAG:
                                            // After a START_TAG for SV or HV, next() moves to the
                                            // element's text, which is taken as the software or
                                            // hardware version.
                                            if (parser.getName().equals("SV")) {
                                                parser.next();
                                                sv = parser.getText();
                                            } else if (parser.getName().equals("HV")) {
                                                parser.next();
                                                hv = parser.getText();
                                            }
                                            break;
                                    }
                                    eventType = parser.next();
                                }
                                // Mode 2 reports no model, chip ID or battery level, so those stay
                                // null and 0.
                                execStatusCallBack(0, "获取成功", null, hv, sv, null, connectedDevice.getName(), connectedDevice.getAddress(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                execStatusCallBack(101, "获取失败("+e.getMessage()+")", null, null, null, null, null, null, 0);
                            }
                        } else {
                            execStatusCallBack(1,"获取失败",null,null,null,null,null,null,0);
                        }
                    } else {
                        execStatusCallBack(2,"还未连接读卡器",null,null,null,null,null,null,0);
                    }
                }
            }.start();
        } else {
            if (isSupportBLE && mBluetoothAdapter.isEnabled()) {
                deviceManager.requestConnectionStatus();
            } else {
                execStatusCallBack(3,"蓝牙未打开",null,null,null,null,null,null,0);
            }
        }
    }

    private void execStatusCallBack(int status, String desc, String model, String hwVer,
                                  String swVer, String chipID, String name, String addr, int voltPerCent) {
        // The second argument to JS, the info map, is null unless status is 0; statusCallBack is
        // not cleared after it is invoked.
        if(statusCallBack != null) {
            WritableMap map = Arguments.createMap();
            map.putInt("status",status);
            map.putString("desc",desc);
            WritableMap mapInfo = null;
            if(status == 0) {
                mapInfo = Arguments.createMap();
                mapInfo.putString("model", model);
                mapInfo.putString("hwVer", hwVer);
                mapInfo.putString("swVer", swVer);
                mapInfo.putString("chipID", chipID);
                mapInfo.putString("name", name);
                mapInfo.putString("addr", addr);
                mapInfo.putInt("voltPerCent",voltPerCent);
            }

            statusCallBack.invoke(map,mapInfo);
        }
    }

    public void BerICCardDisconnectDevice(Callback callBack) {
        Log.i(TAG,"BerICCardDisconnectDevice");

        disconnectedSuccessBack = callBack;
        // Mode 2 reports status 0 even when closing throws, so JS always treats the reader as
        // disconnected; status 0 also clears connectedDevice.
        if (getICCardConnectMode() == 2) {
            try {
                Log.i(TAG,"disconnect device success");
                if(btSocket != null) {
                    btSocket.close();
                    btSocket = null;
                }
                if(blueToothMinipay != null) {
                    blueToothMinipay.closeDevice();
                    blueToothMinipay = null;
                }
                execDisconnectedSuccessBack(0,"断开成功");
            } catch (IOException e){
                Log.e(TAG,e.toString());
                execDisconnectedSuccessBack(0,"断开成功");
            }

        } else {
            // The SDK path answers later through onReceiveDisConnectDevice; with nothing
            // connected, it answers success at once.
            if (connectedDevice != null) {
                deviceManager.requestDisConnectDevice();
            } else {
                execDisconnectedSuccessBack(0,"断开成功");
            }
        }

    }

    private void execDisconnectedSuccessBack(int status, String desc) {
        // Only status 0 clears connectedDevice, so a failed SDK disconnect (status 1) leaves the
        // device recorded as connected.
        if(status == 0) {
            connectedDevice = null;
        }
        if(disconnectedSuccessBack != null) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", status);
            map.putString("desc", desc);
            disconnectedSuccessBack.invoke(map);
            disconnectedSuccessBack = null;
        }
    }

    public void BerICCardConnectCard(Callback callBack) {
        connectCardCallBack = callBack;
        if (getICCardConnectMode() == 2) {
            // Powers up the card in the field on a worker thread and parses the reply; status
            // codes are 6 no reader, 1 short reply, 3 zero lengths, 102 parse error, and 0
            // success.
            new Thread() {
                @Override
                public void run() {
                    if (!checkHuaDaDeviceIsConnect()) {
                        execConnectCardCallBack(6,"未连接设备",null,null);
                    } else {
                        byte[] response = new byte[256];
                        Arrays.fill(response, (byte)0);
                        int re =blueToothMinipay.PICC_Reader_pre_PowerOn(response);
                        try {
                            if(re>2) {
                                // Reply layout: byte 1 is the SN length, the SN starts at byte 2,
                                // the ATS length sits at snLen+3 and the ATS starts at snLen+4.
                                // For snLen 4, the SN is bytes 2 to 5, byte 7 holds the ATS length
                                // and the ATS starts at byte 8. A length byte of 0x80 or more is
                                // negative as a Java byte, so the array allocation throws and the
                                // catch reports 102.
                                int snLen = response[1];
                                byte[] sn = new byte[snLen];
                                System.arraycopy(response, 2, sn, 0, snLen);
                                int atsLen = response[snLen + 1 + 2];
                                if(snLen>0&&atsLen>0) {
                                    byte[] ats = new byte[atsLen];
                                    System.arraycopy(response, snLen + 2 + 2, ats, 0, atsLen);
                                    connectedCardSN = HexAscByteUtil.byteArr2HexStr(sn);
                                    connectedCardATS = HexAscByteUtil.byteArr2HexStr(ats);
                                    execConnectCardCallBack(0, "成功",connectedCardSN,connectedCardATS);
                                } else {
                                    execConnectCardCallBack(3, "连接卡片失败,数据异常",null,null);
                                }
                            } else {
                                execConnectCardCallBack(1, "连接卡片失败",null,null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            execConnectCardCallBack(102, "连接卡片失败("+e.getMessage()+")",null,null);
                        }
                    }
                }
            }.start();
        } else {
            // The card type byte is passed unchanged to the SDK, which answers in
            // onReceiveRfmSearchCard.
            byte bytCardType = 0x01;
            deviceManager.requestRfmSearchCard(bytCardType);
        }
    }

    private void execConnectCardCallBack(int status,String desc,String csn,String ats) {
        if(connectCardCallBack!=null) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", status);
            map.putString("desc", desc);
            WritableMap mapInfo = null;
            // The SN and ATS are sent only on success; otherwise the second argument to JS is
            // null.
            if(status == 0) {
                mapInfo = Arguments.createMap();
                mapInfo.putString("csn", csn);
                mapInfo.putString("ats", ats);
            }
            connectCardCallBack.invoke(map,mapInfo);
        }
    }

    public void BerICCardDisconnectCard(Callback callBack) {
        Log.i(TAG,"BerICCardDisconnectCard");
        disconnectCardCallBack = callBack;
        // Mode 2 sends no command to the reader: it only forgets the stored SN and ATS and reports
        // success from a new thread.
        if (getICCardConnectMode() == 2) {
            new Thread() {
                @Override
                public void run() {
                    Log.i(TAG,"disconnect card");
                    connectedCardSN = null;
                    connectedCardATS = null;
                    execDisconnectCardCallBack(0,"成功");
                }
            }.start();
        } else {
            // The SDK path answers through onReceiveRfmClose when a device is recorded, and
            // reports success at once otherwise.
            if (connectedDevice != null) {
                deviceManager.requestRfmClose();
            } else {
                execDisconnectCardCallBack(0,"成功");
            }
        }

    }

    private void execDisconnectCardCallBack(int status, String desc) {
        if(disconnectCardCallBack!=null) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", status);
            map.putString("desc", desc);
            disconnectCardCallBack.invoke(map);
        }
    }

    /**
     * data is a hex string. Mode 2 passes it unchanged to the reader for slot 1 with a 2048-byte
     * reply buffer, and the SDK path converts it to bytes first. Status codes are 10 or 2 no
     * reader and 1 no card.
     */
    public void BerICCardSendAPDU(final String data, SendAPDUListener listener) {
        Log.i(TAG,"BerICCardSendAPDU");
        apduCallBack = listener;
        if (getICCardConnectMode() == 2) {
            if (!checkHuaDaDeviceIsConnect()) {
                execApduCallBack(10,"设备未连接",null,0);
            } else if(connectedCardSN==null || connectedCardATS==null) {
                execApduCallBack(1,"卡片未连接",null,0);
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        byte ICC_Slot_No = 1;
                        byte[] ReadBuffer = new byte[2048];
                        int ReadLength = blueToothMinipay.ICC_Reader_Application_HID(ICC_Slot_No, data, ReadBuffer);
                        // Always reported as status 0; execApduCallBack then turns a zero length
                        // into status 4 and a one-byte reply into status 3.
                        execApduCallBack(0,"卡片返回数据成功",ReadBuffer,ReadLength);
                    }
                }.start();
            }
        } else {
            if (deviceManager == null) {
                execApduCallBack(2,"设备未连接",null,0);
            } else {
                deviceManager.sendApduCmd(HexAscByteUtil.hexStr2ByteArr(data));
            }
        }
    }

    private void execApduCallBack(int status, String desc,byte[] receiveData,int dataLen) {
        if(apduCallBack!=null) {
            // A nonzero status is passed through with null data. For status 0, the reply is split;
            // for example, AA BB CC DD EE with dataLen 5 gives data AA BB CC and status word DD
            // EE.
            if(status!=0) {
                apduCallBack.onReceiveData(status, desc, null, null);
            } else {
                if(dataLen==0) {
                    apduCallBack.onReceiveData(4, "返回数据长度为0", null, null);
                } else {
                    //末尾两字节为状态字
                    if(receiveData!=null&&dataLen>=2) {
                        byte[] statusWord = new byte[2];
                        byte[] data = new byte[dataLen-2];
                        System.arraycopy(receiveData, 0, data, 0, dataLen-2);
                        System.arraycopy(receiveData, dataLen-2, statusWord, 0, 2);
                        apduCallBack.onReceiveData(status, desc, statusWord, data);
                    } else {
                        apduCallBack.onReceiveData(3, "卡片返回的数据异常", null, null);
                    }
                }
            }
        }
    }


    /**
     * The key and data arguments are passed in the opposite order, because the ICKey methods take
     * the key first.
     */
    public byte[] TripleDESEncrypt(byte[] data,byte[] key) {
        return ICKey.encryptMode(key, data);
    }

    public byte[] TripleDESDecrypt(byte[] data,byte[] key) {
        return ICKey.decryptMode(key, data);
    }

    public byte[] DESDecrypt(byte[] data,byte[] key) {
        return ICKey.desEncode(key, data);
    }

    /**
     * An IV shorter than 8 bytes is right-padded with zeros; exactly 8 is used as is; longer
     * returns null. Example: IV AA BB CC becomes AA BB CC 00 00 00 00 00. dea_mac fills the 4-byte
     * result, and deviceManager must still exist, so this cannot run after
     * BerICCardReleaseDevice.
     */
    public byte[] CMAC(byte[] data,byte[] initVec,byte[] key) {
        byte[] result = new byte[4];
        byte[] iv;
        if(initVec.length < 8) {
            iv = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
            System.arraycopy(initVec, 0, iv, 0, initVec.length);
        } else if(initVec.length == 8) {
            iv = initVec;
        } else {
            Log.e(TAG,"CMAC initVec.length="+initVec.length);
            return null;
        }
        deviceManager.dea_mac(iv, data, key, result);

        return result;
    }

    public void BerICCardGetCardStatus(Callback callBack) {
        // Synchronous: it reads the stored card state and asks nothing of the reader, and a card
        // counts only while a device is also recorded.
        if(connectedDevice!=null&&connectedCardSN!=null) {
            WritableMap map = Arguments.createMap();
            map.putString("csn",connectedCardSN);
            map.putString("ats",connectedCardATS);
            callBack.invoke(map);
        } else {
            // Wrapped in an Object array so that the varargs invoke receives one null argument
            // instead of a null argument array.
            callBack.invoke(new Object[]{null});
        }
    }

    /**
     * Only 8-byte input is accepted; any other length returns null. The result is 16 bytes: the
     * first 8 bytes of encryptMode(key, data) followed by the first 8 bytes of encryptMode(key,
     * inverted data).
     */
    public byte[] KeyDiversify(byte[] data,byte[] key) {
        byte[] bs = null;
        int length = data.length;

        // 取反指令
        if (length == 8) {
            byte[] reversedData = new byte[8];
            for (int i = 0; i < length; i++) {

                // XOR with 0xFF inverts every bit; for example, 00 11 22 33 44 55 66 77 becomes FF
                // EE DD CC BB AA 99 88.
                reversedData[i] = (byte) (data[i] ^ 0xFF);
            }

            byte[] kdd1 = ICKey.encryptMode(key, data);
            byte[] kdd2 = ICKey.encryptMode(key, reversedData);

            bs = new byte[16];
            System.arraycopy(kdd1, 0, bs, 0, 8);
            System.arraycopy(kdd2, 0, bs, 8, 8);
        }
        return bs;
    }



    @Override
    public void onReceiveConnectBtDevice(boolean isConnected) {
        Log.e(TAG, "ssss onReceiveConnectBtDevice "+isConnected);
        // On success, the connectedDevice recorded by BerICCardConnectDevice is kept. Both
        // branches go through execConnectedSuccessBack, which stops the connect timer and does
        // nothing if the timeout has already answered.
        if(isConnected) {
            execConnectedSuccessBack(0,"连接读卡器成功");
        } else {
            connectedDevice=null;
            execConnectedSuccessBack(5,"连接读卡器失败");
        }
    }

    @Override
    public void onReceiveConnectionStatus(boolean isConnected) {
        Log.i(TAG,"ssss onReceiveConnectionStatus");

        // Second step of the SDK status chain: a reported connection leads to a device info
        // request, whose reply is handled in onReceiveGetDeviceVisualInfo.
        if(connectedDevice==null || !isConnected) {
            execStatusCallBack(4,"获取状态信息失败",null,null,null,null,null,null,0);
        } else {
            deviceManager.requestGetDeviceVisualInfo();
        }
    }

    @Override
    public void onReceiveDeviceUpdate(boolean isSuccess) {

    }

    @Override
    public void onReceiveDeviceUpdateProgress(float fltProcess) {

    }

    @Override
    public void onReceiveDisConnectDevice(boolean isSuccess) {
        Log.e(TAG,"ssss onReceiveDisConnectDevice "+isSuccess);

        // A reply that arrives after connectedDevice was cleared, for example by the connect
        // timeout, is ignored. With no pending disconnect request, a successful disconnect is
        // treated as one the device made on its own and sent to JS as a status event.
        if(connectedDevice!=null) {
            if (isSuccess) {
                if (disconnectedSuccessBack == null) {
                    connectedDevice = null;
                    execDeviceStatusNotify(false);
                } else {
                    execDisconnectedSuccessBack(0,"断开成功");
                }
            } else {
                execDisconnectedSuccessBack(1,"断开失败");
            }
        }
    }

    @Override
    public void onReceiveGetDeviceVisualInfo(BleDeviceVisualInfo bleDeviceVisualInfo) {
        Log.d(TAG, "ssss onReceiveGetDeviceVisualInfo "+bleDeviceVisualInfo);
        // Hardware and software versions are single bytes shown in decimal, so 0x12 becomes "18";
        // the chip UID is sent as hex, and an empty Bluetooth name is replaced by "unknow".
        if(bleDeviceVisualInfo==null) {
            execStatusCallBack(5,"获取状态信息失败",null,null,null,null,null,null,0);
            Log.i(TAG,"onReceiveGetDeviceVisualInfo fail");

        } else {
            String name = bleDeviceVisualInfo.getStrBtName();
            if(name==null||name.length()==0) {
                name = "unknow";
            }
            execStatusCallBack(0,"获取成功",bleDeviceVisualInfo.getStrProdModel(),Byte.toString(bleDeviceVisualInfo.getBytProdHwVer()),Byte.toString(bleDeviceVisualInfo.getBytProdSwVer()),
                    HexAscByteUtil.byteArr2HexStr(bleDeviceVisualInfo.getBytChipUid()),name,bleDeviceVisualInfo.getStrBtAddr(),bleDeviceVisualInfo.getBytVoltPercent());
            Log.i(TAG,"onReceiveGetDeviceVisualInfo success");
        }
    }

    @Override
    public void onReceiveInitCiphy(boolean isSuccess) {

    }


    @Override
    public void onReceiveRfmClose(boolean isSuccess) {
        Log.i(TAG,"onReceiveRfmClose");
        // The stored card state is cleared whether or not the SDK closed the field successfully.
        connectedCardSN = null;
        connectedCardATS = null;
        if(isSuccess) {
            execDisconnectCardCallBack(0,"成功");
        } else {
            execDisconnectCardCallBack(1,"失败");
        }
    }


    @Override
    public void onReceiveRfmSearchCard(boolean isSuccess, byte[] cardSn, byte[] cardAts) {

        // Success requires both the SN and the ATS; otherwise both stored values are cleared and
        // status 3 is reported.
        if(isSuccess&&cardSn!=null && cardAts!=null) {
             connectedCardSN = HexAscByteUtil.byteArr2HexStr(cardSn);
             connectedCardATS = HexAscByteUtil.byteArr2HexStr(cardAts);
             execConnectCardCallBack(0,"连接成功",HexAscByteUtil.byteArr2HexStr(cardSn),HexAscByteUtil.byteArr2HexStr(cardAts));
             Log.i(TAG,"onReceiveRfmSearchCard 111111");
        } else {
            connectedCardSN = null;
            connectedCardATS = null;
            execConnectCardCallBack(3,"连接卡片失败",null,null);
            Log.e(TAG,"onReceiveRfmSearchCard 2222222");
        }
    }

    @Override
    public void onReceiveRfmSentApduCmd(byte[] response) {
        // The SDK's full reply, status word included, is handed to execApduCallBack, which splits
        // off the last two bytes.
        if (response == null) {
            execApduCallBack(5,"卡片返回数据失败",null,0);
        } else {
            execApduCallBack(0,"卡片返回数据成功",response,response.length);
        }
    }


    @Override
    public void onReceiveSetDeviceInitInfo(BleDeviceInitInfo bleDeviceInitInfo) {

    }

    @Override
    public void onReceiveDeviceAuth(byte[] resultData) {

    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // Emitted through RCTDeviceEventEmitter, where JS subscribes by event name; this needs
        // mReactContext to have been set by a search or by BerICCardSetDeviceAutoDisconnectIsCall.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /** 显示字符串
     * @param callback 回调
     */
    public void BerShowMessage(String msg,int line, int col, Callback callback) {
        // Runs on the caller's thread. A reader reply of 0 means success and anything else
        // failure; an encoding or reader exception is reported as 103 with its message.
        try {
            // 判断是否已经连接读卡器
            if (!checkHuaDaDeviceIsConnect()) {
                if(callback!=null) {
                    WritableMap map = Arguments.createMap();
                    map.putInt("status",4);
                    map.putString("desc","还未连接设备");
                    callback.invoke(map);
                }
            } else {
                // The text is encoded as GBK, so each Chinese character takes 2 bytes and each
                // ASCII character 1.
                byte[] strData = msg.getBytes("GBK");

                byte[] readBuffer = new byte[1024];

                int ReadLength = blueToothMinipay.screenControl(line, col, strData, strData.length, readBuffer);
                if(callback!=null) {
                    WritableMap map = Arguments.createMap();

                    if (ReadLength == 0) {
                        map.putInt("status",0);
                        map.putString("desc","成功");
                    }else {
                        map.putInt("status",1);
                        map.putString("desc","失败");
                    }
                    callback.invoke(map);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(callback!=null) {
                WritableMap map = Arguments.createMap();
                map.putInt("status",103);
                map.putString("desc",e.getMessage());
                callback.invoke(map);
            }
        }

    }

    /**
     * 清屏
     * @param callback 回调
     */
    public void BerClearScreen(int type,final Callback callback) {

        // 判断是否已经连接读卡器
        if (!checkHuaDaDeviceIsConnect()) {
            if(callback!=null) {
                WritableMap map = Arguments.createMap();
                map.putInt("status",4);
                map.putString("desc","还未连接设备");
                callback.invoke(map);
            }
        } else {
            // type is passed unchanged to the reader (the connect path uses 1); as with
            // BerShowMessage, a reply of 0 means success and anything else failure.
            byte[] readBuffer = new byte[1024];
            int ReadLength = blueToothMinipay.clearMiniPayScreen(type,readBuffer);
            if(callback!=null) {
                WritableMap map = Arguments.createMap();

                if (ReadLength == 0) {
                    map.putInt("status",0);
                    map.putString("desc","成功");
                }else {
                    map.putInt("status",1);
                    map.putString("desc","失败");
                }
                callback.invoke(map);
            }
        }



    }

    /**
     * Synchronized and nulls the callback after invoking it, so each password request is answered
     * once; the password key is added only when a password was read.
     */
    private synchronized void execPlainTextPasswordCallback(int status, String desc, String password) {
        if(plainTextPasswordCallback != null) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", status);
            map.putString("desc", desc);
            if(password!=null) {
                map.putString("password", password);
            }
            plainTextPasswordCallback.invoke(map);
            plainTextPasswordCallback = null;
        }
    }

    public void getPlainTextPassword(Callback callback) {
        plainTextPasswordCallback = callback;
        // Only the mode 2 reader supports PIN entry; the SDK path answers status 1 at once.
        if (getICCardConnectMode() == 2) {
            if (!checkHuaDaDeviceIsConnect()) {
                execPlainTextPasswordCallback(2, "还未连接读卡器", null);
            } else {
                // The reader call runs on a new thread so the calling thread is not held while the
                // reader responds.
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        byte[] readBuffer = new byte[1024];
                        int ReadLength = blueToothMinipay.ICC_Reader_GetPass_HID(0, 4, 10, readBuffer);
                        // Only a 6-byte reply counts as a password; any other length is reported
                        // as status 3.
                        if (ReadLength == 6) {
                            StringBuffer password = new StringBuffer(ReadLength);
                            for (int i = 0; i < ReadLength; i++) {
                                // append(byte) adds each byte's decimal value, so bytes 1 2 3 4 5
                                // 6 become "123456", and a byte of 12 would add two characters.
                                password.append(readBuffer[i]);
                            }
                            execPlainTextPasswordCallback(0, "成功", password.toString());
                        } else {
                            execPlainTextPasswordCallback(3, "用户已取消", null);
                        }
                    }
                }).start();
            }
        } else {
            execPlainTextPasswordCallback(1, "读卡器不支持", null);
        }

    }
    /**
     * In mode 2 this listener is called on the worker thread started by BerICCardSendAPDU;
     * statusWord and data are null whenever status is not 0.
     */
    public interface SendAPDUListener {
        /**
         * 收到信息回调
         * @param status 0 成功，有实体数据
         * @param desc 消息
         * @param statusWord APDU返回状态
         * @param data APDU返回内容
         */
        void onReceiveData(int status, String desc, byte[] statusWord, byte[] data);
    }
}

/*
 * Exposes a card reader to JavaScript as a React Native module and sends each card command either
 * to an NFC helper or to a reader-driver helper, depending on the stored connection mode. Both
 * helpers live in static fields, so every module instance and every caller of the static factories
 * shares the same reader objects. Most methods pass their arguments and the JS callback straight
 * to the driver helper, while the APDU and authentication methods build the result maps here.
 * Internal authentication is a chain of private methods that all pass the same callback along:
 * authenticate, and on a status word other than 9000 select the applet, select the file, then
 * authenticate once more. The callback is invoked by whichever step stops the chain.
 * setConnectMode, or a static factory, has to run before the other methods, because they use the
 * helper it creates directly.
 */
package com.calritro.react.iccard;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.calritro.tools.InnerTools;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.garvivan.bleSdk.HexAscByteUtil;

public class BerICCard extends ReactContextBaseJavaModule {
    private Activity mActivity;
    private ReactApplicationContext mReactContext;
    /**
     * Static, so it is shared by all instances. getICCardInstance replaces it on each call, and
     * setConnectMode creates it lazily for any mode other than 1.
     */
    public static ICCardOs icCardOs;
    /**
     * Static NFC helper, created by getNFCInstance or by setConnectMode(1). The NFC-only methods
     * use it directly, so one of those must run first.
     */
    public static IcNfcOs icNfcOs;

    /**
     * Starts at 0, so until setConnectMode is called every command takes the non-NFC branch. Only
     * mode 2 allows the LCD methods.
     */
    private int mMode; //1：nfc，其他模式由ICCardOs处理

    /**
     * Keeps the activity and context so that setConnectMode can build the helpers later, on
     * demand.
     */
    public BerICCard(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        mReactContext = reactContext;
    }

    /**
     * Always builds a new ICCardOs and overwrites the shared field, so any earlier helper and the
     * connection mode set on it are replaced.
     */
    public static ICCardOs getICCardInstance(Context context, Activity activity) {
        icCardOs = new ICCardOs(context, activity);
        return icCardOs;
    }

    /**
     * Like getICCardInstance, this overwrites the shared NFC helper on every call.
     */
    public static IcNfcOs getNFCInstance(Activity activity) {
        icNfcOs = new IcNfcOs(activity);
        return icNfcOs;
    }

    @Override
    public String getName() {
        return "BerICCard";
    }

    /**
     * 设置IC卡模块连接的模式
     *
     * @param mode 连接模式 1-NFC，其他模式交给ICCardOs
     */
    @ReactMethod
    public void setConnectMode(int mode) {
        mMode = mode;
        // Mode 1 leaves the driver helper untouched. Any other value is forwarded to that helper,
        // which decides what the number selects. In both branches an existing helper is reused
        // rather than rebuilt.
        if (mMode != 1) {
            if (icCardOs == null) {
                icCardOs = new ICCardOs(mReactContext, mActivity);
            }
            icCardOs.setICCardConnectMode(mode);
        }else{
            if(icNfcOs==null){
                icNfcOs = new IcNfcOs(mActivity);
            }
        }
    }

    /**
     * 开始扫描模块
     */
    @ReactMethod
    public void searchDevice(int timeout) {
        // Runs on the driver helper whatever the mode, so in mode 1 that helper must already exist
        // from getICCardInstance or an earlier non-NFC setConnectMode.
        icCardOs.BerICCardSearchDevice(timeout, mReactContext);
    }

    /**
     * 停止扫描模块
     */
    @ReactMethod
    public void stopSearchDevice(Callback callback) {
        icCardOs.BerICCardStopSearchDevice();
        // Reports status 0 as soon as the stop call returns, without checking what the stop did.
        if (callback != null) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", 0);
            map.putString("desc", "\u6210\u529f");
            callback.invoke(map);
        }
    }

    /**
     * 连接指定模块
     *
     * @param addr     模块地址
     * @param callback
     */
    @ReactMethod
    public void connectDevice(int timeout, String addr, Callback callback) {
        // With a null callback the connect is skipped entirely rather than run silently.
        if (callback != null) {
            icCardOs.BerICCardConnectDevice(timeout, addr, callback);
        }
    }

    /**
     * 断开连接模块
     *
     * @param address  模块地址
     * @param callback
     */
    @ReactMethod
    public void disconnectDevice(String address, Callback callback) {
        // The address argument is ignored; only the callback reaches the helper.
        icCardOs.BerICCardDisconnectDevice(callback);
    }

    /**
     * 获取模块当前设备状态
     *
     * @param callback
     */
    @ReactMethod
    public void getDeviceStatus(Callback callback) {
        if (callback != null) {
            icCardOs.BerICCardGetDeviceStatus(callback);
        }
    }

    /**
     * 连接卡片（激活）
     *
     * @param callback
     */
    @ReactMethod
    public void connectCard(Callback callback) {
        if (callback != null) {
            icCardOs.BerICCardConnectCard(callback);
        }
    }

    /**
     * 断开卡片连接（下电）
     *
     * @param callback
     */
    @ReactMethod
    public void disconnectCard(Callback callback) {
        // Unlike connectCard, this forwards the callback even when it is null.
        icCardOs.BerICCardDisconnectCard(callback);
    }

    /**
     * 获取当前卡片连接状态
     *
     * @param callback
     */
    @ReactMethod
    public void getCardStatus(Callback callback) {
        if (callback != null) {
            icCardOs.BerICCardGetCardStatus(callback);
        }
    }

    /**
     * 发送指令
     *
     * @param command  十六进制字符串形式的指令
     * @param callback ({status:状态码, desc:描述}, 如果status=0则为{code:卡状态码, desc, data:数据})
     */
    @ReactMethod
    public void sendAPDU(String command, Callback callback) {
        // In mode 1 the command is sent synchronously over NFC and answered within this call.
        // Other modes answer later from the helper's listener. In both cases the second callback
        // argument is null when the exchange failed.
        if (mMode == 1) {
            // For NFC the hex command is converted to bytes here, whereas the driver helper
            // receives the hex string unchanged.
            byte[] ret = icNfcOs.sendCommand(InnerTools.HexStringToByteArray(command));
            if (callback != null) {
                WritableMap map = Arguments.createMap();
                WritableMap mapCard = null;
                // A null response means the NFC exchange failed, and it is reported as status 1
                // with a description.
                if (ret == null) {
                    map.putInt("status", 1);
                    map.putString("desc", "\u8fde\u63a5\u4e0d\u5b58\u5728\u6216\u8005\u5f02\u5e38");
                } else {
                    map.putInt("status", 0);
                    map.putString("desc", "\u6210\u529f");
                    // Splits the response into data plus the trailing two status bytes, so a
                    // 9-byte response gives 7 data bytes and a 2-byte code. The response is
                    // expected to hold at least two bytes.
                    int len = ret.length;
                    byte[] code = new byte[2];
                    byte[] data = new byte[len - 2];
                    System.arraycopy(ret, 0, data, 0, len - 2);
                    System.arraycopy(ret, len - 2, code, 0, 2);
                    mapCard = Arguments.createMap();
                    mapCard.putString("code", HexAscByteUtil.byteArr2HexStr(code));
                    mapCard.putString("desc", "");
                    mapCard.putString("data", HexAscByteUtil.byteArr2HexStr(data));
                }
                callback.invoke(map, mapCard);
            }
        } else {
            // Here status is the helper's transport result, and only status 0 carries the card's
            // code and data. The card code is returned as hex even when it is not 9000, in this
            // branch and in the NFC branch alike.
            icCardOs.BerICCardSendAPDU(command, new ICCardOs.SendAPDUListener() {
                @Override
                public void onReceiveData(int status, String desc, byte[] code, byte[] data) {
                    if (callback != null) {
                        WritableMap map = Arguments.createMap();
                        map.putInt("status", status);
                        map.putString("desc", desc);
                        WritableMap mapCard = null;
                        if (status == 0) {
                            mapCard = Arguments.createMap();
                            mapCard.putString("code", HexAscByteUtil.byteArr2HexStr(code));
                            mapCard.putString("desc", "");
                            mapCard.putString("data", HexAscByteUtil.byteArr2HexStr(data));
                        }
                        callback.invoke(map, mapCard);
                    }
                }
            });
        }
    }

    /**
     * 内部认证，首次失败时先选择applet和MF再认证
     *
     * @param random   Base64编码的8字节随机数
     * @param callback
     */
    @ReactMethod
    public void internalAuth(String random, Callback callback) {
        // Without a callback nothing is sent, since the chain would have nowhere to report its
        // result.
        if (callback != null) {
            internalAuthenticationFirst(random, callback);
        }
    }

    /**
     * 显示文字到LCD屏上，仅模式2支持
     *
     * @param text     显示内容
     * @param callback 回调，status =0 成功
     */
    @ReactMethod
    public void showMessage(String text, int type, int row, Callback callback) {
        // Any other mode gets status 4 and the helper is never called, so the text is not
        // displayed.
        if (mMode == 2) {
            icCardOs.BerShowMessage(text, type, row, callback);
        } else {
            if (callback != null) {
                WritableMap map = Arguments.createMap();
                map.putInt("status", 4);
                map.putString("desc", "\u8bbe\u5907\u4e0d\u652f\u6301");
                callback.invoke(map);
            }
        }
    }

    /**
     * 清除LCD屏内容，仅模式2支持
     *
     * @param type
     * @param callback 回调，status =0 成功
     */
    @ReactMethod
    public void clearScreen(int type, Callback callback) {
        if (mMode == 2) {
            icCardOs.BerClearScreen(type, callback);
        } else {
            if (callback != null) {
                WritableMap map = Arguments.createMap();
                map.putInt("status", 4);
                map.putString("desc", "\u8bbe\u5907\u4e0d\u652f\u6301");
                callback.invoke(map);
            }
        }

    }

    /**
     * 开启或关闭(true:开启监听, false:关闭监听)
     *
     * @param isCall
     */
    @ReactMethod
    public void enableDeviceStatusNotify(boolean isCall) {
        // Forwarded to the driver helper regardless of the current mode.
        icCardOs.BerICCardSetDeviceAutoDisconnectIsCall(isCall, mReactContext);
    }

    /**
     * 判断设备是否支持ic卡功能
     *
     * @param callback
     */
    @ReactMethod
    public void isDeviceSupportICCard(Callback callback) {
        icCardOs.BerICCardDeviceIsSupport(callback);
    }

    /**
     * 回调手机是否支持nfc功能
     *
     * @param callback status: true支持，false 不支持
     */
    @ReactMethod
    public void isNFCSupport(Callback callback) {
        // Uses the NFC helper whatever the mode, so that helper must exist, through mode 1 or
        // getNFCInstance, before this runs.
        boolean isSupport = icNfcOs.isSupportNfc();
        if (callback != null) {
            WritableMap map = Arguments.createMap();
            map.putBoolean("status", isSupport);
            callback.invoke(map);
        }
    }

    /**
     * 回调手机是否打开nfc功能
     *
     * @param callback status: true已打开，false 未打开
     */
    @ReactMethod
    public void isNFCOpen(Callback callback) {
        boolean isOpen = icNfcOs.isNfcEnabled();
        if (callback != null) {
            WritableMap map = Arguments.createMap();
            map.putBoolean("status", isOpen);
            callback.invoke(map);
        }
    }

    /**
     * 开启或关闭nfc监听功能
     *
     * @param isListen
     */
    @ReactMethod
    public void setNFCListen(boolean isListen) {
        icNfcOs.setIsListen(isListen, mReactContext);
    }

    /**
     * Second step of the authentication retry chain. It sends a SELECT for the applet with the
     * fixed 6-byte id, and if that is accepted it moves on to selectMF.
     */
    private void selectApplet(String random, final Callback callback) {
        // Builds an ISO 7816-4 SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 6, then the 6 id
        // bytes. That makes 11 bytes in all, with no Le.
        byte command[] = new byte[11];
        command[0] = 0x00;
        command[1] = (byte) 0xA4;
        command[2] = 0x04;
        command[3] = 0x00;
        command[4] = (byte) 0x06;
        System.arraycopy(HexAscByteUtil.hexStr2ByteArr("D15600000002"), 0, command, 5, 6);
        // Any non-null NFC response moves on to selectMF, whatever status word it carries.
        if (mMode == 1) {
            byte[] ret = icNfcOs.sendCommand(command);
            if (ret != null) {
                selectMF(random, callback);
            } else {
                // A missing NFC response is reported here as status 3, while the other steps use
                // status 1 for the same case.
                if (callback != null) {
                    WritableMap map = Arguments.createMap();
                    map.putInt("status", 3);
                    map.putString("desc", "nfc\u6ca1\u6709\u8fde\u63a5");
                    callback.invoke(map);
                }
            }
        } else {
            icCardOs.BerICCardSendAPDU(HexAscByteUtil.byteArr2HexStr(command),
                    new ICCardOs.SendAPDUListener() {
                        @Override
                        public void onReceiveData(int status, String desc, byte[] code, byte[] data) {
                            // Driver mode checks only the transport status, not the card's status
                            // word, before moving on. The callback is invoked without a null test,
                            // because internalAuth only starts the chain with a non-null callback.
                            if (status == 0) {
                                selectMF(random, callback);
                            } else {
                                WritableMap map = Arguments.createMap();
                                map.putInt("status", status);
                                map.putString("desc", desc);
                                callback.invoke(map);
                            }
                        }
                    });
        }
    }

    private void selectMF(String random, final Callback callback) {
        // SELECT by file id: CLA 00, INS A4, P1 00, P2 00, Lc 2, then the 2-byte file id, 7 bytes
        // in all.
        byte command[] = new byte[7];
        command[0] = 0x00;
        command[1] = (byte) 0xA4;
        command[2] = 0x00;
        command[3] = 0x00;
        command[4] = (byte) 0x02;
        System.arraycopy(HexAscByteUtil.hexStr2ByteArr("3F00"), 0, command, 5, 2);
        if (mMode == 1) {
            byte[] ret = icNfcOs.sendCommand(command);
            if (callback != null) {
                WritableMap map = Arguments.createMap();
                if (ret == null) {
                    map.putInt("status", 1);
                    map.putString("desc", "\u8fde\u63a5\u4e0d\u5b58\u5728\u6216\u8005\u5f02\u5e38");
                } else {
                    int len = ret.length;
                    byte[] code = new byte[2];
                    System.arraycopy(ret, len - 2, code, 0, 2);
                    // Masking with 0xff stops sign extension. Byte 0x90 is -112 as a Java byte,
                    // and only after masking does (0x90 << 8) | 0x00 give 0x9000, which is 36864.
                    int mStatus = (code[0] & 0xff) << 8 | (code[1] & 0xff);
                    if (mStatus == 0x9000) {
                        internalAuthentication(random, callback);
                        // The return skips the invoke below, because internalAuthentication
                        // answers on the same callback.
                        return;
                    } else {
                        // A failing status word is returned as the numeric status; for example,
                        // bytes 6A 82 give 0x6A82, which is 27266.
                        map.putInt("status", mStatus);
                        map.putString("desc", "\u9009\u62e9MF\u5931\u8d25");
                    }
                }
                callback.invoke(map, null);
            }
        } else {
            icCardOs.BerICCardSendAPDU(HexAscByteUtil.byteArr2HexStr(command),
                    new ICCardOs.SendAPDUListener() {
                        @Override
                        public void onReceiveData(int status, String desc, byte[] code, byte[] data) {
                            if (status == 0) {
                                int mStatus = (code[0] & 0xff) << 8 | (code[1] & 0xff);
                                if (mStatus == 0x9000) {
                                    internalAuthentication(random, callback);
                                } else {
                                    WritableMap map = Arguments.createMap();
                                    map.putInt("status", mStatus);
                                    map.putString("desc", "\u9009\u62e9MF\u5931\u8d25");
                                    callback.invoke(map, null);
                                }
                            } else {
                                WritableMap map = Arguments.createMap();
                                map.putInt("status", status);
                                map.putString("desc", desc);
                                callback.invoke(map, null);
                            }
                        }
                    });
        }
    }

    /**
     * First authentication attempt. On 0x9000 the data is returned. Any other status word starts
     * selectApplet, then selectMF, then internalAuthentication, and that last step reports failure
     * rather than retrying, so the chain runs at most once.
     */
    private void internalAuthenticationFirst(String random, final Callback callback) {
        // INTERNAL AUTHENTICATE APDU: CLA 00, INS 88, P1 00, P2 00, Lc 8, the 8 random bytes at
        // offsets 5 to 12, and Le at offset 13, 14 bytes in total.
        byte command[] = new byte[14];
        command[0] = 0x00;
        command[1] = (byte) 0x88;
        command[2] = 0x00;
        command[3] = 0x00;
        command[4] = (byte) 0x08;
        try {
            // A string that decodes to fewer than 8 bytes makes arraycopy throw, and invalid
            // Base64 makes decode throw; both cases are caught as status 10. For example, a
            // 4-character string decodes to 3 bytes and is rejected. Decoded bytes beyond the
            // first 8 are ignored.
            System.arraycopy(Base64.decode(random, Base64.DEFAULT), 0, command, 5, 8);
        } catch (Exception e) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", 10);
            map.putString("desc", "\u968f\u673a\u6570\u4e0d\u5bf9,\u65e0\u6cd5\u5904\u7406");
            e.printStackTrace();
            // This invoke has no null test; internalAuth filters out null callbacks before
            // entering the chain.
            callback.invoke(map, null);
            return;
        }
        // Le 00 asks the card to return its full response data.
        command[13] = 0x00;
        if (mMode == 1) {
            byte[] ret = icNfcOs.sendCommand(command);
            if (callback != null) {
                WritableMap map = Arguments.createMap();
                WritableMap mapData = null;
                if (ret == null) {
                    map.putInt("status", 1);
                    map.putString("desc", "\u8fde\u63a5\u4e0d\u5b58\u5728\u6216\u8005\u5f02\u5e38");
                } else {
                    int len = ret.length;
                    byte[] code = new byte[2];
                    System.arraycopy(ret, len - 2, code, 0, 2);
                    int mStatus = (code[0] & 0xff) << 8 | (code[1] & 0xff);
                    //判断是否是9000
                    if (mStatus == 0x9000) {
                        int datalen = len - 2;
                        byte[] data = new byte[datalen];
                        System.arraycopy(ret, 0, data, 0, datalen);
                        map.putInt("status", 0);
                        map.putString("desc", "\u6210\u529f");
                        mapData = Arguments.createMap();
                        mapData.putString("data", HexAscByteUtil.byteArr2HexStr(data));
                    } else {
                        // Any status word other than 9000 starts the retry chain. The value is
                        // logged but not returned.
                        Log.i("ICCardOs", "nfc\u9996\u6b21\u5185\u90e8\u8ba4\u8bc1\u5931\u8d25\uff0c\u7ee7\u7eed\u9009\u62e9applet\uff0cmStatus=" + mStatus);
                        selectApplet(random, callback);
                        return;
                    }
                }
                callback.invoke(map, mapData);
            }
        } else {
            icCardOs.BerICCardSendAPDU(HexAscByteUtil.byteArr2HexStr(command),
                    new ICCardOs.SendAPDUListener() {
                        @Override
                        public void onReceiveData(int status, String desc, byte[]
                                code, byte[] data) {
                            // In driver mode the helper has already split code and data, so the
                            // data is passed on as received.
                            if (status == 0) {
                                int mStatus = (code[0] & 0xff) << 8 | (code[1] & 0xff);
                                WritableMap map = Arguments.createMap();
                                if (mStatus == 0x9000) {
                                    map.putInt("status", 0);
                                    map.putString("desc", "\u6210\u529f");
                                    WritableMap mapData = Arguments.createMap();
                                    mapData.putString("data", HexAscByteUtil.byteArr2HexStr(data));
                                    callback.invoke(map, mapData);
                                } else {
                                    Log.i("ICCardOs", "\u9996\u6b21\u5185\u90e8\u8ba4\u8bc1\u5931\u8d25\uff0c\u7ee7\u7eed\u9009\u62e9applet\uff0cmStatus=" + mStatus);
                                    selectApplet(random, callback);
                                }
                            } else {
                                // A transport failure ends the chain at once with the helper's
                                // status, without a retry, and passes no second argument.
                                WritableMap map = Arguments.createMap();
                                map.putInt("status", status);
                                map.putString("desc", desc);
                                callback.invoke(map);
                            }
                        }
                    });
        }
    }

    /**
     * Builds the same command as internalAuthenticationFirst, but a non-9000 status word is
     * reported as the failure status and ends the chain.
     */
    private void internalAuthentication(String random, final Callback callback) {
        byte command[] = new byte[14];
        command[0] = 0x00;
        command[1] = (byte) 0x88;
        command[2] = 0x00;
        command[3] = 0x00;
        command[4] = (byte) 0x08;
        try {
            System.arraycopy(Base64.decode(random, Base64.DEFAULT), 0, command, 5, 8);
        } catch (Exception e) {
            WritableMap map = Arguments.createMap();
            map.putInt("status", 10);
            map.putString("desc", "\u968f\u673a\u6570\u4e0d\u5bf9,\u65e0\u6cd5\u5904\u7406");
            e.printStackTrace();
            callback.invoke(map, null);
            return;
        }
        command[13] = 0x00;
        if (mMode == 1) {
            byte[] ret = icNfcOs.sendCommand(command);
            if (callback != null) {
                WritableMap map = Arguments.createMap();
                WritableMap mapData = null;
                if (ret == null) {
                    map.putInt("status", 1);
                    map.putString("desc", "\u8fde\u63a5\u4e0d\u5b58\u5728\u6216\u8005\u5f02\u5e38");
                } else {
                    int len = ret.length;
                    byte[] code = new byte[2];
                    System.arraycopy(ret, len - 2, code, 0, 2);
                    int mStatus = (code[0] & 0xff) << 8 | (code[1] & 0xff);
                    if (mStatus == 0x9000) {
                        int mlen = len - 2;
                        byte[] data = new byte[mlen];
                        System.arraycopy(ret, 0, data, 0, mlen);
                        map.putInt("status", 0);
                        map.putString("desc", "\u6210\u529f");
                        mapData = Arguments.createMap();
                        mapData.putString("data", HexAscByteUtil.byteArr2HexStr(data));
                    } else {
                        // The raw status word becomes the status, so JS sees, for example, 0x6982
                        // as 27010 rather than one of the module's own small codes.
                        map.putInt("status", mStatus);
                        map.putString("desc", "\u5185\u90e8\u8ba4\u8bc1\u5931\u8d25");
                    }
                }
                callback.invoke(map, mapData);
            }
        } else {
            icCardOs.BerICCardSendAPDU(HexAscByteUtil.byteArr2HexStr(command),
                    new ICCardOs.SendAPDUListener() {
                        @Override
                        public void onReceiveData(int status, String desc, byte[]
                                code, byte[] data) {
                            // Maps outcomes the same way as the NFC branch above, except that the
                            // helper has already split the response.
                            if (status == 0) {
                                int mStatus = (code[0] & 0xff) << 8 | (code[1] & 0xff);
                                WritableMap map = Arguments.createMap();
                                WritableMap mapData = null;
                                if (mStatus == 0x9000) {
                                    map.putInt("status", 0);
                                    map.putString("desc", "\u6210\u529f");
                                    mapData = Arguments.createMap();
                                    mapData.putString("data", HexAscByteUtil.byteArr2HexStr(data));
                                } else {
                                    map.putInt("status", mStatus);
                                    map.putString("desc", "\u5185\u90e8\u8ba4\u8bc1\u5931\u8d25");
                                }
                                callback.invoke(map, mapData);
                            } else {
                                WritableMap map = Arguments.createMap();
                                map.putInt("status", status);
                                map.putString("desc", desc);
                                callback.invoke(map);
                            }
                        }
                    });
        }
    }

    /**
     * Forwarded to the driver helper whatever the mode, with the callback passed on unchanged.
     */
    @ReactMethod
    public void getPlainTextPassword(final Callback callback) {
        icCardOs.getPlainTextPassword(callback);
    }
}

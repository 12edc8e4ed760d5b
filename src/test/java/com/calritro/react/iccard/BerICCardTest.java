package com.calritro.react.iccard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.calritro.react.RecordingCallback;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.garvivan.bleSdk.HexAscByteUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowLog;

import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BerICCardTest {
    private static final String READER = "00:11:22:33:44:55";
    private static final String OK = "[{'status':0,'desc':'成功'}";
    private Activity activity;
    private BluetoothAdapter adapter;
    private BerICCard card;

    @Before
    public void setUp() {
        BerICCard.icCardOs = null;
        BerICCard.icNfcOs = null;
        ICCardOs.isSupportBLE = true;
        ICCardOs.btSocket = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication());
        context.onHostResume(activity);
        card = new BerICCard(context, activity);
    }

    @Test
    public void nfcJob() throws Exception {
        card.setConnectMode(1);
        assertEquals("[{'status':true}]", run(card::isNFCSupport));
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        assertEquals("[{'status':true}]", run(card::isNFCOpen));
        card.setNFCListen(true);
        tapCard("11223344" + "9000", "6985", "9000", "9000", "F1D75E4F0D37C22C" + "9000");
        assertEquals("emit BerICCardNFCStatus {'status':1,'csn':'1A2B3C4D'}", event("BerICCardNFCStatus"));
        assertEquals(OK + ", {'code':'9000','desc':'','data':'11223344'}]",
                run(cb -> card.sendAPDU("00B0000004", cb)));
        // refused at first, the authentication is retried after selecting the applet and its MF
        assertEquals(OK + ", {'data':'F1D75E4F0D37C22C'}]", run(cb -> card.internalAuth("AAECAwQFBgc=", cb)));
    }

    @Test
    public void nfcCardRefusalsAndBadRandom() throws Exception {
        card.setConnectMode(1);
        assertEquals("[{'status':1,'desc':'连接不存在或者异常'}, null]", run(cb -> card.sendAPDU("00B0000004", cb)));
        tapCard("6A82", "6985", "9000", "6A82", "6985", "9000", "9000", "6982");
        assertEquals(OK + ", {'code':'6A82','desc':'','data':''}]", run(cb -> card.sendAPDU("00B0000004", cb)));
        assertEquals("[{'status':27266,'desc':'选择MF失败'}, null]", run(cb -> card.internalAuth("AAECAwQFBgc=", cb)));
        assertEquals("[{'status':27010,'desc':'内部认证失败'}, null]", run(cb -> card.internalAuth("AAECAwQFBgc=", cb)));
        assertEquals("[{'status':10,'desc':'随机数不对,无法处理'}, null]", run(cb -> card.internalAuth("AAEC", cb)));
    }

    @Test
    public void bleReaderJob() {
        card.setConnectMode(3);
        card.searchDevice(10000);
        BluetoothDevice reader = adapter.getRemoteDevice(READER);
        // a TP reader's advertisement: flags, maker data "TP", the readers' service UUID
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(reader, -50,
                hex("020106" + "05FF34125450" + "1107FB349B5F8000008000100000F0FF0000"));
        assertEquals("emit BerICCardDeviceSearch {'ret':{'status':0,'desc':'成功'},'dev':{'addr':'" + READER
                + "','name':'未知'}}", event("BerICCardDeviceSearch"));
        assertEquals("[{'status':0,'desc':'连接读卡器成功'}]", run(cb -> card.connectDevice(10000, READER, cb)));
        assertEquals("[{'status':0,'desc':'获取成功'}, {'model':'TPS-BLE','hwVer':'1','swVer':'1',"
                + "'chipID':'001122334455','name':'unknow','addr':'" + READER + "','voltPerCent':100}]",
                run(card::getDeviceStatus));
        assertEquals("[{'status':0,'desc':'连接成功'}, {'csn':'1A2B3C4D','ats':'0578807002'}]",
                run(card::connectCard));
        assertEquals("[{'status':0,'desc':'卡片返回数据成功'}, {'code':'9000','desc':'','data':''}]",
                run(cb -> card.sendAPDU("00A4040006D15600000002", cb)));
        assertEquals(OK + ", {'data':'F1D75E4F0D37C22C'}]", run(cb -> card.internalAuth("AAECAwQFBgc=", cb)));
        assertEquals(OK + "]", run(card::disconnectCard));
        assertEquals("[{'status':0,'desc':'断开成功'}]", run(cb -> card.disconnectDevice(READER, cb)));

        run(cb -> card.connectDevice(10000, READER, cb));
        card.enableDeviceStatusNotify(true);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        shadowOf(getMainLooper()).idle();
        assertEquals("emit BerICCardDeviceStatus {'status':0}", event("BerICCardDeviceStatus"));
    }

    @Test
    public void bleTimeoutsAndRefusals() {
        card.setConnectMode(3);
        BerICCard.icCardOs.timeoutMS = 50; // the bridge sets no less than 5001 ms
        card.searchDevice(0);
        assertEquals("emit BerICCardDeviceSearch {'ret':{'status':1,'desc':'搜索超时'}}", event("BerICCardDeviceSearch"));
        // the reader's answer waits on the main looper, which does not run before the timeout
        RecordingCallback connect = new RecordingCallback();
        card.connectDevice(50, READER, connect);
        assertEquals("[{'status':3,'desc':'连接超时'}]", await(connect, false));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, connect.calls.size());
        assertEquals("[{'status':4,'desc':'获取状态信息失败'}, null]", run(card::getDeviceStatus));
        assertEquals("[{'status':5,'desc':'卡片返回数据失败'}, null]", run(cb -> card.sendAPDU("00B0000004", cb)));
        assertEquals("[{'status':4,'desc':'设备不支持'}]", run(cb -> card.showMessage("x", 0, 0, cb)));
        assertEquals("[{'status':1,'desc':'读卡器不支持'}]", run(card::getPlainTextPassword));
    }

    @Test
    public void classicReaderJob() throws Exception {
        card.setConnectMode(2);
        card.searchDevice(10000);
        BluetoothDevice reader = adapter.getRemoteDevice(READER);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        shadowOf(getMainLooper()).idle();
        assertEquals("emit BerICCardDeviceSearch {'ret':{'status':0,'desc':'成功'},'dev':{'addr':'" + READER
                + "','name':'未知'}}", event("BerICCardDeviceSearch"));
        ClassicReader simulated = new ClassicReader(reader);
        assertEquals("[{'status':0,'desc':'连接成功'}]", run(cb -> card.connectDevice(10000, READER, cb)));
        LockSupport.parkNanos(1_500_000_000L); // the reader stays connected while the user waits
        assertEquals("[{'status':0,'desc':'获取成功'}, {'model':null,'hwVer':'2.1','swVer':'1.05',"
                + "'chipID':null,'name':null,'addr':'" + READER + "','voltPerCent':0}]", run(card::getDeviceStatus));
        assertEquals(OK + ", {'csn':'1A2B3C4D','ats':'0578807002'}]", run(card::connectCard));
        assertEquals("[{'status':0,'desc':'卡片返回数据成功'}, {'code':'9000','desc':'','data':'11223344'}]",
                run(cb -> card.sendAPDU("00B0000004", cb)));
        assertEquals(OK + "]", run(cb -> card.showMessage("你好", 1, 2, cb)));
        assertEquals(OK + "]", run(cb -> card.clearScreen(1, cb)));
        assertEquals("[{'status':0,'desc':'成功','password':'123456'}]", run(card::getPlainTextPassword));
        Field minipay = ICCardOs.class.getDeclaredField("blueToothMinipay");
        minipay.setAccessible(true);
        BlueToothCommunication readerLink = (BlueToothCommunication) minipay.get(BerICCard.icCardOs);
        assertEquals("张三", readerLink.getSocialSecurityCardInformation().name);
        assertEquals(-1, readerLink.passwordAuthentication((byte) 1)); // refused (6D00): no status byte came
        assertEquals("[{'status':0,'desc':'断开成功'}]", run(cb -> card.disconnectDevice(READER, cb)));
        assertTrue(simulated.commands.toString(), simulated.commands.contains("720CFF33020104C4E3BAC3"));
        simulated.replies.shutdown();
    }

    @Test
    public void classicReaderRefusalsWithoutAReader() {
        card.setConnectMode(2);
        card.searchDevice(10000);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(getMainLooper()).idle();
        assertEquals("emit BerICCardDeviceSearch {'ret':{'status':1,'desc':'没有搜索到设备'}}", event("BerICCardDeviceSearch"));
        assertEquals("[{'status':10,'desc':'设备未连接'}, null]", run(cb -> card.sendAPDU("00B0000004", cb)));
        assertEquals("[{'status':4,'desc':'还未连接设备'}]", run(cb -> card.clearScreen(1, cb)));
        assertEquals("[{'status':2,'desc':'还未连接读卡器'}]", run(card::getPlainTextPassword));
    }

    /** An ISO-DEP card (serial 1A2B3C4D) comes near, as MainActivity hands it on; it gives these replies in turn. */
    private static void tapCard(String... replies) throws Exception {
        BerICCard.icNfcOs.onNewTagDiscovered(Tag.createMockTag(hex("1A2B3C4D"),
                new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L));
        Field isoDep = IcNfcOs.class.getDeclaredField("mIsoDep");
        isoDep.setAccessible(true);
        ArrayDeque<byte[]> queue = new ArrayDeque<>();
        for (String reply : replies) {
            queue.add(hex(reply));
        }
        ((ShadowIsoDep) Shadow.extract(isoDep.get(BerICCard.icNfcOs))).setTransceiveResponseQueue(queue);
    }

    /** What the JS callback gets first (with ' for "), after the main looper and the module's threads answered. */
    private static String run(Consumer<Callback> call) {
        RecordingCallback cb = new RecordingCallback();
        call.accept(cb);
        return await(cb, true);
    }

    private static String await(RecordingCallback cb, boolean idle) {
        for (int i = 0; i < 1000 && cb.calls.isEmpty(); i++) {
            if (idle) {
                shadowOf(getMainLooper()).idle();
            }
            LockSupport.parkNanos(10_000_000);
        }
        return Arrays.toString(cb.calls.get(0)).replace('"', '\'');
    }

    /** The last event of that name sent to JS (with ' for "), waiting for it up to 10 s. */
    private static String event(String name) {
        String last = null;
        for (int i = 0; i < 1000 && last == null; i++, LockSupport.parkNanos(10_000_000)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
                last = item.msg.startsWith("emit " + name + " ") ? item.msg : last;
            }
        }
        return last == null ? null : last.replace('"', '\'');
    }

    private static byte[] hex(String hex) {
        return HexAscByteUtil.hexStr2ByteArr(hex);
    }

    /**
     * The classic reader at the far end of the RFCOMM socket: takes BlueToothCommunication's frames
     * (FA FB FC FD, length, command, data, XOR, BB) and answers each in the same framing, status 00,
     * once the app waits for it. It holds a card, and 1 to 6 were keyed on its PIN pad.
     */
    private static class ClassicReader extends PipedOutputStream {
        final List<String> commands = new CopyOnWriteArrayList<>();
        final ExecutorService replies = Executors.newSingleThreadExecutor();
        private final PipedOutputStream toApp;

        ClassicReader(BluetoothDevice device) throws Exception {
            ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
            socket.setOutputStream(this);
            toApp = socket.getInputStreamFeeder();
        }

        @Override
        public void write(byte[] b, int off, int len) {
            int n = (b[off + 4] & 0xFF) | (b[off + 5] & 0xFF) << 8;
            String frame = HexAscByteUtil.byteArr2HexStr(Arrays.copyOfRange(b, off, off + len));
            if (!frame.startsWith("FAFBFCFD") || len != n + 5 || !frame.endsWith(xor(frame.substring(8, 2 * n + 6)) + "BB")) {
                return; // a broken frame gets no answer
            }
            String body = frame.substring(12, 2 * n + 6);
            commands.add(body);
            // card power-on (SN, ATS), version XML and social security card (packet 1 of 1), PIN pad (done, keys),
            // LCD, the card's APDUs
            String data = body.equals("20") ? "0104" + "1A2B3C4D" + "0005" + "0578807002"
                    : body.startsWith("720CFF52") ? "01010000" + HexAscByteUtil.byteArr2HexStr(
                            "<?xml version=\"1.0\"?><VER><HV>2.1</HV><SV>1.05</SV></VER>".getBytes()) + "9000"
                    : body.startsWith("720CFF56") ? "01010000" + HexAscByteUtil.byteArr2HexStr(
                            "?110101198001010011?A1234567?张三?1?\u0001?19800101?".getBytes(Charset.forName("GBK"))) + "9000"
                    : body.startsWith("720CFF51") ? "000000010203040506"
                    : body.startsWith("720CFF3") ? "9000"
                    : body.equals("720C00B0000004") ? "11223344" + "9000" : "6D00";
            String length = String.format("%04X", Integer.reverseBytes(data.length() / 2 + 4) >>> 16);
            byte[] answer = hex("FAFBFCFD" + length + "00" + data + xor(length + "00" + data) + "BB");
            Thread app = Thread.currentThread();
            replies.execute(() -> {
                // HD100D_Read forgets what came before it waits
                while (app.isAlive() && app.getState() != Thread.State.TIMED_WAITING) {
                    Thread.yield();
                }
                try { // the frame's start comes in a read of its own
                    toApp.write(answer, 0, 3);
                    toApp.flush();
                    LockSupport.parkNanos(50_000_000);
                    toApp.write(answer, 3, answer.length - 3);
                    toApp.flush();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        private static String xor(String hex) {
            int x = 0;
            for (byte b : hex(hex)) {
                x ^= b;
            }
            return String.format("%02X", x & 0xFF);
        }
    }
}

/*
 * Shares text, images, music, video and web links through the WeChat SDK and opens web pages
 * inside WeChat for React Native JavaScript. The constructor creates the static IWXAPI and
 * registers the app ID. Each request method first stores its JavaScript callback in one static
 * slot, then checks that WeChat is installed and supports the API, and stops with an error result
 * if not. Otherwise it builds a SendMessageToWX request with a timestamped transaction and a scene
 * mapped from the share type, and sends it. Thumbnails are read from disk and shrunk to small PNG
 * bytes by getPicByte, and every result reaches JavaScript through weiXin_ShareResult.
 */
package com.calritro.react;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calritro.tools.LogUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.sdk.modelbiz.OpenWebview;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于微信相关api的使用
 */
public class BerWeiXin extends ReactContextBaseJavaModule {
    // IWXAPI 是第三方app和微信通信的openApi接口
    public static IWXAPI api = null;
    private Activity mActivity = null;
    private ReactApplicationContext mReactContext = null;

    //微信参数
    // 微信开放平台appId
    public static String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    private String TAG = LogUtil.makeLogTag(BerWeiXin.class);
    /**
     * Side length in pixels of the middle thumbnail step in getPicByte.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Names exported to JavaScript by getConstants; their values 0, 1 and 2 are the shareType
     * values that getWeiXinScene understands.
     */
    private static final String WXSceneSession = "WXSceneSession";
    private static final String WXSceneTimeline = "WXSceneTimeline";
    private static final String WXSceneFavorite = "WXSceneFavorite";
    /**
     * Holds the callback of the most recent call only; a new call replaces it, so an earlier call
     * still waiting gets no result.
     */
    private static Callback mWXcallback = null;

    public BerWeiXin(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        mReactContext = reactContext;

        // api is static, so each new instance replaces it with a client registered under the same
        // app ID.
        api = WXAPIFactory.createWXAPI(mReactContext, WEIXIN_APP_ID, false);
        api.registerApp(WEIXIN_APP_ID);
    }

    @Override
    public String getName() {
        return "BerWeiXin";
    }

    @Override
    public Map<String, Object> getConstants() {
        // JavaScript reads these as constants on the module and passes them back as shareType.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(WXSceneSession, 0);
        constants.put(WXSceneTimeline, 1);
        constants.put(WXSceneFavorite, 2);
        return constants;
    }

    /**
     * 仅分享文本到微信
     * @param shareType           分享的微信渠道，0=微信好友，1=微信朋友圈，2=微信收藏
     * @param shareContent        要分享的内容
     * @param callback            分享完成后的回调方法，参数为包含type、errCode、errStr的结果
     */
    @ReactMethod
    public void shareText(String shareContent, int shareType, Callback callback) {
        // Stored before the checks so that the install and support errors below reach this call's
        // callback.
        mWXcallback = callback;
        // Error codes used in this class: -99 WeChat not installed, -97 API not supported by the
        // installed version, -98 image file missing; all are reported with type -1.
        if (!api.isWXAppInstalled()) {
            weiXin_ShareResult(-1,-99, "未安装微信！");
            return;
        } else if (!api.isWXAppSupportAPI()) {
            weiXin_ShareResult(-1,-97, "当前微信版本不支持分享！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXTextObject textObj = new WXTextObject();
        textObj.text = shareContent;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = shareContent;
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = getWeiXinScene(shareType);
        // No callback is invoked on this path; a successful request is reported only when
        // weiXin_ShareResult is called again later.
        api.sendReq(req);
    }

    /**
     * 仅分享图片到微信
     * @param shareType           分享的微信渠道，0=微信好友，1=微信朋友圈，2=微信收藏
     * @param imgFile             要分享的图片文件
     * @param thumImgFile         【选传】需要显示的缩略图文件路径。如果传null或文件不存在，默认使用imgFile作为缩略图
     * @param title               分享图片时未使用
     * @param description         分享图片时未使用
     * @param extInfo             要在微信终端显示的第三方自定义消息，此参数可为空
     * @param callback            分享完成后的回调方法，参数为包含type、errCode、errStr的结果
     */
    @ReactMethod
    public void shareImage(String imgFile, String thumImgFile, String title, String description, String extInfo, int shareType, Callback callback) {
        mWXcallback = callback;
        if (!api.isWXAppInstalled()) {
            weiXin_ShareResult(-1,-99, "未安装微信！");
            return;
        } else if (!api.isWXAppSupportAPI()) {
            weiXin_ShareResult(-1,-97, "当前微信版本不支持分享！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The image is handed to WeChat by path; only the thumbnail is encoded into bytes here.
        File file = new File(imgFile);
        if (file.exists()) {
            WXImageObject imgObj = new WXImageObject();
            imgObj.setImagePath(imgFile);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            msg.messageExt = extInfo;
            // The thumbnail falls back to the main image when thumImgFile is null or names a file
            // that does not exist.
            if (thumImgFile != null) {
                File thumb = new File(thumImgFile);
                if (thumb.exists()) {
                    msg.thumbData = getPicByte(thumImgFile);
                } else {
                    msg.thumbData = getPicByte(imgFile);
                }
            } else {
                msg.thumbData = getPicByte(imgFile);
            }
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = getWeiXinScene(shareType);
            api.sendReq(req);
        } else {
            Log.e(TAG, "shareWeiXinAppContent content=" + imgFile + " file is not exists!");
            weiXin_ShareResult(-1,-98, "图片文件不存在！");
        }
    }

    /**
     * 仅分享音乐链接到微信
     * @param musicUrl            要分享的音乐链接
     * @param musicDataUrl        【选传】要分享的音乐的播放地址
     * @param thumImgFile         需要显示的缩略图文件路径，可为null
     * @param title               要分享的内容的标题
     * @param description         要分享的内容的描述
     * @param extInfo             要在微信终端显示的第三方自定义消息，此参数可为空
     * @param shareType           分享的微信渠道，0=微信好友，1=微信朋友圈，2=微信收藏
     * @param callback            分享完成后的回调方法，参数为包含type、errCode、errStr的结果
     */
    @ReactMethod
    public void shareMusicUrl(String musicUrl, String musicDataUrl, String thumImgFile, String title, String description, String extInfo, int shareType, Callback callback) {
        mWXcallback = callback;
        if (!api.isWXAppInstalled()) {
            weiXin_ShareResult(-1,-99, "未安装微信！");
            return;
        } else if (!api.isWXAppSupportAPI()) {
            weiXin_ShareResult(-1,-97, "当前微信版本不支持分享！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXMusicObject music = new WXMusicObject();
        music.musicUrl = musicUrl;
        music.musicDataUrl = musicDataUrl;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;
        msg.title = title;
        msg.description = description;
        msg.messageExt = extInfo;
        // Without an existing thumbnail file, thumbData stays unset; unlike shareImage, there is
        // no fallback image.
        if (thumImgFile != null) {
            File thumb = new File(thumImgFile);
            if (thumb.exists()) {
                msg.thumbData = getPicByte(thumImgFile);
            }
        }
        req.transaction = buildTransaction("music");
        req.message = msg;
        req.scene = getWeiXinScene(shareType);
        api.sendReq(req);
    }

    /**
     * 仅分享视频链接到微信
     * @param videoUrl            要分享的视频链接
     * @param thumImgFile         需要显示的缩略图文件路径，可为null
     * @param title               要分享的内容的标题
     * @param description         要分享的内容的描述
     * @param extInfo             要在微信终端显示的第三方自定义消息，此参数可为空
     * @param shareType           分享的微信渠道，0=微信好友，1=微信朋友圈，2=微信收藏
     * @param callback            分享完成后的回调方法，参数为包含type、errCode、errStr的结果
     */
    @ReactMethod
    public void shareVideoUrl(String videoUrl, String thumImgFile, String title, String description, String extInfo, int shareType, Callback callback) {
        mWXcallback = callback;
        if (!api.isWXAppInstalled()) {
            weiXin_ShareResult(-1,-99, "未安装微信！");
            return;
        } else if (!api.isWXAppSupportAPI()) {
            weiXin_ShareResult(-1,-97, "当前微信版本不支持分享！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = videoUrl;
        // The media object is set through the constructor here, not through the mediaObject field
        // that the text and music paths use.
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = title;
        msg.description = description;
        msg.messageExt = extInfo;
        if (thumImgFile != null) {
            File thumb = new File(thumImgFile);
            if (thumb.exists()) {
                msg.thumbData = getPicByte(thumImgFile);
            }
        }
        req.transaction = buildTransaction("video");
        req.message = msg;
        req.scene = getWeiXinScene(shareType);
        api.sendReq(req);
    }

    /**
     * 仅分享网页链接到微信
     * @param webUrl              要分享的网页链接
     * @param thumImgFile         需要显示的缩略图文件路径，可为null
     * @param title               要分享的内容的标题
     * @param description         要分享的内容的描述
     * @param extInfo             要在微信终端显示的第三方自定义消息，此参数可为空
     * @param shareType           分享的微信渠道，0=微信好友，1=微信朋友圈，2=微信收藏
     * @param callback            分享完成后的回调方法，参数为包含type、errCode、errStr的结果
     */
    @ReactMethod
    public void shareWebUrl(String webUrl, String thumImgFile, String title, String description, String extInfo, int shareType, Callback callback) {
        mWXcallback = callback;
        if (!api.isWXAppInstalled()) {
            weiXin_ShareResult(-1,-99, "未安装微信！");
            return;
        } else if (!api.isWXAppSupportAPI()) {
            weiXin_ShareResult(-1,-97, "当前微信版本不支持分享！");
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.messageExt = extInfo;
        if (thumImgFile != null) {
            File thumb = new File(thumImgFile);
            if (thumb.exists()) {
                msg.thumbData = getPicByte(thumImgFile);
            }
        }
        // The transaction prefix webpage lets the response be traced back to this kind of share.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = getWeiXinScene(shareType);
        api.sendReq(req);
    }

    /**
     * 在微信中打开一个网页
     * @param webUrl              要打开的网页链接
     * @param callback            出错时的回调方法，参数为包含type、errCode、errStr的结果
     */
    @ReactMethod
    public void openUrl(String webUrl, Callback callback) {
        mWXcallback = callback;
        if (!api.isWXAppInstalled()) {
            weiXin_ShareResult(-1,-99, "未安装微信！");
            return;
        } else if (!api.isWXAppSupportAPI()) {
            weiXin_ShareResult(-1,-97, "当前微信版本不支持分享！");
            return;
        }
        // Opens the URL in WeChat's own browser; only the install and API checks can report errors
        // here.
        OpenWebview.Req req = new OpenWebview.Req();
        req.url = webUrl;
        api.sendReq(req);
    }

    /**
     * Joins the type prefix and the current millisecond clock, so img shared at clock value N
     * becomes imgN; two requests of the same type in the same millisecond get the same ID.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Unknown share types are logged and fall back to the timeline scene, so a shareType of 5
     * posts to the timeline.
     */
    private int getWeiXinScene(int shareType) {
        int scene = SendMessageToWX.Req.WXSceneTimeline;
        switch (shareType) {
            case 0:
                scene = SendMessageToWX.Req.WXSceneSession;//微信好友
                break;
            case 1:
                scene = SendMessageToWX.Req.WXSceneTimeline;//微信朋友圈
                break;
            case 2:
                scene = SendMessageToWX.Req.WXSceneFavorite;//微信收藏
                break;
            default:
                Log.e(TAG, "getWeiXinScene shareType=" + shareType + " is error!");
                break;
        }
        return scene;
    }

    /**
     * Encodes losslessly as PNG, where the quality argument has no effect, so the byte count
     * depends on the pixels alone. needRecycle frees the bitmap after encoding; callers that still
     * use the bitmap must pass false.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Does nothing if no call has stored a callback yet. A React Native callback may be invoked
     * only once, so each call from JavaScript should lead to a single result here.
     */
    public static void weiXin_ShareResult(int type,int errCode, String errStr) {
        if (mWXcallback != null) {
            WritableMap map = Arguments.createMap();
            map.putInt("type", type);
            map.putInt("errCode", errCode);
            map.putString("errStr", errStr);
            mWXcallback.invoke(map);
        }
    }

    /**
     * 获取压缩后的缩略图byte
     * @param filePath
     * @return
     */
    private byte[] getPicByte(String filePath) {
        byte[] result = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The whole bitmap is decoded; options only reports its size afterwards because
        // inJustDecodeBounds is not set.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // A missing or undecodable file returns null, so the caller's thumbData ends up null.
        if (bitmap == null) {
            return result;
        }

        // Only the height chooses the branch and the aspect ratio is not kept. Taller than 300
        // pixels: scale to 300x300, then to 150x150, and redo at 100x100 if the PNG is 30 KB or
        // more. Example: a 1080x1920 image becomes 150x150; if that encodes to 40960 bytes, 40960
        // / 1024 = 40 ≥ 30, so it is shrunk to 100x100. At 30719 bytes the division gives 29 and
        // the 150x150 result stays.
        if (options.outHeight > 300) {
            Bitmap b1 = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
            Bitmap b2 = Bitmap.createScaledBitmap(b1, THUMB_SIZE, THUMB_SIZE, true);
            result = bmpToByteArray(b2, false);
            // 不小于30KB时再缩小一次
            if ((result.length / 1024) >= 30) {
                // b3 is freed inside bmpToByteArray; b1 and b2 are freed below, after their last
                // use.
                Bitmap b3 = Bitmap.createScaledBitmap(b2, 100, 100, true);
                result = bmpToByteArray(b3, true);
            }
            b1.recycle();
            b2.recycle();
        } else if (options.outHeight > 100) {
            Bitmap b1 = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
            result = bmpToByteArray(b1, true);
        } else {
            result = bmpToByteArray(bitmap, false);
        }
        // The decoded source is freed last, after every branch has finished reading it.
        bitmap.recycle();
        Log.e("getPicByte", "length=" + result.length + ",outHeight=" + options.outHeight + ",imagePath=" + filePath);
        return result;
    }
}

package com.google.zxing.client.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calritro.tinyshop.R;
import com.calritro.tools.InnerTools;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps QR encoding to a saved image and decoding from an image file, reporting results through
 * QRCallbackListener codes.
 */
public class Quickplug {
	private static final String TAG = "Quickplug";
	
	// requestCode of onActivityResult
	public static final int REQUESTCODE = 10000;
	
	// callbackID
	public static final int ID_QRCODE_CALLBACK = 1;
	
	// bundle use vcard
    private static final String USE_VCARD_KEY = "USE_VCARD";
	
	/**
	 * Quickmark view info
	 */
	private static List<CaptureStyle.QuickMarkViewInfo> quickMarkViewInfos = new ArrayList<CaptureStyle.QuickMarkViewInfo>();
	private static int captureCount = 0;
	private static CaptureStyle.QuickMarkFocusAreaPos quickMarkFocusAreaPos = null;
	private static int statusBarHeight  = 0;
	
	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	private QRCallbackListener mCallback;
	private Activity userActivity;
	private FrameLayout userFrameLayout;
	
	private QRCodeEncoder qrCodeEncoder;
	
	// The quick marking save path
	private String qrCodeSavePath = null;
	
	private CaptureActivity userCaptureContext = null;
	
	// construction function
	public Quickplug(Activity context,FrameLayout frameLayout) {
		userActivity = context;
		userFrameLayout = frameLayout;
		
		Rect frame = new Rect();
		userActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame gives the status bar height. It is static, so the instance
		// built last sets it for all.
		statusBarHeight = frame.top;
	}
	
	/* Callback interface*/
	public interface QRCallbackListener {
		void onResult(int pBossAppQRCodeResultCode,String pBossAppQRCodeName);
	}
	
	
	
	/**
	 * Called with the result of the scan activity; only logs it
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "Berquick onActivityResult!");
	}
	
	
	/**
	 * Get the results of recognition 
	 */
	public void getRecoQRCodeResult(int dialogId,QRCallbackListener pCallback) {
		
	}
	
	/**
	 * Set the access frame position information 
	 */
	public void setQuickMarkFocusAreaPos(int leftPos,int rightPos,int topPos,int bottomPos)
	{
		// Stored statically and read through the static getter, so the last call wins for every
		// instance.
		quickMarkFocusAreaPos = new CaptureStyle.QuickMarkFocusAreaPos(leftPos,rightPos,topPos,bottomPos);
	}
	public static CaptureStyle.QuickMarkFocusAreaPos getQuickMarkFocusAreaPos() {return quickMarkFocusAreaPos;}
	
	/**
	 * Set the style of border of the access frame
	 */
	public void setQuickMarkFocusAreaBorder(int borderStyle,int frameColor) {
		
	}

	/** Hide the focus line */
	public void setQuickMarkFocusLineHide(boolean ifHide) {
		
	}
	
	/** Color */
	public void setQuickMarkFocusLineColor(int lineColor) {
		
	}
	
	
	/**
	 * Close Boss QR capture activity
	 */
	public void closeCaptureActivity() {
		// Quickplug opens no capture of its own, so there may be none to close.
		if (userCaptureContext != null) {
			userCaptureContext.onDestroy();
		}
	}
	
	public static void removeQuickViews() {
		// The count is reset together with the list so both start over at zero.
		quickMarkViewInfos.clear();
		captureCount = 0;
	}
	
	public static int getQuickMarkViewInfosSize() { return quickMarkViewInfos.size();}
	
	/**
	 * Generate a quick mark
	 * @param pContent content 
	 * @param pSavePath save path
	 * @param pCallback callback
	 * @param pCallbackParam Parameter 
	 * @return The QR successfully generated returns true. 
	 */
	public boolean  encodeQuickMark(String pContent,String pSavePath,QRCallbackListener pCallback,int pCallbackParam) {
		
		boolean result = false;
		// Resets the static margin shared with the other overload, so a margin from an earlier
		// call does not carry over.
		QRCodeEncoder.margin = -1;
		Intent mIntent = new Intent();
		mIntent.setAction("com.google.zxing.client.android.ENCODE");
		mIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		mIntent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
		mIntent.putExtra("ENCODE_DATA", pContent);
		
		// The handler reads the callback and save path later. A second encode before the handler
		// runs replaces both.
		mCallback = pCallback;
		qrCodeSavePath = pSavePath; 
		
		WindowManager manager = (WindowManager) userActivity.getSystemService(Context.WINDOW_SERVICE);

		int smallerDimension = 400;

		try {
			qrCodeEncoder = new QRCodeEncoder(userActivity, mIntent);
			qrCodeEncoder.requestBarcode(qrEncodeHandler, smallerDimension);
			result = true;

		} catch (IllegalArgumentException e) {
			Log.i(TAG, "encodeQuickMark failed!!!!");
			createQuickCallBack(2, mCallback,0);
		}
		return result;
	}
	
	
	/**
	 * Generate a quick tag 
	 * @param pContent Tag content 
	 * @param pSavePath The save path of the label 
	 * @param pCallback Callback function when success or exception occurs 
	 * @param pCallbackParam Callback parameter 
	 * @param margin Label edge distance 
	 * @param picSize Label picture size
	 * @param isCaseSensitive Contains case sensitivity 
	 * @return The QR successfully generated returns true. Otherwise false. 
	 **/ 
	public boolean encodeQuickMark(String pContent,String pSavePath,QRCallbackListener pCallback,int pCallbackParam,int margin,int picSize,boolean isCaseSensitive) {
		boolean result = false;
		
		
		if (!isCaseSensitive) {
			// A null pContent throws NullPointerException here rather than reaching the encoder.
			pContent = pContent.toLowerCase();
		}
		
		Intent mIntent = new Intent();
		mIntent.setAction("com.google.zxing.client.android.ENCODE");
		mIntent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
		mIntent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE.toString());
		mIntent.putExtra("ENCODE_DATA", pContent);
		
		mCallback = pCallback;
		qrCodeSavePath = pSavePath; 
		
		WindowManager manager = (WindowManager) userActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		display.getWidth();
		display.getHeight();

		int smallerDimension = 400;
		// A picSize of 0 or less keeps the 400 px default.
		if (picSize > 0) {
			smallerDimension = picSize;
		}
 
		try {
			qrCodeEncoder = new QRCodeEncoder(userActivity, mIntent);
			// margin is a static field, so it stays in effect for later encodes until another call
			// sets it. It is set after the constructor and before requestBarcode.
			QRCodeEncoder.margin = margin;
			qrCodeEncoder.requestBarcode(qrEncodeHandler, smallerDimension);
			result = true;

		} catch (IllegalArgumentException e) {
			Log.i(TAG, "encodeQuickMark failed!!!!");
			createQuickCallBack(2, mCallback,0);
		}
		
		return result;
	}
	
	
	/**
	 * Inform the user of an error, and then terminate the activity.
	 * @param message resource id of the message
	 */
	private void showErrorMessage(int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(userActivity);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, new FinishListener(userActivity));
		builder.setOnCancelListener(new FinishListener(userActivity));
		builder.show();
	}

	/**
	 * Passes the recognition result to the callback: 0 with the text, 1 when there is none
	 */
	public void setRecoResult(String resultStr,int dialogId,QRCallbackListener pCallback) {
		// A null callback is ignored. Code 0 comes with the text and 1 with a null name.
		if (pCallback != null) {
			if (resultStr != null) {
				pCallback.onResult(0, resultStr);
			}
			else
			{
				pCallback.onResult(1, resultStr);
			}
			
		}
	}
	
	public void createQuickCallBack(int code,QRCallbackListener pCallback,int callBackInfoID) {
		if (pCallback != null) {
			// The name passed is always null, and callBackInfoID is not read.
			pCallback.onResult(code, null);
		}
	}
	
	/**
	 * @brief
	 * According to the path to analyze the 2d code
	 * @param qrImageIn : Photo path of 2d code
	 * @return : If you successfully get the 2d-code
	 **/
	public Result parseQRcodeBitmap(String qrImageIn) {
		Result rawResult = null;
		// 开始对图像资源解码  
        BitmapFactory.Options opts = new BitmapFactory.Options();  
        // This pass only reads the size into outWidth/outHeight; no pixels are decoded and no
        // bitmap is returned.
        opts.inJustDecodeBounds = true;  
        Bitmap scanBitmap = BitmapFactory.decodeFile(qrImageIn, opts);
        // Shrink factor targeting about 400 px of height, e.g. 1200 px tall gives 3; BitmapFactory
        // uses powers of two, so that decodes at half size. Images under 400 px give 0, which is
        // raised to 1.
        opts.inSampleSize = opts.outHeight / 400;
        if(opts.inSampleSize <= 0)
        	opts.inSampleSize = 1;
		opts.inJustDecodeBounds = false;
		scanBitmap = BitmapFactory.decodeFile(qrImageIn, opts);
		// the file could not be read as an image
		if (scanBitmap == null) {
			return null;
		}
		RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
			hints.put(DecodeHintType.CHARACTER_SET,"UTF-8");
			hints.put(DecodeHintType.TRY_HARDER,true);
			rawResult = new MultiFormatReader().decode(bitmap, hints);
		} catch (Exception e) {
			
			// If the first decode throws, retry with PURE_BARCODE added. If both attempts fail,
			// the method returns null.
			try {
				Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
				hints.put(DecodeHintType.CHARACTER_SET,"UTF-8");
				hints.put(DecodeHintType.TRY_HARDER,true);
				hints.put(DecodeHintType.PURE_BARCODE,true);
				rawResult = new MultiFormatReader().decode(bitmap, hints);
			} catch (Exception e2) {
				Log.i(TAG, "parseQRcodeBitmap error. "+e2.toString());
			}
		}
		// The bitmap is freed on every path that reaches here; it must not be used after this
		// line.
		scanBitmap.recycle();
		return rawResult;
	}
	
	/**
     * Receives the result of the barcode encoding, saves the image and notifies the callback.
     */
    @SuppressLint("HandlerLeak")
	private final Handler qrEncodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	switch (msg.what) {
        	case R.id.encode_succeeded:
        		Bitmap bitmap = (Bitmap)msg.obj;
        		// A null or empty path falls back to a file in the external storage root.
        		if (qrCodeSavePath != null && !qrCodeSavePath.equals("")) {
        			InnerTools.saveBitmap(bitmap, qrCodeSavePath);
        		}
        		else {
        			InnerTools.saveBitmap(bitmap,new StringBuilder(Environment.getExternalStorageDirectory().toString())
        			.append("/二维码.png")
        			.toString());
        		}
        		
        		createQuickCallBack(0, mCallback,0);
    			
    			// Cleared after each encode, so every call has to supply its own path.
    			qrCodeSavePath = null;
        		
        		break;
        	case R.id.encode_failed:
        		showErrorMessage(R.string.msg_encode_barcode_failed);
        		qrCodeEncoder = null;
        		
				// The error dialog is shown and the encoder dropped before the callback gets code
				// 1.
				createQuickCallBack(1, mCallback,0);
				// Clears the resources 
				qrCodeSavePath = null;
        		
        		break;
        	}
        }
	};
	
	
	
}

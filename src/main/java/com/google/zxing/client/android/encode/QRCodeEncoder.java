package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.calritro.tinyshop.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes the text of an ENCODE Intent (ENCODE_DATA, ENCODE_FORMAT, ENCODE_TYPE) into a barcode
 * image, off the UI thread.
 */
public final class QRCodeEncoder {
	/** Quiet zone around the code in modules; -1 keeps zxing's default. */
	public static int margin = -1;

	private final String contents;
	private final BarcodeFormat format;

	/**
	 * @throws IllegalArgumentException when the Intent holds nothing this class can encode
	 */
	public QRCodeEncoder(Activity activity, Intent intent) {
		if (!"com.google.zxing.client.android.ENCODE".equals(intent.getAction())
				|| !"TEXT_TYPE".equals(intent.getStringExtra("ENCODE_TYPE"))) {
			throw new IllegalArgumentException("No valid data to encode.");
		}
		String formatName = intent.getStringExtra("ENCODE_FORMAT");
		format = formatName == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(formatName);
		contents = intent.getStringExtra("ENCODE_DATA");
		if (contents == null || contents.isEmpty()) {
			throw new IllegalArgumentException("No valid data to encode.");
		}
	}

	/**
	 * Encodes on a worker thread into a size x size Bitmap, then sends the handler
	 * R.id.encode_succeeded with the Bitmap, or R.id.encode_failed.
	 */
	public void requestBarcode(final Handler handler, final int size) {
		final Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		if (margin >= 0) {
			hints.put(EncodeHintType.MARGIN, margin);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message;
				try {
					message = Message.obtain(handler, R.id.encode_succeeded, encodeAsBitmap(size, hints));
				} catch (WriterException e) {
					message = Message.obtain(handler, R.id.encode_failed);
				}
				message.sendToTarget();
			}
		}, "QRCodeEncoder").start();
	}

	private Bitmap encodeAsBitmap(int size, Map<EncodeHintType, Object> hints) throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, size, size, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}

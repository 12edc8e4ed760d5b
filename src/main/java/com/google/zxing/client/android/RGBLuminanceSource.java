package com.google.zxing.client.android;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * The luminance of an ARGB Bitmap's pixels, for decoding a QR code from an image. The pixels are
 * copied, so the bitmap may be recycled afterwards.
 */
public final class RGBLuminanceSource extends LuminanceSource {
	private final LuminanceSource luminances;

	public RGBLuminanceSource(Bitmap bitmap) {
		super(bitmap.getWidth(), bitmap.getHeight());
		int[] pixels = new int[getWidth() * getHeight()];
		bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
		luminances = new com.google.zxing.RGBLuminanceSource(getWidth(), getHeight(), pixels);
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return luminances.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return luminances.getMatrix();
	}
}

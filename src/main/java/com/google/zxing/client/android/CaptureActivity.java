/*
 * Runs a QR scanner inside a given FrameLayout: a camera preview surface with a drawn viewfinder
 * on top. The camera opens only once the host has resumed and the surface exists, and it closes
 * when either goes away. Frames are requested one at a time. Each frame is cropped to the scanning
 * frame and decoded on a single worker thread, and the result is posted back to the main thread.
 * That thread either asks for the next frame or, on success, stops scanning and reports the text
 * to the manager. Scanning resumes only through reStartScanQR, and onDestroy shuts the worker down
 * for good.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.calritro.react.BerQRScanerViewManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The QR scanner inside BerQRScanerView, not an Android Activity: the back camera's preview under
 * a viewfinder in the given FrameLayout. Preview frames are decoded within the scanning frame off
 * the UI thread; the first text read goes to the manager and scanning waits for reStartScanQR.
 */
public class CaptureActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "CaptureActivity";
	private static final int MASK_COLOR = 0x60000000;

	private final Activity activity;
	private final BerQRScanerViewManager manager;
	private final SurfaceView surfaceView;
	private final ViewfinderView viewfinderView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so frames are decoded one after another and the shared reader is never used
	 * by two threads at once.
	 */
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();
	/**
	 * Reused for every frame; the constructor's hints limit it to QR codes, and it is reset after
	 * each decode attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * Degrees the preview is turned for display (0, 90, 180 or 270); toPreview uses it to map view
	 * coordinates back into the camera image.
	 */
	private int cameraRotation;
	private boolean hasSurface;
	private boolean resumed;
	/**
	 * Cleared when a code is found. While it is false, no frames are requested and late decode
	 * results are dropped.
	 */
	private boolean scanning = true;
	/** Scanning frame in view pixels: offset of its centre from the view's centre, and size (0: default). */
	private int frameX, frameY, frameWidth, frameHeight;
	/**
	 * Replaced as a whole by changeViewFinderParams and read by ViewfinderView on every draw.
	 */
	private CaptureStyle.QuickMarkFramAndMaskStyle style = new CaptureStyle.QuickMarkFramAndMaskStyle();

	public CaptureActivity(Activity activity, FrameLayout frameLayout, BerQRScanerViewManager manager) {
		this.activity = activity;
		this.manager = manager;
		surfaceView = new SurfaceView(activity);
		viewfinderView = new ViewfinderView(activity);
		frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frameLayout.addView(viewfinderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The surface callbacks set hasSurface and open or close the camera, working together with
		// onResume and onPause.
		surfaceView.getHolder().addCallback(this);
		reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE)));
	}

	public void onResume() {
		resumed = true;
		openCamera();
	}

	public void onPause() {
		resumed = false;
		closeCamera();
	}

	public void onDestroy() {
		// The camera closes first, then the decoder shuts down; openCamera checks isShutdown, so a
		// destroyed scanner never reopens the camera.
		onPause();
		decoder.shutdown();
	}

	/** Sets the scanning frame: w x h pixels, its centre x, y pixels off the view's centre. */
	public void changeCameraParams(int x, int y, int w, int h) {
		frameX = x;
		frameY = y;
		frameWidth = w;
		frameHeight = h;
		// Only the overlay is redrawn; the next frame's crop picks up the new values through
		// framingRect.
		viewfinderView.invalidate();
	}

	public void changeViewFinderParams(CaptureStyle.QuickMarkFramAndMaskStyle style) {
		this.style = style;
		viewfinderView.invalidate();
	}

	/** Scans again after a result. */
	public void reStartScanQR() {
		scanning = true;
		// Restarts the one-shot frame chain. If the camera is closed this does nothing, and the
		// next openCamera requests a frame itself.
		requestFrame();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	private void openCamera() {
		// Whichever of onResume and surfaceCreated comes second actually opens the camera, and a
		// repeated call while it is open does nothing.
		if (!resumed || !hasSurface || camera != null || decoder.isShutdown()) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Only the first back-facing camera is tried, because the return after the try ends the
		// loop whether or not it opened. With no back camera, nothing opens and nothing is logged.
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
				continue;
			}
			try {
				camera = Camera.open(id);
				// Surface.ROTATION_0..270 are 0..3
				int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
				// For example, a sensor mounted at 90 degrees with the display at ROTATION_90
				// gives (90 - 90 + 360) % 360 = 0; adding 360 keeps the result non-negative.
				cameraRotation = (info.orientation - displayDegrees + 360) % 360;
				camera.setDisplayOrientation(cameraRotation);
				Camera.Parameters parameters = camera.getParameters();
				List<String> focusModes = parameters.getSupportedFocusModes();
				if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					camera.setParameters(parameters);
				}
				// The preview size is never set here, so this is the camera's current size, which
				// decoding uses as the frame dimensions.
				previewSize = parameters.getPreviewSize();
				camera.setPreviewDisplay(surfaceView.getHolder());
				camera.startPreview();
				requestFrame();
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "cannot open the camera", e);
				// Releases a partly opened camera so that a later openCamera can try again.
				closeCamera();
			}
			return;
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void requestFrame() {
		if (camera != null && scanning) {
			// One-shot, so each request yields a single frame; the next request is made only after
			// the previous decode has finished (see onDecoded).
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// Drops frames that arrive after closeCamera or after a result was found.
		if (camera == null || !scanning) {
			return;
		}
		// Size and crop are read on the main thread, because the crop depends on view state, and
		// are captured for the worker.
		final int width = previewSize.width;
		final int height = previewSize.height;
		final Rect rect = framingRectInPreview(width, height);
		decoder.execute(new Runnable() {
			@Override
			public void run() {
				String text = null;
				try {
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
							rect.left, rect.top, rect.width(), rect.height(), false);
					text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
				} catch (ReaderException e) {
					// no code in this frame
				} finally {
					// Reset after every attempt, whether or not a code was found, so that one
					// frame's state does not carry into the next.
					reader.reset();
				}
				final String found = text;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Posted even when nothing was found, so the main thread can request the
						// next frame.
						onDecoded(found);
					}
				});
			}
		});
	}

	private void onDecoded(String text) {
		// Checked again on the main thread, because the camera may have closed or a result may
		// have been reported while this frame was decoding.
		if (camera == null || !scanning) {
			return;
		}
		if (text == null) {
			requestFrame();
		} else {
			// Cleared before reporting, so no more frames are requested until reStartScanQR.
			scanning = false;
			manager.setRecoResult(0, text);
		}
	}

	/** The scanning frame in preview pixels; the whole preview while the view has no size. */
	private Rect framingRectInPreview(int previewWidth, int previewHeight) {
		Rect whole = new Rect(0, 0, previewWidth, previewHeight);
		Rect frame = viewfinderView.framingRect();
		if (frame == null) {
			return whole;
		}
		float viewWidth = viewfinderView.getWidth();
		float viewHeight = viewfinderView.getHeight();
		Point a = toPreview(frame.left / viewWidth, frame.top / viewHeight, previewWidth, previewHeight);
		Point b = toPreview(frame.right / viewWidth, frame.bottom / viewHeight, previewWidth, previewHeight);
		// Min and max are needed because rotation can swap the corners; at 180 degrees, for
		// example, the view's top-left becomes the preview's bottom-right.
		Rect rect = new Rect(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
		// Clipped to the preview. If the frame lies wholly outside it, the whole preview is
		// decoded instead.
		return rect.intersect(whole) ? rect : whole;
	}

	/** Maps a point of the view, as fractions of its size, to the preview that the display turned. */
	private Point toPreview(float u, float v, int previewWidth, int previewHeight) {
		// At 90 degrees, a view point at u=0.25, v=0.5 in a 640x480 preview maps to (0.5*640,
		// 0.75*480) = (320, 360), since the view's vertical axis runs along the preview's width.
		switch (cameraRotation) {
			case 90:
				return new Point((int) (v * previewWidth), (int) ((1 - u) * previewHeight));
			case 180:
				return new Point((int) ((1 - u) * previewWidth), (int) ((1 - v) * previewHeight));
			case 270:
				return new Point((int) ((1 - v) * previewWidth), (int) (u * previewHeight));
			default:
				return new Point((int) (u * previewWidth), (int) (v * previewHeight));
		}
	}

	/** Draws the mask around the scanning frame, the frame's border and the moving scanning line. */
	private class ViewfinderView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int lineOffset;

		ViewfinderView(Context context) {
			super(context);
		}

		Rect framingRect() {
			int width = getWidth();
			int height = getHeight();
			if (width == 0 || height == 0) {
				return null;
			}
			// By default the frame is a square three quarters of the shorter side, e.g. 810x810 in
			// a 1080x1920 view; a given size is clamped to the view.
			int w = frameWidth > 0 ? Math.min(frameWidth, width) : Math.min(width, height) * 3 / 4;
			int h = frameHeight > 0 ? Math.min(frameHeight, height) : w;
			// The frame is centred, then moved by the offset; the offset is not clamped here, and
			// only the preview crop is clipped later.
			int left = (width - w) / 2 + frameX;
			int top = (height - h) / 2 + frameY;
			return new Rect(left, top, left + w, top + h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Rect frame = framingRect();
			if (frame == null) {
				return;
			}
			int width = getWidth();
			int height = getHeight();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(MASK_COLOR);
			// Four mask bands: full-width above and below the frame, plus the two side strips
			// between them, leaving the frame clear.
			canvas.drawRect(0, 0, width, frame.top, paint);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
			canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
			canvas.drawRect(0, frame.bottom, width, height, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(style.framColor);
			if (style.borderStyle == CaptureStyle.QuickMarkFramAndMaskStyle.BORDER_CORNERS) {
				int l = frame.left, t = frame.top, r = frame.right, b = frame.bottom;
				// Each corner gets two strokes one sixth of the frame's shorter side long, e.g.
				// 120 pixels for a 720-pixel frame.
				int len = Math.min(frame.width(), frame.height()) / 6;
				canvas.drawLines(new float[] {l, t, l + len, t, l, t, l, t + len, r, t, r - len, t, r, t, r, t + len,
						l, b, l + len, b, l, b, l, b - len, r, b, r - len, b, r, b, r, b - len}, paint);
			} else {
				canvas.drawRect(frame, paint);
			}

			if (!style.hide) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(style.maskColor);
				// The line moves 4 pixels per redraw and wraps at the frame's height; with a
				// redraw every 30 ms it crosses a 600-pixel frame in about 4.5 s.
				lineOffset = (lineOffset + 4) % frame.height();
				int y = frame.top + lineOffset;
				canvas.drawRect(frame.left + 4, y - 1, frame.right - 4, y + 2, paint);
				// Redraws only the frame area, which keeps the animation running for as long as
				// the line is shown.
				postInvalidateDelayed(30, frame.left, frame.top, frame.right, frame.bottom);
			}
		}
	}
}

package com.google.zxing.client.android;

/**
 * Style holders of the scanner view.
 */
public class CaptureStyle {

	/** How the scanner's viewfinder looks: the scanning line, the frame and its border. */
	public static class QuickMarkFramAndMaskStyle {
		/** BORDER_FULL draws the whole frame, BORDER_CORNERS only its corners. */
		public static final int BORDER_FULL = 0;
		public static final int BORDER_CORNERS = 1;

		boolean hide = false;
		/** Colour of the scanning line. */
		int maskColor = 0xFF00FF00;
		int framColor = 0xFFFFFFFF;
		int borderStyle = BORDER_FULL;

		/** Hides the scanning line. */
		public void setHide(boolean hide) {
			this.hide = hide;
		}

		public void setMaskColor(int maskColor) {
			this.maskColor = maskColor;
		}

		public void setFramColor(int framColor) {
			this.framColor = framColor;
		}

		public void setBorderStyle(int borderStyle) {
			this.borderStyle = borderStyle;
		}
	}

	/** An element of Quickplug's list of scanner views. */
	public static class QuickMarkViewInfo {
	}

	/** Position of the scanner's focus area. */
	public static class QuickMarkFocusAreaPos {
		public final int left;
		public final int right;
		public final int top;
		public final int bottom;

		public QuickMarkFocusAreaPos(int left, int right, int top, int bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
	}
}

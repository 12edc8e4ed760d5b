package com.calritro.react;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker behind the JS component "BerWheelListView" (WheelViewManager). It draws its items as
 * rows, the selected one in the middle between two separator lines; dragging scrolls the rows and
 * snaps to the nearest one, a tap selects the tapped row. Each selection by the user sends the
 * bubbling event "onSelected" with the row's index and item. The background image and colour are
 * the view's background; the selected-row image (set as the foreground) is drawn behind the middle
 * row only, under its text.
 */
public class BerWheelView extends View {
    private final List<String> mItems = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private int mItemHeight;
    private int mLineColor = Color.LTGRAY;
    private Integer mSelectedBgColor;
    private Drawable mSelectedBgImage;
    private boolean mCycle;
    private int mSelected;
    private float mOffset;        // scroll position in px: mSelected * mItemHeight when at rest
    private float mDownY, mLastY;
    private boolean mDragging;

    public BerWheelView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setItemHeight(40);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItems(ReadableArray items) {
        mItems.clear();
        for (int i = 0; i < items.size(); i++) {
            if (items.getType(i) == ReadableType.Number) {
                double d = items.getDouble(i);
                mItems.add(d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d));
            } else {
                mItems.add(items.getString(i));
            }
        }
        moveTo(mSelected);
    }

    /** Row height in dp, as JS gives sizes. */
    public void setItemHeight(int itemHeight) {
        mItemHeight = Math.max(1, Math.round(itemHeight * getResources().getDisplayMetrics().density));
        moveTo(mSelected);
    }

    public void setSplitLineColor(Integer color) {
        mLineColor = color == null ? Color.TRANSPARENT : color;
        invalidate();
    }

    public void setBgColor(Integer color) {
        setBackgroundColor(color == null ? Color.TRANSPARENT : color);
    }

    public void setSelectedBgColor(Integer color) {
        mSelectedBgColor = color;
        invalidate();
    }

    /** WheelViewManager's selectedbgImage: it fills the selected row's band, not the whole view. */
    @Override
    public void setForeground(Drawable image) {
        mSelectedBgImage = image;
        invalidate();
    }

    public void setDefaultFocus(int index) {
        moveTo(index);
    }

    public void setIsCycle(boolean isCycle) {
        mCycle = isCycle;
        moveTo(mSelected);
    }

    // Puts row index (wrapped when cycling, else kept in range) in the middle; returns whether it was valid.
    private boolean moveTo(int index) {
        int n = mItems.size();
        boolean valid = n > 0;
        if (valid) {
            index = mCycle ? (index % n + n) % n : Math.max(0, Math.min(n - 1, index));
        }
        mSelected = Math.max(0, index);
        mOffset = mSelected * mItemHeight;
        invalidate();
        return valid;
    }

    private void select(int index) {
        if (!moveTo(index)) {
            return;
        }
        WritableMap event = Arguments.createMap();
        event.putInt("index", mSelected);
        event.putString("item", mItems.get(mSelected));
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onSelected", event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = mLastY = y;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragging |= Math.abs(y - mDownY) > mTouchSlop;
                if (mDragging) {
                    mOffset += mLastY - y;
                    if (!mCycle) {
                        mOffset = Math.max(0, Math.min((mItems.size() - 1) * mItemHeight, mOffset));
                    }
                    mLastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                float at = mDragging ? mOffset : mOffset + y - getHeight() / 2f;
                select(Math.round(at / mItemHeight));
                return true;
            case MotionEvent.ACTION_CANCEL:
                moveTo(mSelected);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float half = mItemHeight / 2f;
        if (mSelectedBgColor != null) {
            mPaint.setColor(mSelectedBgColor);
            canvas.drawRect(0, cy - half, getWidth(), cy + half, mPaint);
        }
        if (mSelectedBgImage != null) {
            mSelectedBgImage.setBounds(0, Math.round(cy - half), getWidth(), Math.round(cy + half));
            mSelectedBgImage.draw(canvas);
        }
        mPaint.setColor(mLineColor);
        canvas.drawLine(0, cy - half, getWidth(), cy - half, mPaint);
        canvas.drawLine(0, cy + half, getWidth(), cy + half, mPaint);
        int n = mItems.size();
        if (n == 0) {
            return;
        }
        mPaint.setTextSize(mItemHeight * 0.45f);
        int first = (int) Math.floor((mOffset - cy) / mItemHeight);
        int last = (int) Math.ceil((mOffset + cy) / mItemHeight);
        for (int i = first; i <= last; i++) {
            if (!mCycle && (i < 0 || i >= n)) {
                continue;
            }
            float rowY = cy + i * mItemHeight - mOffset;
            mPaint.setColor(Math.abs(rowY - cy) < half ? Color.BLACK : Color.GRAY);
            canvas.drawText(mItems.get((i % n + n) % n), getWidth() / 2f,
                    rowY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }
}

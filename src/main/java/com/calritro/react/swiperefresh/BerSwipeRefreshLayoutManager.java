package com.calritro.react.swiperefresh;

import android.support.v4.widget.SwipeRefreshLayout;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * View manager of the app's own pull-to-refresh layout (a variant of React Native's): the support
 * library's SwipeRefreshLayout. Its JS name is not in this code; it is the class's name without "Manager".
 */
public class BerSwipeRefreshLayoutManager extends SimpleViewManager<SwipeRefreshLayout> {
    @Override
    public String getName() {
        return "BerSwipeRefreshLayout";
    }

    @Override
    protected SwipeRefreshLayout createViewInstance(ThemedReactContext reactContext) {
        return new SwipeRefreshLayout(reactContext);
    }
}

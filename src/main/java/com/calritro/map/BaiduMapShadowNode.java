package com.calritro.map;

import com.facebook.react.uimanager.LayoutShadowNode;

/** Shadow node of BerBaiduMapView: the map takes the size its style gives it. */
public class BaiduMapShadowNode extends LayoutShadowNode {
}

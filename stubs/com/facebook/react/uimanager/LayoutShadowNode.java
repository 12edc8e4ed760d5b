// Stand-in for React Native 0.32's LayoutShadowNode: no layout engine here; see README.
package com.facebook.react.uimanager;

public class LayoutShadowNode {
}

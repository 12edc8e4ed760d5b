/*
 * Exposes BerWheelView to JavaScript as the native component "BerWheelListView". Each React prop
 * maps to one setter on the view, and an "onSelected" bubbling event is declared for JavaScript
 * handlers. The context of the most recently created view is kept so the two image props can build
 * drawables from its resources. Those image props take a local file path and leave the view
 * unchanged when the file cannot be decoded.
 */
package com.calritro.react;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class WheelViewManager extends SimpleViewManager<BerWheelView> {
  /**
   * Set in createViewInstance; React creates a view before applying its props, so the image
   * setters below can rely on it being set.
   */
  private ThemedReactContext ctx;
  @Override
  public String getName() {
      return "BerWheelListView";
  }

  @Override
  protected BerWheelView createViewInstance(ThemedReactContext reactContext) {
      ctx = reactContext;
      return new BerWheelView(reactContext);
  }

  @ReactProp(customType = "Array", name = "data")
  public void setItems(final BerWheelView view, @NonNull ReadableArray data) {
      view.setItems(data);
  }

  @ReactProp(customType = "Number", name = "cellHeight")
  public void setCellHeight(final BerWheelView view, int cellHeight){
      view.setItemHeight(cellHeight);
  }

  @ReactProp(customType = "Color", name = "separatorColor")
  public void setSeparatorColor(final BerWheelView view, Integer separatorColor){
      view.setSplitLineColor(separatorColor);
  }

  @ReactProp(customType = "string", name = "bgImage")
  public void setBgImage(final BerWheelView view, String bgImage){
      // decodeFile reads a filesystem path, not a URL or asset name, and returns null for a
      // missing or undecodable file; in that case the previous background stays.
      Bitmap bmp = BitmapFactory.decodeFile(bgImage);
      if(bmp != null){
          view.setBackground(new BitmapDrawable(ctx.getResources(), bmp));
      }
  }

  @ReactProp(customType = "string", name = "selectedbgImage")
  public void setSelectedbgImage(final BerWheelView view, String selectedbgImage){
      // Same decoding as bgImage, but the bitmap goes to the foreground, so it is drawn over the
      // wheel's content rather than behind it.
      Bitmap bmp = BitmapFactory.decodeFile(selectedbgImage);
      if(bmp != null){
          view.setForeground(new BitmapDrawable(ctx.getResources(), bmp));
      }
  }

  @ReactProp(customType = "Color", name = "bgColor")
  public void setBgColor(final BerWheelView view, Integer bgColor){
      view.setBgColor(bgColor);
  }

  @ReactProp(customType = "Color", name = "selectedBgColor")
  public void setSelectedBgColor(final BerWheelView view, Integer selectedBgColor){
      view.setSelectedBgColor(selectedBgColor);
  }

  @ReactProp(customType = "Number", name = "defaultFocus")
  public void setDefaultFocus(final BerWheelView view, int defaultFocus){
      view.setDefaultFocus(defaultFocus);
  }

  @ReactProp(customType = "bool", name = "isCycle")
  public void setIsCycle(final BerWheelView view, boolean isCycle) { view.setIsCycle(isCycle); }

  @Override
  @Nullable
  public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
      // Maps the native event name "onSelected" to the JavaScript prop onSelected for the bubbling
      // phase, so a handler passed under that prop receives events dispatched with that name.
      return MapBuilder.<String,Object>builder()
              .put(
                      "onSelected",
                      MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onSelected"))
              )
              .build();
  }
}

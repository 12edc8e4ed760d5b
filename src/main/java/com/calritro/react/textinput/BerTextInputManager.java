package com.calritro.react.textinput;

import android.widget.EditText;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * View manager of the app's own text input (a variant of React Native's text input): an EditText.
 * Its JS name is not in this code; it is the class's name without "Manager".
 */
public class BerTextInputManager extends SimpleViewManager<EditText> {
    @Override
    public String getName() {
        return "BerTextInput";
    }

    @Override
    protected EditText createViewInstance(ThemedReactContext reactContext) {
        return new EditText(reactContext);
    }
}

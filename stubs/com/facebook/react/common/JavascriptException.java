// Stand-in for React Native 0.32's JavascriptException (a fatal JS error); see README.
package com.facebook.react.common;

public class JavascriptException extends RuntimeException {
    public JavascriptException(String jsStackTrace) {
        super(jsStackTrace);
    }
}

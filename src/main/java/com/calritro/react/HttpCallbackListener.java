package com.calritro.react;

/**
 * Result of an HttpUtil download.
 */
public interface HttpCallbackListener {
    void onFinish(String path);

    void onError(Exception e);
}

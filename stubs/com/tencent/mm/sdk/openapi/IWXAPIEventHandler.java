// Stand-in for the old WeChat SDK's IWXAPIEventHandler: hears WeChat's answers; see README.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}

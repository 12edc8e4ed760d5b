// Stand-in for the old WeChat SDK's OpenWebview: asks WeChat to open a web page; see README.
package com.tencent.mm.sdk.modelbiz;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class OpenWebview {
    public static class Req extends BaseReq {
        public String url;
    }
}

// Stand-in for the old WeChat SDK's BaseResp: WeChat's answer to a request; see README.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int type;
    public int errCode;
    public String errStr;
}

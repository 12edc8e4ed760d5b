// Stand-in for the old WeChat SDK's WXVideoObject: a video link to share; see README.
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
}

// Stand-in for the old WeChat SDK's WXMusicObject: a music link to share; see README.
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
    public String musicDataUrl;
}

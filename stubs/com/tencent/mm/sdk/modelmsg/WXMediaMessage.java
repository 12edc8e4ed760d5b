// Stand-in for the old WeChat SDK's WXMediaMessage: the message shared; see README.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    /** What a message carries: text, image, music, video or web page. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public String messageExt;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}

/*
 * Stand-in for Tencent's WeChat SDK: the message a share carries.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	/** What a message shows: a web page or a picture. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}

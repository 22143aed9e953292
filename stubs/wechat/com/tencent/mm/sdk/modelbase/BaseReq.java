/*
 * Stand-in for Tencent's WeChat SDK (com.tencent.mm.sdk), which no registry serves and whose
 * host program, WeChat, is not rebuilt here: only the members this app calls.
 */
package com.tencent.mm.sdk.modelbase;

/** A request handed to WeChat. */
public abstract class BaseReq {
	public String transaction;
}

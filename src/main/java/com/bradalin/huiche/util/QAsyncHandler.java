package com.bradalin.huiche.util;

/***
 * 异步处理回调函数
 */
public interface QAsyncHandler{  
	
	/**
	 * @param what 结果标示
	 * @param data 需要使用的对象参数
	 */
	public void onCompleted(int what, String msg, Object data);
	
	/**
	 * Failure counterpart of onCompleted; receives the Throwable plus a data object.
	 */
	public void onThrowable(Throwable t, Object data);  
}

package com.belnedor.sdk.listener;

public interface PayListener {
	/** @param code "1" 支付成功 */
	void paySuccessed(String code, String cporderid);

	/** 中途返回 */
	void payGoBack();
}

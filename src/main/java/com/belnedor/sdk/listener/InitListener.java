/*
 * GMcenter.onCreate calls onSuccess(0) when settings load, otherwise onFailure(1, message).
 */
package com.belnedor.sdk.listener;

public interface InitListener {
	void onSuccess(int code);

	void onFailure(int code, String errMsg);
}

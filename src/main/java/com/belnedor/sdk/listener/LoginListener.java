package com.belnedor.sdk.listener;

public interface LoginListener {
	/** @param code "1" 登录成功 */
	void loginSuccessed(String code);

	/** @param code "1" 注销成功 */
	void logoutSuccessed(String code);

	/** 取消登录 */
	void logcancelSuccessed(String code);
}

/*
 * Exit callbacks: GMcenter's exit dialog calls onSuccess on confirm and onCancel on cancel.
 */
package com.belnedor.sdk.listener;

public interface ExitGameListener {
	void onSuccess();

	void onFailure();

	void onCancel();
}

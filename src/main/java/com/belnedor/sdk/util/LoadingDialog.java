/*
 * Shows a single full-screen loading overlay with a spinning image and an optional message, kept
 * in static fields so any caller can show or hide it. showLoading and dismissLoading post messages
 * to a main-looper handler, so their changes are applied on the UI thread whatever thread calls
 * them. Message 0 replaces any current dialog with a new one, 1 updates or hides the message text,
 * and 2 dismisses and clears it. showLoading must store a context first, because building the
 * dialog needs it.
 */
package com.belnedor.sdk.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnedor.sdk.center.ResourceUtil;

/**
 * 加载框
 */
public class LoadingDialog {

	private static AlertDialog dialog = null;
	private static TextView titleView = null;
	private static Context context = null;

	@SuppressLint("HandlerLeak")
	private static Handler uiHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					String info = (String) msg.obj;
					// An empty message is replaced by the default loading string, so showDialog's
					// empty-text branch runs only if that resource is itself empty.
					if (StringUtils.isEmpty(info)) {
						info = ResourceUtil.getString(context, "game_sdk_data_loading");
					}
					if (dialog != null) {
						dialog.dismiss();
					}
					showDialog(info);
					// These override the setCanceledOnTouchOutside(false) set inside showDialog,
					// so the shown dialog closes on a back press or an outside tap.
					setDialogCanceledOnTouchOutside(true);
					setDialogCancelable(true);
					break;
				case 1:
					String info1 = (String) msg.obj;
					// Relies on a dialog having been shown: titleView is null before the first
					// show and again after message 2.
					if (titleView.getVisibility() == View.VISIBLE) {
						if (StringUtils.isEmpty(info1)) {
							titleView.setVisibility(View.GONE);
						} else {
							titleView.setText(info1);
						}
					} else {
						if (!StringUtils.isEmpty(info1)) {
							titleView.setText(info1);
							titleView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 2:
					if (dialog != null) {
						dialog.dismiss();
						dialog.cancel();
						dialog = null;
						titleView = null;
					}
					break;
				default:
					break;
			}
		}
	};

	@SuppressLint("InflateParams")
	private static void showDialog(String info) {
		// Does nothing when no context is stored, leaving dialog null.
		if (context != null) {
						View dialogView = LayoutInflater.from(context).inflate(
	                    ResourceUtil.getResId(context,"layout",  "game_sdk_progress_dialog"), null);

			dialog = new AlertDialog.Builder(context, ResourceUtil.getStyleId(context, "game_sdk_processDialog")).create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			try {
				// show() runs before the content is set because AlertDialog installs its own
				// layout when first shown, which would replace a view set earlier; a failure to
				// show is logged and setup continues.
				dialog.show();
			} catch (Exception e) {
				Utils.E("Loading Dialog Error = " + e.getMessage());
			}
			ImageView loadingImg = dialogView.findViewById(ResourceUtil.getResId(context,
                    "id", "game_sdk_loading_animato"));
			titleView = dialogView.findViewById(ResourceUtil.getResId(context, "id", "game_sdk_loading_title"));
			View loadingGroup = dialogView.findViewById(ResourceUtil.getResId(context, "id", "game_sdk_loading_group"));

			if (StringUtils.isEmpty(info)) {
				titleView.setVisibility(View.GONE);
				loadingGroup.setBackgroundColor(ResourceUtil.getResId(context, "", ""));
			} else {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(info);
			}
			Animation animation = AnimationUtils.loadAnimation(context, ResourceUtil.getResId(context, "anim",
                    "game_sdk_loading_rotate"));
			loadingImg.startAnimation(animation);

			final Window win = dialog.getWindow();
			WindowManager.LayoutParams winparams = win.getAttributes();
			// MATCH_PARENT in both directions makes the overlay cover the whole window.
			winparams.width = WindowManager.LayoutParams.MATCH_PARENT;
			winparams.height = WindowManager.LayoutParams.MATCH_PARENT;
			winparams.gravity = Gravity.CENTER;
			win.setAttributes(winparams);
			dialog.getWindow().setContentView(dialogView);
		}
	}

	/**
	 * @param c
	 * @param info
	 */
	public static void showLoading(Context c, String info) {
		// Stored synchronously so it is in place before the handler builds the dialog.
		context = c;

		Message msg = new Message();
		msg.what = 0;
		msg.obj = info;
		uiHandler.sendMessage(msg);
	}

	/**
	 * @param cancelable
	 */
	public static void setDialogCancelable(boolean cancelable) {
		// Runs at once on the calling thread and does nothing if the posted show has not yet built
		// the dialog.
		if (dialog != null) {
			dialog.setCancelable(cancelable);
		}
	}

	/**
	 * @param canceledOnTouchOutside
	 */
	public static void setDialogCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		}
	}

	public static void dismissLoading() {
		// Message 2 does nothing when no dialog exists, so repeated calls have no effect.
		uiHandler.sendEmptyMessage(2);
	}
}

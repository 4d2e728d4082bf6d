/*
 * Draggable floating icon attached to an activity's decor view, with one cached instance per
 * activity. The icon sits at LEFT|BOTTOM with margins restored from and saved to AppPrefs. A touch
 * sequence without real movement becomes a click, and the click opens a list whose rows open
 * WebDialogFragment pages. PAGES and TITLES are parallel arrays: menu row i opens PAGES[i].
 */
package com.belnedor.sdk.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnedor.sdk.center.ResourceUtil;
import com.belnedor.sdk.data.AppPrefs;

/**
 * 悬浮图标：可拖动，点击打开菜单（更多游戏、充值记录、礼包、账号管理、社区）
 */
public class FloatView {
	private static final String[] PAGES = { "moreapp", "payorder", "pack", "manage", "bbs" };
	private static final String[] TITLES = { "game_sdk_win_tool_moreapp", "game_sdk_win_tool_paylog",
			"game_sdk_win_tool_pack", "game_sdk_win_tool_manage", "game_sdk_win_tool_shequ" };
	private static FloatView instance;

	private final Activity activity;
	private final ImageView icon;
	private final FrameLayout.LayoutParams params;

	private FloatView(Activity activity) {
		this.activity = activity;
		icon = new ImageView(activity);
		icon.setImageResource(ResourceUtil.getResId(activity, "drawable", "game_sdk_float_icon"));
		int[] position = AppPrefs.getFloatViewPosition(activity);
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
		// With no saved position the margins stay 0, placing the icon in the bottom-left corner.
		if (position != null) {
			params.leftMargin = position[0];
			params.bottomMargin = position[1];
		}
		icon.setOnTouchListener(new View.OnTouchListener() {
			private float lastX;
			private float lastY;
			private boolean moved;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					moved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// Distance is measured from the last recorded point; while under the slop that
					// point is not updated, so small moves add up from the down position.
					float dx = event.getRawX() - lastX;
					float dy = event.getRawY() - lastY;
					// Example: with a 16 px slop, a finger 6 px from the down point is ignored; at
					// 18 px the icon jumps the full 18 px and dragging starts.
					if (!moved && Math.abs(dx) + Math.abs(dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
						return true;
					}
					moved = true;
					params.leftMargin += (int) dx;
					// Raw Y grows downward while the margin counts up from the bottom, so a finger
					// moving down 20 px lowers bottomMargin by 20.
					params.bottomMargin -= (int) dy;
					icon.setLayoutParams(params);
					break;
				case MotionEvent.ACTION_UP:
					if (moved) {
						AppPrefs.setFloatViewPosition(FloatView.this.activity, params.leftMargin, params.bottomMargin);
					} else {
						// A touch that never passed the slop is treated as a tap and fires the
						// click listener.
						v.performClick();
					}
					break;
				}
				lastX = event.getRawX();
				lastY = event.getRawY();
				return true;
			}
		});
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
	}

	public static FloatView getInstance(Activity activity) {
		// A different activity gets a fresh view, since the icon is built with and tied to one
		// activity.
		if (instance == null || instance.activity != activity) {
			instance = new FloatView(activity);
		}
		return instance;
	}

	/**
	 * 把图标放到该 activity 的窗口上
	 */
	public FloatView attach(Activity activity) {
		// Adding only when there is no parent keeps repeated show calls from adding the icon
		// twice.
		if (icon.getParent() == null) {
			((ViewGroup) activity.getWindow().getDecorView()).addView(icon, params);
		}
		return this;
	}

	public void show() {
		attach(activity);
		icon.setVisibility(View.VISIBLE);
	}

	public void hide() {
		icon.setVisibility(View.GONE);
	}

	public void destroy() {
		if (icon.getParent() != null) {
			((ViewGroup) icon.getParent()).removeView(icon);
		}
	}

	private void showMenu() {
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ResourceUtil.getString(activity, TITLES[i]);
		}
		new AlertDialog.Builder(activity).setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WebDialogFragment page = new WebDialogFragment();
				page.setPageType(PAGES[which], null);
				page.showIn(activity.getFragmentManager());
			}
		}).show();
	}
}

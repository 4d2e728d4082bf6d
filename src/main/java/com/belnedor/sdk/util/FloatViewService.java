/*
 * Bound service that keeps one FloatView per Activity and shows, hides or destroys it on request,
 * with clients reaching the instance through LocalBinder. init must run first, since it creates
 * the map that showFloat, hideFloat and destroyFloat read, and registers the first activity's view
 * hidden.
 */
package com.belnedor.sdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.belnedor.sdk.web.FloatView;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("Registered") public class FloatViewService extends Service {
	private Map<Activity,FloatView> floatMap;
	private FloatView mFloatView;
	private Activity mActivity;
	
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}
	
	public class LocalBinder extends Binder {
		/**
		 * @Title: getService
		 * @Description: 用于返回当前service的实例
		 */
		public FloatViewService getService() {
			return FloatViewService.this;
		}
	}

	public void showFloat(final Activity activity) {
		if(floatMap.containsKey(activity)){
			floatMap.get(activity).show();
		}else{
			// An activity not yet in the map gets its view only after a 400 ms delay on the
			// calling thread's looper, so a second call within that delay schedules another
			// attach.
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					FloatView floatView = FloatView.getInstance(activity).attach(activity);
					floatView.show();
					floatMap.put(activity,floatView);
				}
			},400);
		}
	}
	
	public void init(Activity activity){
		mActivity = activity;
		floatMap = new LinkedHashMap<Activity,FloatView>();
		mFloatView = FloatView.getInstance(activity);
		floatMap.put(activity,mFloatView);
		mFloatView.hide();
	}
	
	public void hideFloat(Activity activity) {
		if(floatMap.containsKey(activity)){
			floatMap.get(activity).hide();
		}
	}
	
	public void destroyFloat(Activity activity) {
		if(floatMap.containsKey(activity)){
			floatMap.get(activity).destroy();
			floatMap.remove(activity);
		}
	}

	@Override
	public void onDestroy() {
		// Only the view created in init is destroyed here; views added by showFloat are released
		// only through destroyFloat.
		if(mFloatView != null){
			mFloatView.destroy();
		} 
		super.onDestroy();
	}
	
}

/*
 * Shows a low-battery alert dialog when a battery broadcast reports exactly 30, 15, 10 or 5
 * percent and the device is not charging. onReceive stores the context and the level in fields
 * that showLowBatteryAlert then reads. lastAlertMinute is stamped whenever an alert is posted and
 * blocks a repeat within three minutes. isPluggedIn reads the charging state without registering a
 * receiver.
 */
package com.dalrolor.miscellaneous;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

public class BatteryLevelReceiver extends BroadcastReceiver {

	private int batteryLevel;
	private Context context;
	private int lastAlertMinute=0;
	private Handler handler;

	public static boolean isPluggedIn(Context context) {

		// With a null receiver, registerReceiver only returns the current sticky
		// ACTION_BATTERY_CHANGED intent. A missing plug extra reads as -1, which matches no plug
		// type. The wireless type exists only from API 17.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC
				|| plugged == BatteryManager.BATTERY_PLUGGED_USB;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isPlugged = isPlugged
					|| plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
		}
		return isPlugged;
	}

	public void showLowBatteryAlert(){
		if(!BatteryLevelReceiver.isPluggedIn(context)){
			// Minutes since the epoch, so the three-minute gap holds across the hour. A value of 0
			// stands for "no alert shown yet".
			lastAlertMinute=(int)((System.currentTimeMillis()/60000));
			// The Handler binds to the calling thread's looper, which is the main thread when this
			// is called from onReceive, so the dialog is built on that thread.
			handler=new Handler();
			handler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setTitle("Battery Level " + batteryLevel);
					dialogBuilder.setMessage("Battery level is considerably low, it is recommended to connect to the nearest charging port.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = dialogBuilder.create();
					alert.show();
					alert.setCancelable(true);
				}
			});
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context=context;
		batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		// skip the alert if one was shown less than 3 minutes ago
		switch(batteryLevel){
		// Only these exact values trigger, so a level that jumps past one of them raises no alert.
		// Example: an alert at minute 1000 and level 15 at minute 1002 gives a gap of 2, which is
		// under 3, so nothing shows; at minute 1003 it would show. The stamp lives in this
		// receiver object only.
		case 30:
			if(lastAlertMinute!=0){
				int currentMinutes=(int)((System.currentTimeMillis()/60000));
				if((currentMinutes-lastAlertMinute)<3)
					break;
			}
			showLowBatteryAlert();
			break;
		case 15:
			if(lastAlertMinute!=0){
				int currentMinutes=(int)((System.currentTimeMillis()/60000));
				if((currentMinutes-lastAlertMinute)<3)
					break;
			}
			showLowBatteryAlert();
			break;
		case 10:
			if(lastAlertMinute!=0){
				int currentMinutes=(int)((System.currentTimeMillis()/60000));
				if((currentMinutes-lastAlertMinute)<3)
					break;
			}
			showLowBatteryAlert();
			break;
		case 5:
			if(lastAlertMinute!=0){
				int currentMinutes=(int)((System.currentTimeMillis()/60000));
				if((currentMinutes-lastAlertMinute)<3)
					break;
			}
			showLowBatteryAlert();
			break;
		}
	}

}

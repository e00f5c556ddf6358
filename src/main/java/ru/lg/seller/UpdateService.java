/*
 * Service whose start schedules the update check. It sets a repeating RTC_WAKEUP alarm that
 * broadcasts to UpdateController, firing first at once and then every 21600000 ms (6 hours).
 * CancelAlarm rebuilds the same PendingIntent (same receiver, request code 0), so cancel matches
 * the scheduled alarm.
 */
package ru.lg.seller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class UpdateService extends Service{
	@Override
	public void onCreate() {
		
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	public void SetAlarm(Context context)
	 {
	     AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	     Intent i = new Intent(context, UpdateController.class);
	     PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	     am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 21600000, pi);
	 }
	public void CancelAlarm(Context context)
	{
	    Intent intent = new Intent(context, UpdateController.class);
	    PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Each start calls SetAlarm again; an equal PendingIntent replaces the earlier alarm
        // instead of adding a second one.
        SetAlarm(this);
    }
}

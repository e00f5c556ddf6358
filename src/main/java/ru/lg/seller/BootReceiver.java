/*
 * Starts UpdateService whenever any broadcast reaches this receiver; the incoming intent's action
 * and extras are never checked, so every broadcast triggers it.
 */
package ru.lg.seller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, UpdateService.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(myIntent);
	}

}

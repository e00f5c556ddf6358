/*
 * Broadcast receiver fired by the repeating alarm that UpdateService sets. onReceive takes a full
 * wake lock and starts CheckTask. CheckTask reads the context, the update flag and the lock
 * through fields of the outer instance. In the background it fetches the contacts and news
 * descriptors and the export data, and compares them with cached values in the "lg" preferences.
 * It then stores an "update" flag and the latest archive names. onPostExecute releases the lock.
 */
package ru.lg.seller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateController extends BroadcastReceiver {
	Context ctx;
	/**
	 * Any of the three checks can set this to true; nothing in the task sets it back to false.
	 */
	boolean update=false;
	PowerManager.WakeLock wl;

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "ALARMSERVICE");
		wl.acquire();
		// The network work runs in CheckTask off the main thread, and wl stays held until its
		// onPostExecute.
		new CheckTask().execute();
		Log.d("Test", "check");

	}

	public class CheckTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {

			String news="";
			String contact="";
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet("http://updates.example/phones/contact.js");

				String res = httpClient.execute(request,
						new BasicResponseHandler());
				res.trim();

				SharedPreferences preferences = ctx.getSharedPreferences("lg",
						Context.MODE_PRIVATE);
				String contfile = preferences.getString("contactscache", "null");

				JSONArray json;
				try {
					// Wrapping the body in brackets lets a single JSON object be read as element
					// 0. For example, {"archive":"c2.zip"} gives contact "c2.zip", which counts as
					// new when it differs from "contactscache" (default "null").
					json = new JSONArray("[" + res + "]");
					JSONObject json2 = json.getJSONObject(0);
					contact = json2.getString("archive");
					// новая версия архива на сервере
					if(!contact.equals(contfile))
						update=true;
				} catch (Exception e) {
					e.printStackTrace();
					// A body that does not parse ends the task here with "1": the news and export
					// checks and the preference write below are skipped. A failed request is
					// caught by the outer catch instead, and the task goes on.
					return "1";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet("http://updates.example/phones/news.js");

				String res = httpClient.execute(request,
						new BasicResponseHandler());
				res.trim();

				SharedPreferences preferences = ctx.getSharedPreferences("lg",
						Context.MODE_PRIVATE);
				String newsfile = preferences.getString("newscache", "null");

				JSONArray json;
				try {
					json = new JSONArray("[" + res + "]");
					JSONObject json2 = json.getJSONObject(0);
					news = json2.getString("archive");
					if(!news.equals(newsfile))
						update=true;
				} catch (Exception e) {
					e.printStackTrace();
					return "1";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(
						"http://updates.example/phones/export.js");

				String data = client.execute(request, new BasicResponseHandler());
				SharedPreferences preferences = ctx.getSharedPreferences("lg", Context.MODE_PRIVATE);
				String testdata = preferences.getString("testcachedata", "null");
				String devicedata = preferences.getString("devicecachedata", "null");

				// Update is flagged when the export text differs from either the cached test data
				// or the cached device data; a missing cache entry reads as "null".
				if (!data.equals(testdata) || !data.equals(devicedata))
					update = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Reached only when neither archive descriptor failed to parse, so the flag and names
			// are written together in one commit.
			SharedPreferences.Editor editor = ctx.getSharedPreferences("lg", Context.MODE_PRIVATE).edit();
			editor.putBoolean("update", update);
			// an archive that could not be fetched keeps the name found before
			if (!news.equals(""))
				editor.putString("newsar", news);
			if (!contact.equals(""))
				editor.putString("contsar", contact);
			editor.commit();
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// the check ran under the wake lock taken when the alarm fired
			wl.release();
		}

	}

}

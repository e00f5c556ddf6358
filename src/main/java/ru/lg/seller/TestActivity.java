/*
 * Shows a grid of device pictures built from a JSON catalogue, and lets an authorised user
 * download and unpack each device's zip archive to external storage. The catalogue comes from the
 * "lg" shared preferences when it is cached; otherwise categoryTask fetches it. On success,
 * categoryTask replaces the shared list dm, rebuilds the adapter and caches the body. The refresh
 * button runs updateTask, then downloadNews, then downloadCont, each started from the previous
 * one's onPostExecute. A grid tap sets url, name and load; the confirmation dialog then starts
 * downloadData, which marks the archive URL as downloaded so that getView picks the colour
 * picture.
 */
package ru.lg.seller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.caching.loader.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.lg.seller.base.UserPreference;
import ru.lg.seller.features.news.NewsListActivity;
import ru.lg.seller.helpers.UrlManager;
import ru.lg.seller.models.DeviceModel;

public class TestActivity extends BaseActivity {

	GridView grid;
	/**
	 * Catalogue entries backing the grid; adapter positions and click positions index straight
	 * into it. It is changed only in onCreate and in onPostExecute methods, so always on the main
	 * thread, while the background tasks fill their own lists.
	 */
	ArrayList<DeviceModel> dm = new ArrayList<DeviceModel>();
	BaseAdapter ba;
	ProgressDialog LoadProgress;
	ProgressDialog DownProgress;
	ProgressDialog UpdateProgress;
	Button upd;
	Button seller;
	Button user;
	SharedPreferences customSharedPreference;
	/**
	 * load, url and name are set together by a grid tap or by the Wi-Fi dialog before IDD_ACTIVE
	 * is shown. The dialog reads load, downloadData reads name, and downloadData's onPostExecute
	 * uses url as the preference key.
	 */
	String load;
	String url;
	String name;
	/**
	 * Read from preferences in onCreate; when true, the refresh button is enabled and wired to
	 * updateTask.
	 */
	boolean update = false;
	/**
	 * When true, categoryTask neither shows nor dismisses LoadProgress; set when a cached
	 * catalogue is already on screen.
	 */
	boolean hideIDD = false;
	ImageLoader mLoader;
	/**
	 * Stays -1 until the first tap; the Wi-Fi dialog's positive button uses it to find the tapped
	 * entry again.
	 */
	int lastPos = -1;

	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	private static final int IDD_DOWN_PROGRESS = 2;
	private static final int IDD_LOAD_PROGRESS = 1;
	private static final int IDD_UPDATE_PROGRESS = 5;
	private static final int IDD_ACTIVE = 3;
	private static final int IDD_ERROR = 4;
	private static final int IDD_EXIT = 6;
	private static final int IDD_WIFI = 7;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phones);
		mLoader = new ImageLoader(this);
		// Users whose access rules are not 1 are sent to PersonalAcceptActivity; finish() only
		// marks the activity to close, so the rest of onCreate still runs.
		if (UserPreference.isAuth() && UserPreference.getAccessRules() != 1) {
			startActivity(new Intent(getApplicationContext(), PersonalAcceptActivity.class));
			finish();
		}
		grid = (GridView) findViewById(R.id.setka);
		upd = (Button) findViewById(R.id.button_login);
		customSharedPreference = getSharedPreferences("lg",
				Context.MODE_PRIVATE);
		// downloadCont clears this flag after a full refresh and disables the button, so it stays
		// wired only until then.
		update = customSharedPreference.getBoolean("update", false);
		if (update) {
			upd.setEnabled(true);
			upd.setBackgroundResource(R.drawable.refresh_p);
			upd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new updateTask().execute();
				}
			});
		}
		Button bar =(Button)findViewById(R.id.button1);
		Button bar2 =(Button)findViewById(R.id.button2);
		// The second tab gets the pressed background, marking this screen; the other three tabs
		// open their screen with no transition and finish this one.
		bar2.setBackgroundResource(R.drawable.bar2p);
		bar.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(  TestActivity.this, DeviceActivity.class);
			    startActivity(intent);
				TestActivity.this.overridePendingTransition(0, 0);
				finish();			
			}
		});
		
		Button bar3 =(Button)findViewById(R.id.button3);
		bar3.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(  TestActivity.this, NewsListActivity.class);
			    startActivity(intent);
				TestActivity.this.overridePendingTransition(0, 0);
				finish();			
			}
		});
		
		Button bar4 =(Button)findViewById(R.id.button4);
		bar4.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(  TestActivity.this, SettingsActivity.class);
			    startActivity(intent);
				TestActivity.this.overridePendingTransition(0, 0);
				finish();			
			}
		});
		
		ImageView top =(ImageView)findViewById(R.id.imageView1);
		top.setBackgroundResource(R.drawable.top2);
		
		grid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Stored so that IDD_WIFI's positive button can rebuild the same state for this
				// entry.
				lastPos = position;
				DeviceModel s = dm.get(position);
				// The key is the archive URL; downloadData writes it true once that archive was
				// fetched and unpacked, and getView reads the same key.
				boolean downloaded = customSharedPreference.getBoolean(s.getArchive(),
						false);
				if (UserPreference.isAuth()) {
					s.getTp();
					if (downloaded) {
						Intent intent = new Intent(TestActivity.this,
								PortHtmlInfoActivity.class);
						TestActivity.this.getSharedPreferences("lg",
								Context.MODE_PRIVATE);
						// The viewer gets the test URL built from the device's unpacked folder
						// under external storage.
						intent.putExtra("name", UrlManager.getTestUrl(
								Environment.getExternalStorageDirectory()
										+ "/LG/" + s.getName())
								);
						startActivity(intent);
					} else {
						ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = connManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

						// On Wi-Fi the size prompt is shown at once; on any other connection
						// IDD_WIFI asks first, and its positive button repeats these steps.
						if (info.isConnected()) {
							// Integer division truncates at each step: an archive_size of 8192000
							// gives 8192000/8 = 1024000, /100 = 10240, /1024 = 10 in the prompt.
							int mb = (Integer.parseInt(s.getArchiveSize())
									/ 8 / 100 / 1024);
							load = "Вы действительно хотите загрузить "
									+ Integer.toString(mb) + " мб?";
							// showDialog runs before url and name are set, but onCreateDialog
							// reads only load, and downloadData starts on the button press, so by
							// then both fields hold this entry.
							showDialog(IDD_ACTIVE);
							pos = position;
							url = s.getArchive();
							name = s.getName();
						} else {
							showDialog(IDD_WIFI);
						}
					}
				} else {
					errorText = "Введите логин и пароль для доступа к сайту dealer-portal.example в разделе Настройки";
					showDialog(IDD_ERROR);
				}
			}
		});
		// Without a cached catalogue, the list is fetched behind the progress dialog. With one,
		// the cache is shown at once, and an authorised user also gets a silent refresh.
		if (!customSharedPreference.getBoolean("testcache", false)) {
			new categoryTask().execute();
		} else {

			try {

				// The stored body is one JSON object; wrapping it in brackets makes an array of
				// one, so getJSONObject(0) yields that object.
				JSONArray jA1 = new JSONArray("[" + customSharedPreference.getString("testcachedata", "") + "]");
				JSONObject jOb = jA1.getJSONObject(0);
				// The "mobiles" text is cut two characters in from each end and rewrapped: for
				// "[{a},{b}]" the cut gives "a},{b", and wrapping gives the array [{a},{b}] of
				// device objects.
				JSONArray jA = new JSONArray("[{"
						+ jOb.getString("mobiles").substring(
								2,
								jOb.getString("mobiles").length() - 2)
						+ "}]");
				for (int i = 0; i < jA.length(); i++) {
					JSONObject jOb2 = jA.getJSONObject(i);
					DeviceModel dms = new DeviceModel();
                    dms.setName(jOb2.getString("name"));
                    dms.setPicture(jOb2.getString("picture"));
                    dms.setPictureBw(jOb2.getString("picture_bw"));
                    dms.setArchive(jOb2.getString("archive"));
                    dms.setArchiveSize(jOb2.getString("archive_size"));
					// test_id is optional; a missing key only skips setId.
					try {
						dms.setId(jOb2.getString("test_id"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// picture_tp and test_pass are read only for an authorised user; if test_pass
					// is missing, the picture_tp already set stays.
					if (UserPreference.isAuth()) {
						try {
							dms.setPictureTp(jOb2.getString("picture_tp"));
							dms.setTp(jOb2.getInt("test_pass"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					dm.add(dms);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// hideIDD keeps the refresh from showing LoadProgress over the cached grid, and also
			// from dismissing it.
			if (UserPreference.isAuth()) {
				hideIDD = true;
				new categoryTask().execute();
			}

			// The adapter is set now, so the cached grid appears before any refresh finishes.
			ba = new customAdapter();
			grid.setAdapter(ba);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and replaced by the exit confirmation; the activity closes only through
		// that dialog's positive button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(IDD_EXIT);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Draws each entry as a new square ImageView; convertView is not reused, so each call builds
	 * and sizes a fresh view.
	 */
	public class customAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return dm.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public final long getItemId(int position) {
			// The position doubles as the id, matching the index into dm.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageView imageView = new ImageView(TestActivity.this);
			final DeviceModel s = dm.get(position);
			SharedPreferences customSharedPreference = getSharedPreferences("lg",
					Context.MODE_PRIVATE);
			boolean downloaded = customSharedPreference.getBoolean(s.getArchive(), false);
			// A passed test for an authorised user takes precedence over download state. Otherwise
			// a downloaded archive gets the colour picture, and everything else gets the
			// black-and-white one.
			if (UserPreference.isAuth()&&s.getTp()==1){
				Runnable r1 = new Runnable() {
					public void run() {
						
							mLoader.DisplayImage(s.getPictureTp(), imageView);
						
					}
				};
				// run() is called directly, so DisplayImage runs on the calling UI thread; the
				// Runnable adds no thread.
				r1.run();
			}
			
			else if (downloaded) {
				// Group 2 is the file name between the last slash and ".png", since the greedy
				// first group takes everything up to the last slash: "a/b/phone1.png" gives
				// "phone1". A picture URL not ending in .png matches nothing, and no image is set.
				Pattern p = Pattern.compile("^(.*)\\/(.*)\\.png$");
				Matcher m = p.matcher(s.getPicture());
				if (m.find()) {
					// A copy already in the device folder is decoded directly; only a missing file
					// goes through the loader.
					File file = new File(
							Environment.getExternalStorageDirectory()
									+ "/LG/device/" + m.group(2) + ".png");
					if (file.exists()) {
						imageView.setImageBitmap(BitmapFactory.decodeFile(file
								.getAbsolutePath()));
					} else {
						Runnable r1 = new Runnable() {
							public void run() {
								mLoader.DisplayImage(s.getPicture(), imageView);
							}
						};
						r1.run();
					}
				}
			} else {

				// For an entry not marked downloaded, the device's path is deleted; File.delete
				// removes only a file or an empty directory.
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/LG/" + s.getName());
				file.delete();
				Pattern p = Pattern.compile("^(.*)\\/(.*)\\.png$");
				Matcher m = p.matcher(s.getPictureBw());
				if (m.find()) {
					file = new File(Environment.getExternalStorageDirectory()
							+ "/LG/device/" + m.group(2) + ".png");
					if (file.exists()) {
						imageView.setImageBitmap(BitmapFactory.decodeFile(file
								.getAbsolutePath()));
					} else {
						Runnable r1 = new Runnable() {
							public void run() {
								mLoader.DisplayImage(s.getPictureBw(),
										imageView);
							}
						};
						r1.run();
					}
				}

			}
			// 50 dp is converted with rounding: at density 1.5, 50*1.5+0.5 = 75.5 truncates to 75
			// px, so each cell is 150 by 150 px.
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			int dimensionInDp = 50;
			float d = getResources().getDisplayMetrics().density;
			int dimensionInPx = (int) (dimensionInDp * d + 0.5f);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					dimensionInPx * 2, dimensionInPx * 2));
			return imageView;
		}
	}

	/**
	 * Fetches the catalogue on a worker thread into its own list; only onPostExecute touches dm
	 * and the grid.
	 */
	public class categoryTask extends AsyncTask<String, String, String> {
		String responseBody;
		ArrayList<DeviceModel> list = new ArrayList<DeviceModel>();

		@Override
		protected void onPreExecute() {
			// showDialog makes onCreateDialog create LoadProgress, which the dismiss in
			// onPostExecute relies on, under the same hideIDD check.
			if (!hideIDD)
				showDialog(IDD_LOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String url ="";
				// A stored login selects the per-user export, with login and password URL-encoded;
				// without one, the public export is fetched.
				if (customSharedPreference.getString("login", "").length() >0)
				{url = "http://www.dealer-portal.example/phones/export_info.php?login="
						+ URLEncoder.encode(customSharedPreference.getString("login", ""), "UTF-8")
						+"&password="+URLEncoder.encode(customSharedPreference.getString("pass", ""), "UTF-8");
				}
				else
				{url = "http://dealer-portal.example/phones/export.js";	
				}
				
				HttpGet httpget = new HttpGet(url);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws on a status of 300 or above, which lands in the
				// outer catch and returns "1".
				responseBody = httpclient.execute(httpget, responseHandler);
				// Parse errors are caught here, so the body is still returned, and onPostExecute
				// treats it as a success with whatever entries were parsed.
				try {
					JSONArray jA1 = new JSONArray("[" + responseBody + "]");
					JSONObject jOb = jA1.getJSONObject(0);
					JSONArray jA = new JSONArray("[{"
							+ jOb.getString("mobiles").substring(
									2,
									jOb.getString("mobiles").length() - 2)
							+ "}]");
					for (int i = 0; i < jA.length(); i++) {
						JSONObject jOb2 = jA.getJSONObject(i);
						DeviceModel dms = new DeviceModel();
	                    dms.setName(jOb2.getString("name"));
	                    dms.setPicture(jOb2.getString("picture"));
	                    dms.setPictureBw(jOb2.getString("picture_bw"));
	                    dms.setArchive(jOb2.getString("archive"));
	                    dms.setArchiveSize(jOb2.getString("archive_size"));
						try {
							dms.setId(jOb2.getString("test_id"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (UserPreference.isAuth()) {
							try {
								dms.setPictureTp(jOb2.getString("picture_tp"));
								dms.setTp(jOb2.getInt("test_pass"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						list.add(dms);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// "1" is the failure marker that onPostExecute checks.
				return "1";
			}
			return responseBody;
		}

		@Override
		protected void onPostExecute(String result) {
			SharedPreferences appSharedPrefs = getSharedPreferences("lg",
					Context.MODE_PRIVATE);
			// on a failure the cached list stays, or else the last catalog fetched is shown
			if (result.equals("1") && dm.isEmpty()) {
				// appcache holds the last successful body; it is parsed only when dm is empty, so
				// a failed silent refresh over cached data changes nothing.
				String cache = appSharedPrefs.getString("appcache", "");
				try {
					JSONArray jA1 = new JSONArray("[" + cache + "]");
					JSONObject jOb = jA1.getJSONObject(0);
					JSONArray jA = new JSONArray("[{"
							+ jOb.getString("mobiles").substring(
									2,
									jOb.getString("mobiles").length() - 2)
							+ "}]");
					for (int i = 0; i < jA.length(); i++) {
						JSONObject jOb2 = jA.getJSONObject(i);
						DeviceModel dms = new DeviceModel();
                        dms.setName(jOb2.getString("name"));
                        dms.setPicture(jOb2.getString("picture"));
                        dms.setPictureBw(jOb2.getString("picture_bw"));
                        dms.setArchive(jOb2.getString("archive"));
                        dms.setArchiveSize(jOb2.getString("archive_size"));
						try {
							dms.setId(jOb2.getString("test_id"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (UserPreference.isAuth()) {
							try {
								dms.setPictureTp(jOb2.getString("picture_tp"));
								dms.setTp(jOb2.getInt("test_pass"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						dm.add(dms);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (!result.equals("1")) {
				// the grid's list is changed here, on the main thread
				dm.clear();
				dm.addAll(list);
				// Setting testcache lets the next onCreate show testcachedata without waiting for
				// the network.
				SharedPreferences.Editor e = appSharedPrefs.edit();
				e.putString("appcache", result);
				e.putString("testcachedata", responseBody);
				e.putBoolean("testcache", true);
				e.commit();
			}
			
			// A new adapter is set in every branch, so the grid always reflects dm after this
			// task.
			ba = new customAdapter();
			grid.setAdapter(ba);
			if (!hideIDD)
				LoadProgress.dismiss();
		}
	}
	/**
	 * Refetches the catalogue for the refresh button, then chains the news and contacts downloads;
	 * UpdateProgress stays up through the whole chain and is dismissed only by those tasks.
	 */
	public class updateTask extends AsyncTask<String, String, String> {
		String responseBody;
		ArrayList<DeviceModel> list = new ArrayList<DeviceModel>();

		@Override
		protected void onPreExecute() {
			showDialog(IDD_UPDATE_PROGRESS);
		}

		@Override
		protected String doInBackground(String... arg0) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String url = "";
				if (customSharedPreference.getString("login", "").length() >0)
				{url = "http://www.dealer-portal.example/phones/export_info.php?login="
						+ URLEncoder.encode(customSharedPreference.getString("login", ""), "UTF-8")
						+ "&password="+URLEncoder.encode(customSharedPreference.getString("pass", ""), "UTF-8");
				}
				
				else
				{url = "http://dealer-portal.example/phones/export.js";	}
				
				HttpGet httpget = new HttpGet(url);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				responseBody = httpclient.execute(httpget, responseHandler);
				
				try {
					JSONArray jA1 = new JSONArray("[" + responseBody + "]");
					JSONObject jOb = jA1.getJSONObject(0);
					JSONArray jA = new JSONArray("[{"
							+ jOb.getString("mobiles").substring(
									2,
									jOb.getString("mobiles").length() - 2)
							+ "}]");
					for (int i = 0; i < jA.length(); i++) {
						JSONObject jOb2 = jA.getJSONObject(i);
						DeviceModel dms = new DeviceModel();
                        dms.setName(jOb2.getString("name"));
                        dms.setPicture(jOb2.getString("picture"));
                        dms.setPictureBw(jOb2.getString("picture_bw"));
                        dms.setArchive(jOb2.getString("archive"));
                        dms.setArchiveSize(jOb2.getString("archive_size"));
						try {
							dms.setId(jOb2.getString("test_id"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (UserPreference.isAuth()) {
							try {
								dms.setPictureTp(jOb2.getString("picture_tp"));
								dms.setTp(jOb2.getInt("test_pass"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						list.add(dms);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
				return "1";
			}
			return responseBody;
		}

		@Override
		protected void onPostExecute(String result) {
			SharedPreferences appSharedPrefs = getSharedPreferences("lg",
					Context.MODE_PRIVATE);
			// On success, both cache keys get the new body, so a later onCreate shows this
			// catalogue.
			if (!result.equals("1")) {
				SharedPreferences.Editor e = appSharedPrefs.edit();
				e.putString("devicecachedata", responseBody);
				e.putString("testcachedata", responseBody);
				e.commit();
			}
			
			// the grid's list is changed here, on the main thread
			dm.clear();
			dm.addAll(list);
			ba = new customAdapter();
			grid.setAdapter(ba);
			// The news step always follows, taking its archive URL from the "newsar" preference.
			new downloadNews().execute(appSharedPrefs.getString("newsar", ""));
			
		}
	}
	/**
	 * Refreshes the news folder from a zip: download to arc.zip, unpack it in place, then delete
	 * the zip.
	 */
	public class downloadNews extends AsyncTask<String, String, String> {
		String surl;

		@Override
		protected String doInBackground(String... aurl) {
			try {
				surl = aurl[0];
				File lgD = new File(Environment.getExternalStorageDirectory()
						+ "/LG/news/");
				if (!lgD.exists()) {
					lgD.mkdir();
				} else {
					// File.delete removes the folder only when it is empty; mkdir then recreates
					// it if it was removed.
					lgD.delete();		
					lgD.mkdir();
				}

				URL url = new URL(aurl[0]);
				File file = new File(
						Environment.getExternalStorageDirectory()
								+ "/LG/news/" + "arc.zip");
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}

				URLConnection conection = url.openConnection();
				int lenghtOfFile = conection.getContentLength();
				FileOutputStream fos = new FileOutputStream(file);
				InputStream is = conection.getInputStream();
				byte data[] = new byte[1024];
				long total = 0;
				int count = 0;
				// Progress is the percentage of the reported content length: 524288 bytes of
				// 2097152 gives 25. This task does not override onProgressUpdate, so nothing
				// displays it.
				while ((count = is.read(data)) > 0) {
					total += count;
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					fos.write(data, 0, count);
				}
				fos.close();
				is.close();
				String pth = Environment.getExternalStorageDirectory() + "/LG/news/";
				// UnZip rethrows any extraction error, including a rejected entry, as a
				// RuntimeException, which the catch below turns into no_connection.
				UnZip(file, pth);
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
				return "no_connection";
			}
			return "suc";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("no_connection")) {
				// nothing was refreshed: the update stays offered
				UpdateProgress.dismiss();
				return;
			}
			SharedPreferences appSharedPrefs = getSharedPreferences("lg",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor e = appSharedPrefs.edit();
			// newscache records the archive URL last unpacked successfully.
			e.putString("newscache", surl);
			e.commit();
			// The contacts step starts only after the news step succeeded, taking its URL from
			// "contsar".
			new downloadCont().execute(appSharedPrefs.getString("contsar", ""));
			
		}
	}
	/**
	 * The last step of the refresh chain: it replaces the contacts folder from a zip in the same
	 * way as downloadNews, then ends the refresh.
	 */
	public class downloadCont extends AsyncTask<String, String, String> {
		String surl;

		@Override
		protected String doInBackground(String... aurl) {
			try {
				surl = aurl[0];
				File lgD = new File(Environment.getExternalStorageDirectory()
						+ "/LG/contacts/");
				if (!lgD.exists()) {
					lgD.mkdir();
				} else {
					lgD.delete();		
					lgD.mkdir();
				}

				URL url = new URL(aurl[0]);
				File file = new File(
						Environment.getExternalStorageDirectory()
								+ "/LG/contacts/" + "arc.zip");
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}

				URLConnection conection = url.openConnection();
				int lenghtOfFile = conection.getContentLength();
				FileOutputStream fos = new FileOutputStream(file);
				InputStream is = conection.getInputStream();
				byte data[] = new byte[1024];
				long total = 0;
				int count = 0;
				while ((count = is.read(data)) > 0) {
					total += count;
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					fos.write(data, 0, count);
				}
				fos.close();
				is.close();
				String pth = Environment.getExternalStorageDirectory() + "/LG/contacts/";
				UnZip(file, pth);	
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
				return "no_connection";
			}
			return "suc";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("no_connection")) {
				// nothing was refreshed: the update stays offered
				UpdateProgress.dismiss();
				return;
			}
			SharedPreferences appSharedPrefs = getSharedPreferences("lg",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor e = appSharedPrefs.edit();
			e.putString("contactscache", surl);
			// Only here, after both downloads succeeded, is "update" cleared, the dialog closed
			// and the button disabled.
			e.putBoolean("update", false);
			e.commit();
			UpdateProgress.dismiss();
			upd.setBackgroundResource(R.drawable.refresh);
			upd.setEnabled(false);
		}
	}
	/**
	 * Copies one file, with both paths taken relative to the external storage root. Nothing
	 * happens if storage is not writable or the source is missing, and any error is swallowed.
	 */
	public void copyFile(String oldPath, String newPath) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			FileChannel source = null;
			FileChannel destination = null;
			if (sd.canWrite()) {
				String currentDBPath = sd + oldPath;
				String backupDBPath = sd + newPath;
				File currentDB = new File(currentDBPath);
				File backupDB = new File(backupDBPath);
				if (currentDB.exists()) {
					source = new FileInputStream(currentDB).getChannel();
					destination = new FileOutputStream(backupDB).getChannel();
					// transferFrom copies source.size() bytes starting at offset 0 of the
					// destination.
					destination.transferFrom(source, 0, source.size());
					source.close();
					destination.close();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores archive and target in fields, then extracts every entry; try-with-resources closes
	 * the zip, and any failure is rethrown as a RuntimeException.
	 */
	public void UnZip(File archive, String fPath) {
		this.archive = archive;
		this.outputDir = fPath;
		try (ZipFile zipFile = new ZipFile(this.archive)) {
			for (Enumeration entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				unzipEntry(zipFile, entry, this.outputDir);

			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * archive and outputDir are written by UnZip and read by run().
	 */
	File archive;
	String outputDir;
	String errorText;

	/**
	 * Extracts the archive and folder last stored by UnZip, swallowing every error.
	 */
	public void run() {
		try {
			ZipFile zipFile = new ZipFile(archive);
			for (Enumeration entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				unzipEntry(zipFile, entry, outputDir);

			}

		} catch (Exception e) {

		}
	}

	/**
	 * Same extraction as UnZip, but it takes its arguments directly, leaves the fields alone and
	 * swallows errors.
	 */
	public void unzipArchive(File archive, String outputDir) {
		try {
			ZipFile zipFile = new ZipFile(archive);
			for (Enumeration entries = zipFile.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				unzipEntry(zipFile, entry, outputDir);

			}

		} catch (Exception e) {


		}
	}

	private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir)
			throws IOException {

		// reject entries whose path would leave the target directory
		String targetDir = new File(outputDir).getCanonicalPath() + File.separator;
		// Canonical paths resolve "..": an entry "../x" under "/s/news" resolves to "/s/x", which
		// lacks the "/s/news/" prefix and is refused. The trailing separator keeps a sibling such
		// as "/s/newsX" from passing.
		if (!new File(outputDir, entry.getName()).getCanonicalPath().startsWith(targetDir)) {
			throw new IOException("Entry outside target dir: " + entry.getName());
		}

		if (entry.isDirectory()) {
			createDir(new File(outputDir, entry.getName()));
			return;
		}

		File outputFile = new File(outputDir, entry.getName());
		// Parents are created here because a file entry can come before, or without, an entry for
		// its folder.
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}

		BufferedInputStream inputStream = new BufferedInputStream(
				zipfile.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(
				new FileOutputStream(outputFile));

		try {
			// The finally block closes both streams even when the copy fails.
			IOUtils.copy(inputStream, outputStream);
		} finally {
			outputStream.close();
			inputStream.close();
		}

	}

	private void createDir(File dir) {
		// mkdirs also returns false when the folder already exists, so only a result that is not a
		// directory counts as an error.
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new RuntimeException("Can not create dir " + dir);
	}

	/**
	 * showDialog calls this once per id and then reuses the dialog until removeDialog. Dialogs
	 * whose text comes from load or errorText are therefore removed on their buttons, so the next
	 * show rebuilds them with fresh text.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case IDD_LOAD_PROGRESS:
			LoadProgress = new ProgressDialog(this);
			LoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			LoadProgress.setTitle("Загрузка");
			LoadProgress.setMessage("Обновление базы телефонов");
			LoadProgress.setCancelable(false);
			return LoadProgress;
		case IDD_UPDATE_PROGRESS:
			UpdateProgress = new ProgressDialog(this);
			UpdateProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			UpdateProgress.setTitle("Загрузка");
			UpdateProgress.setMessage("Обновление данных...");
			UpdateProgress.setCancelable(false);
			return UpdateProgress;
		case IDD_DOWN_PROGRESS:
			DownProgress = new ProgressDialog(this);
			// Horizontal style so that the percentages from downloadData's onProgressUpdate show
			// as a bar.
			DownProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			DownProgress.setTitle("Загрузка");
			DownProgress.setMessage("Загрузка данных...");
			DownProgress.setCancelable(false);
			return DownProgress;
		case IDD_ACTIVE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Загрузка");
			builder.setMessage(load);
			builder.setCancelable(false);
			builder.setPositiveButton("Да",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Removed before the download starts, so the next tap rebuilds the
							// prompt with the new size.
							removeDialog(IDD_ACTIVE);
							showDialog(IDD_DOWN_PROGRESS);
							// The url field holds the archive of the last tapped entry.
							new downloadData().execute(url);
						}
					});
			builder.setNegativeButton("Нет",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(IDD_ACTIVE);
						}
					});

			return builder.create();
		case IDD_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Ошибка");
			builder.setMessage(errorText);
			builder.setNegativeButton("Нет",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(IDD_ERROR);
						}
					});
			builder.setCancelable(true);
			return builder.create();
		case IDD_EXIT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Выход");
			builder.setMessage("Действительно выйти?");
			builder.setCancelable(false);
			builder.setPositiveButton("Да",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			builder.setNegativeButton("Нет",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(IDD_ACTIVE);
						}
					});

			return builder.create();
		case IDD_WIFI:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Загрузка");
			builder.setMessage("Для загрузки рекоммендуется использовать Wifi соединение, продолжить?");
			builder.setCancelable(false);
			builder.setPositiveButton("Да",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// lastPos was set by the grid tap that opened this dialog; the steps
							// below match the Wi-Fi branch of the click handler.
							DeviceModel s = dm.get(lastPos);
							int mb = (Integer.parseInt(s.getArchiveSize()) / 8 / 100 / 1024);
							load = "Вы действительно хотите загрузить "
									+ Integer.toString(mb) + " мб?";
							showDialog(IDD_ACTIVE);
							pos = lastPos;
							url = s.getArchive();
							name = s.getName();
						}
					});
			builder.setNegativeButton("Нет",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(IDD_WIFI);
						}
					});
			return builder.create();
		}
		return null;
	}

	int pos;

	/**
	 * Downloads the chosen archive into a folder named after the device, unpacks it there, and
	 * unpacks it again into a freshly emptied Start folder.
	 */
	public class downloadData extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... aurl) {
			try {
				// name is read on the worker thread; it was set before IDD_ACTIVE, whose button
				// starts this task.
				File lgD = new File(Environment.getExternalStorageDirectory()
						+ "/LG/" + name);
				if (!lgD.exists()) {
					lgD.mkdir();
				}

				URL url = new URL(aurl[0]);
				File file = new File(
						Environment.getExternalStorageDirectory()
								+ "/LG/" + name + "/" + "arc.zip");
				if (!file.exists()) {
					file.createNewFile();
				} else {
					file.delete();
					file.createNewFile();
				}

				URLConnection conection = url.openConnection();
				int lenghtOfFile = conection.getContentLength();
				FileOutputStream fos = new FileOutputStream(file);
				InputStream is = conection.getInputStream();
				byte data[] = new byte[1024];
				long total = 0;
				int count = 0;
				while ((count = is.read(data)) > 0) {
					total += count;
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					fos.write(data, 0, count);
				}
				fos.close();
				is.close();

				String pth = Environment.getExternalStorageDirectory() + "/LG/"
						+ name + "/";
				UnZip(file, pth);
				String pth1 = Environment.getExternalStorageDirectory()
						+ "/LG/Start/";
				File file1 = new File(Environment.getExternalStorageDirectory()
						+ "/LG/Start/");
				// deleteQuietly removes the Start tree with its contents and ignores errors; mkdir
				// then recreates it empty for the second extraction.
				FileUtils.deleteQuietly(file1);
				file1.mkdir();
				UnZip(file, pth1);
			} catch (Exception e) {
				e.printStackTrace();
				return "no_connection";
			}
			return "suc";
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Values are the percentage strings published by doInBackground.
			DownProgress.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DownProgress.dismiss();
			if (result.equals("no_connection")) {
				errorText = "Нет соединения с интернетом";
				showDialog(IDD_ERROR);
			} else {

				SharedPreferences appSharedPrefs = getSharedPreferences("lg",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor e = appSharedPrefs.edit();
				// The key is the archive URL from the url field, the same key that the click
				// handler and getView read.
				e.putBoolean(url, true);
				e.commit();
				// Redraws the cells, so the entry switches to its colour picture and the next tap
				// opens the viewer.
				ba.notifyDataSetChanged();
			}
		}

	}

}

/*
 * Builds a local catalogue cache on external storage on first run or after the app version
 * changes, then shows a start page and moves on to the device screen. onCreate compares the
 * installed version with the one stored in the "lg" preferences. On a mismatch, removeData wipes
 * the folder, makeData copies assets and unpacks two archives, CheckTask copies values from three
 * JS files into preferences, and imageTask refreshes the start image before StartDelay opens
 * DeviceActivity. When the versions match and start.htm exists, it jumps straight to imageTask.
 * Token refresh and news download run alongside this, and the progress dialog is shared state that
 * makeData or CheckTask dismisses.
 */
package ru.lg.seller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.lg.seller.base.UserPreference;
import ru.lg.seller.models.AuthInfo;
import ru.lg.seller.models.News;
import ru.lg.seller.models.NewsDB;
import ru.lg.seller.models.NewsList;
import ru.lg.seller.network.RetrofitRequest;

public class LgCatalogActivity extends BaseActivity {

	private static final String NOMEDIA_FILE = "sample.nomedia";
	public static final String URL_LOGO_START = "http://catalog.example/phones/lg-start-G7.png";
	public static final String ASSET_LOGO_EXTRA_TEMP = "/LG/start-2temp.png";
	public static final String ASSET_LOGO_EXTRA = "/LG/start-2.png";
	private static final int IDD_SPACE = 3;
	private static final int IDD_ERROR = 4;
	private static final int IDD_LOAD_PROGRESS = 1;
	/**
	 * Assigned only when onCreateDialog builds the progress dialog; makeData and CheckTask dismiss
	 * it on the UI thread after showDialog has created it.
	 */
	ProgressDialog LoadProgress;
	WebView load;
	/**
	 * start.htm under the catalogue folder; whether it exists decides if the cache must be rebuilt
	 * when the version is unchanged.
	 */
	File loader;
	/**
	 * Last arguments given to UnZip, kept so run can repeat the same extraction.
	 */
	File archive;
	String outputDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must precede NewsUpdate, which deletes and saves NewsDB rows through ActiveAndroid.
		ActiveAndroid.initialize(this);

		if (UserPreference.isAuth()) {
			new UserAuth().execute();
		}

		new NewsUpdate().execute();
		load = (WebView) findViewById(R.id.webView1);
		load.setVerticalScrollBarEnabled(false);
		load.setHorizontalScrollBarEnabled(false);
		startService(new Intent(this, UpdateService.class));

		checkAndCreateDirectory("/LG");

		loader = new File(Environment.getExternalStorageDirectory()
				+ "/LG/start.htm");

		String versionName = null;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences ver = getSharedPreferences("lg", MODE_PRIVATE);
		SharedPreferences.Editor edit = ver.edit();

		// The "0.0" default makes a fresh install count as a version change, so the cache is
		// always built on first launch.
		if (!versionName.equals(ver.getString("version", "0.0"))){
			showDialog(IDD_LOAD_PROGRESS);
			// Clearing is committed before the new version is written, so the version key survives
			// while every other cached flag and value is dropped.
			edit.clear().commit();
			edit.putString("version", versionName).commit();
			new removeData().execute();
		} else {

			// Fast path: the cache already exists, so only the start image is refreshed before
			// moving on.
			if (loader.exists()) {
				load.loadUrl("file:///" + loader.getAbsolutePath());
				new imageTask().execute();
			} else {
				showDialog(IDD_LOAD_PROGRESS);
				new makeData().execute();
			}
		}
		// These flags are reset on every launch; CheckTask sets newscachebool and contactcachebool
		// back to true once it has parsed the cache files.
		edit.putBoolean("newscachebool", false);
		edit.putBoolean("contactcachebool", false);
		edit.putBoolean("devicecacheb", false);
		edit.commit();
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back ends the whole process rather than just finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@SuppressWarnings("deprecation")
	public long checkSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return bytesAvailable / (1024 * 1024);
	}

	/**
	 * Depth-first: children are removed before their directory, because File.delete does not
	 * remove a directory that still has entries.
	 */
	public void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Copies every top-level asset into the catalogue folder, then unpacks all.zip and device.zip
	 * there. A failed copy is logged and skipped, while an unpacking failure propagates as a
	 * RuntimeException for makeData to catch.
	 */
	private void CopyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
			File outputFolder = new File(Environment.getExternalStorageDirectory() + "/LG/");

			if (!outputFolder.isDirectory())
				outputFolder.mkdir();

		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(filename);
				out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/LG/" + filename);
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch (Exception e) {
				Log.e("tag", e.getMessage());
			}
		}

		String outputDir = Environment.getExternalStorageDirectory() + "/LG/";

		// all.zip is unpacked first, so any same-named entries in device.zip overwrite its files.
		File all = new File(Environment.getExternalStorageDirectory() + "/LG/all.zip");
		UnZip(all, outputDir);
		File device = new File(Environment.getExternalStorageDirectory() + "/LG/device.zip");
		UnZip(device, outputDir);
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; the caller owns and closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * dirName is relative to the external storage root; mkdirs also creates missing parents, and
	 * nothing happens if the path already exists.
	 */
	public void checkAndCreateDirectory(String dirName) {
		File new_dir = new File(Environment.getExternalStorageDirectory() + dirName);
		if (!new_dir.exists()) {
			new_dir.mkdirs();
		}
	}

	/**
	 * Copies between two paths relative to the storage root with a channel transfer. It does
	 * nothing when storage is not writable or the source is absent, and any exception is
	 * swallowed.
	 */
	public void copyFile(String srFile, String dtFile) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				String sourceImagePath = sd + srFile;
				String destinationImagePath = sd + dtFile;

				File source = new File(sourceImagePath);
				File destination = new File(destinationImagePath);
				if (source.exists()) {
					FileChannel src = new FileInputStream(source).getChannel();
					FileChannel dst = new FileOutputStream(destination).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Records the archive and target in fields, then extracts entries in order. The first failure,
	 * including an entry that resolves outside the target, aborts the rest and is rethrown as a
	 * RuntimeException.
	 */
	public void UnZip(File file, String outputDir) {
		this.archive = file;
		this.outputDir = outputDir;

		try (ZipFile zipfile = new ZipFile(this.archive)) {
			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
				unzipEntry(zipfile, e.nextElement(), outputDir);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Repeats the extraction from the fields last set by UnZip; unlike UnZip, errors are silently
	 * dropped.
	 */
	public void run() {
		try {
			ZipFile zipfile = new ZipFile(this.archive);
			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();)
				unzipEntry(zipfile, e.nextElement(), this.outputDir);
		} catch (Exception e) {
		}
	}

	/**
	 * Same extraction as UnZip, but from parameters without touching the fields, and with errors
	 * silently dropped.
	 */
	public void unzipArchive(File archive, String outputDir) {
		try {
			ZipFile zipfile = new ZipFile(archive);
			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();)
				unzipEntry(zipfile, e.nextElement(), outputDir);
		} catch (Exception e) {
		}
	}

	/**
	 * Directory entries only create the directory. File entries have their parent created first,
	 * because archives need not list directory entries before the files inside them.
	 */
	private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
		if (entry.isDirectory()) {
			createDir(entryFile(entry, outputDir));
			return;
		}

		File outputFile = entryFile(entry, outputDir);
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}

		BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
				outputFile));

		try {
			IOUtils.copy(inputStream, outputStream);
		} finally {
			// Output is closed first so its buffer is flushed to disk even if the copy threw.
			outputStream.close();
			inputStream.close();
		}
	}

	/**
	 * Resolves the entry against the output directory and rejects any path that canonicalises
	 * outside it. For example, with outputDir /data/out, entry "../x" becomes /data/x, which lacks
	 * the prefix "/data/out/", so an IOException is thrown. The trailing separator stops a sibling
	 * such as /data/outer from passing as inside /data/out.
	 */
	private File entryFile(ZipEntry entry, String outputDir) throws IOException {
		File base = new File(outputDir, ".").getCanonicalFile();
		File target = new File(outputDir, entry.getName()).getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
			throw new IOException("Zip entry outside of output directory: " + entry.getName());
		}
		return target;
	}

	private void createDir(File dir) {
		// mkdirs also returns false when the directory already exists, so isDirectory separates
		// that case from a real failure.
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new RuntimeException("Can not create dir " + dir);
	}

	/**
	 * Managed dialogs: showDialog calls this once per id and reuses the result, and removeDialog
	 * discards it so the next showDialog builds it again. The progress dialog cannot be cancelled,
	 * so the user waits for cache preparation to finish.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder adb = null;
		switch (id) {
		case IDD_LOAD_PROGRESS:
			LoadProgress = new ProgressDialog(this);
			LoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			LoadProgress.setTitle("Загрузка");
			LoadProgress.setMessage("Подготовка кеша программы...");
			LoadProgress.setCancelable(false);
			dialog = LoadProgress;
			break;
		case IDD_SPACE:
			adb = new AlertDialog.Builder(this);
			adb.setTitle("Ошибка");
			adb.setMessage("Недостаточно свободного места. Освободите хотя бы 50 мегабайт дискового пространства.");
			adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Dismissing the low-space dialog also closes the activity, since the
					// catalogue cannot run without its cache.
					removeDialog(IDD_SPACE);
					LgCatalogActivity.this.finish();
				}
			});
			adb.setCancelable(true);
			dialog = adb.create();
			break;
		case IDD_ERROR:
			adb = new AlertDialog.Builder(this);
			adb.setTitle("Ошибка");
			adb.setMessage("Нет соединения с интернетом");
			adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(IDD_ERROR);
				}
			});
			adb.setCancelable(true);
			dialog = adb.create();
			break;
		}
		return dialog;
	}

	/**
	 * Refreshes the stored access token using the password login type. The new token is saved only
	 * when the response state is true, and any exception is printed, leaving result null.
	 */
	class UserAuth extends AsyncTask<Void, Void, Void> {

		AuthInfo result = null;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				UserPreference.setAuthType(Constants.Attribute.User.LoginType.PASSWORD);
				result = RetrofitRequest.AuthorizeByToken(
						UserPreference.getAccessToken(),
						UserPreference.getAuthType());

				if (result.isState()) {
					UserPreference.setAccessToken(result.getToken());
				}
				System.out.println("RESULT: " + result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Replaces the cached news table with the server list. Old rows are deleted only after
	 * GetNewsList returns, so a failed request keeps them. An exception during saving can leave
	 * the table partly filled.
	 */
	class NewsUpdate extends AsyncTask<Void, Void, Void> {

		NewsList result = null;

		@Override
		protected Void doInBackground(Void... params) {

			try {
				result = RetrofitRequest.GetNewsList();
				new Delete().from(NewsDB.class).execute();
				System.out.println("RESULT: " + result);
				for (News news : result) {
					NewsDB newsdb = new NewsDB();
					newsdb.setElementId(news.getElementId());
					newsdb.setDate(news.getDate());
					newsdb.setName(news.getName());
					newsdb.setPreview(news.getPreview());
					newsdb.save();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Returns "1" when unpacking threw a RuntimeException and null on success; onPostExecute picks
	 * the branch on the UI thread.
	 */
	public class makeData extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			try {
				CopyAssets();
			} catch (RuntimeException e) {
				e.printStackTrace();
				return "1";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// the cache could not be unpacked: say so, and prepare it anew on the next start
				getSharedPreferences("lg", MODE_PRIVATE).edit().remove("version").commit();
				LoadProgress.dismiss();
				showDialog(IDD_SPACE);
				return;
			}
			// On success, shows the freshly unpacked start page and moves on to parsing the cache
			// files.
			load.loadUrl("file:///" + loader.getAbsolutePath());
			new CheckTask().execute();

		}
	}

	/**
	 * Deletes the whole catalogue folder and recreates it empty, then chains makeData from the UI
	 * thread so rebuilding starts only after the wipe.
	 */
	public class removeData extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			final File APP_FILE_PATH = new File(
					Environment.getExternalStorageDirectory() + "/LG/");
			DeleteRecursive(APP_FILE_PATH);
			checkAndCreateDirectory("/LG");
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			new makeData().execute();
		}
	}

	/**
	 * Downloads the start image and re-encodes it as JPEG at quality 85 into a temp file, deleting
	 * the current image first. onPostExecute promotes the temp file by renaming it, clears the
	 * WebView cache so the new image is picked up, then starts the two-second delay before the
	 * device screen.
	 */
	class imageTask extends AsyncTask<String, String, String> {
		URL url;
		Drawable d;
		Bitmap bmp;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(URL_LOGO_START);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());

				File recent = new File(Environment.getExternalStorageDirectory() + ASSET_LOGO_EXTRA);
				recent.delete();
				FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()
						+ ASSET_LOGO_EXTRA_TEMP);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				out.write(bos.toByteArray());
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}


		@Override
		protected void onPostExecute(String result) {
			File start = new File(Environment.getExternalStorageDirectory() + ASSET_LOGO_EXTRA_TEMP);
			File ren = new File(Environment.getExternalStorageDirectory() + ASSET_LOGO_EXTRA);
			if (start.exists()) {
				start.renameTo(ren);
			}

			load.clearCache(true);
			new StartDelay(2000, 1000).start();
		}
	}

	/**
	 * Same download as imageTask, but after the rename it stays here instead of starting
	 * StartDelay; it also clears the WebView cache before the rename.
	 */
	class imageLoadTask extends AsyncTask<String, String, String> {
		URL url;
		Drawable d;
		Bitmap bmp;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(URL_LOGO_START);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());

				File recent = new File(Environment.getExternalStorageDirectory() + ASSET_LOGO_EXTRA);
				recent.delete();
				FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory()
						+ ASSET_LOGO_EXTRA_TEMP);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				out.write(bos.toByteArray());
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			File start = new File(Environment.getExternalStorageDirectory() + ASSET_LOGO_EXTRA_TEMP);
			File ren = new File(Environment.getExternalStorageDirectory() + ASSET_LOGO_EXTRA);
			load.clearCache(true);
			if (start.exists()) {
				start.renameTo(ren);
			}
		}
	}

	/**
	 * With (2000, 1000), onFinish fires after about two seconds; ticks are ignored. finish removes
	 * this activity so Back from DeviceActivity does not return to it.
	 */
	public class StartDelay extends CountDownTimer {
		public StartDelay(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			startActivity(new Intent(LgCatalogActivity.this, DeviceActivity.class));
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {}
	}

	/**
	 * Reads contact.js, news.js and export.js from the catalogue folder. Each is joined into one
	 * line and wrapped in brackets, so a single JSON object parses as element 0 of an array.
	 * Contact and news archive values go into preferences, and export's first mobile entry becomes
	 * a boolean flag. A parse failure in the first two files returns "1" before any flags are
	 * written.
	 */
	public class CheckTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			try {
				File file = new File(Environment.getExternalStorageDirectory() + "/LG/" + "contact.js");
				StringBuilder text = new StringBuilder();
				try (BufferedReader br = new BufferedReader(new FileReader(file))) {
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
					}
				} catch (IOException e) {
				}

				String data = text.toString();
				data.trim();

				Log.d("Test", data);

				SharedPreferences mPref = getSharedPreferences("lg", MODE_PRIVATE);
				mPref.getString("contactscache", "null");

				try {
					JSONArray s = new JSONArray("[" + data + "]");
					JSONObject obj = s.getJSONObject(0);

					data = obj.getString("archive");
					mPref.edit().putString("contactscache", data).commit();
				} catch (Exception e) {
					e.printStackTrace();
					return "1";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				File file = new File(Environment.getExternalStorageDirectory() + "/LG/" + "news.js");
				StringBuilder text = new StringBuilder();
				try (BufferedReader br = new BufferedReader(new FileReader(file))) {
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
					}
				} catch (IOException e) {
				}

				String data = text.toString();
				data.trim();
				Log.d("Test", data);
				SharedPreferences mPref = getSharedPreferences("lg", MODE_PRIVATE);
				mPref.getString("newscache", "null");

				try {
					JSONArray s = new JSONArray("[" + data + "]");
					JSONObject obj = s.getJSONObject(0);

					data = obj.getString("archive");
					mPref.edit().putString("newscache", data).commit();
				} catch (Exception e) {
					e.printStackTrace();
					return "1";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				File file = new File(Environment.getExternalStorageDirectory() + "/LG/" + "export.js");
				StringBuilder text = new StringBuilder();
				try (BufferedReader br = new BufferedReader(new FileReader(file))) {
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);

					}
				} catch (IOException e) {
				}

				String data = text.toString();
				data.trim();

				Log.d("Test", data);
				SharedPreferences mPref = getSharedPreferences("lg", MODE_PRIVATE);
				// The raw export text is stored under both keys before parsing, so it stays cached
				// even if parsing later fails.
				mPref.edit().putString("testcachedata", data).commit();
				mPref.edit().putString("devicecachedata", data).commit();

				JSONArray s = new JSONArray("[" + data + "]");
				JSONObject obj = s.getJSONObject(0);

				// Strip the outer brackets and braces of "mobiles" and rewrap it as a single-object array
				JSONArray ms = new JSONArray("[{"
						+ obj.getString("mobiles").substring(2, obj.getString("mobiles").length() - 2) + "}]");
				// Runs once, for j = 0, setting true the preference whose key is that entry's
				// archive value.
				for (int j = 0; j < 1; j++) {
					obj = ms.getJSONObject(j);

					data = obj.getString("archive");
					mPref.edit().putBoolean(data, true).commit();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Reached even when export.js fails to parse, since that block only logs; only the
			// contact and news failures skip these flags.
			SharedPreferences mPref = getSharedPreferences("lg", MODE_PRIVATE);
			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean("update", false);
			edit.putString("newsar", "");
			edit.putString("contsar", "");
			edit.putBoolean("testcache", true);
			edit.putBoolean("devicecache", true);
			edit.putBoolean("newscachebool", true);
			edit.putBoolean("contactcachebool", true);
			edit.commit();

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The result is ignored, so the start image step runs whether or not parsing
			// succeeded.
			LoadProgress.dismiss();
			new imageTask().execute();

		}
	}
}

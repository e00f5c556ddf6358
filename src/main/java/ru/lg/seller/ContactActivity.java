/*
 * Screen that shows a contacts page unpacked from a server archive onto external storage, with a
 * bottom bar that switches to three other screens. On a first start, checkTask asks the contacts
 * endpoint for the archive address. A new address is saved in preferences and handed to
 * downloadData, which saves the ZIP, unpacks it into LG/contacts and loads contacts.htm into the
 * WebView. Once contactcachebool is set, later starts load the stored page without asking the
 * server. The spinner opened by checkTask stays up until one of the two tasks dismisses it.
 */
package ru.lg.seller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

import ru.lg.seller.features.news.NewsListActivity;

public class ContactActivity extends Activity {

	Button user, seller;
	File archive;
	String outputDir;
	WebView vv;
	ProgressDialog LoadProgress, DownProgress;
    String name, url, load;
    int pos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_contacts);
		Button backapp = (Button) findViewById(R.id.button1);
		// Each tab handler starts its screen with no transition animation and finishes this
		// activity, so Back does not return here.
		backapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ContactActivity.this,
						DeviceActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				ContactActivity.this.finish();
			}
		});

		Button backtest = (Button) findViewById(R.id.button2);
		backtest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ContactActivity.this, TestActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				ContactActivity.this.finish();
			}
		});

		Button backnews = (Button) findViewById(R.id.button3);
		backnews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ContactActivity.this, NewsListActivity.class);
				startActivity(i);
				overridePendingTransition(0, 0);
				ContactActivity.this.finish();
			}
		});

		Button backcontact = (Button) findViewById(R.id.button4);
		// The fourth button gets the bar4p background and, unlike the other three, no click
		// listener.
		backcontact.setBackgroundResource(R.drawable.bar4p);

		vv = (WebView) findViewById(R.id.webView1);
		WebSettings settings = vv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setAllowFileAccess(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		// LOAD_CACHE_ELSE_NETWORK serves cached resources even when stale, going to the network
		// only when no cached copy exists.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFERENCES, MODE_PRIVATE);
		// The flag becomes true only after checkTask finds a new archive address. While it is set
		// the server is not asked again, and only a failed download resets it to false.
		boolean cache = preferences.getBoolean("contactcachebool", false);
		if (!cache)
			new checkTask().execute();
		else
			vv.loadUrl("file:///" + Environment.getExternalStorageDirectory()
					+ "/LG/contacts/contacts.htm");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes the activity and still passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			ContactActivity.this.finish();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies by channel transfer only when external storage is writable and the source exists;
	 * otherwise, and on any exception, it does nothing and reports nothing.
	 */
	public void copyFile(String srFile, String dtFile) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
				// both paths are relative to the external storage directory
				File source = new File(sd, srFile);
				File destination = new File(sd, dtFile);
				if (source.exists()) {
					FileChannel fromChannel = new FileInputStream(source).getChannel();
					FileChannel toChannel = new FileOutputStream(destination).getChannel();
					toChannel.transferFrom(fromChannel, 0,
							fromChannel.size());
					fromChannel.close();
					toChannel.close();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unpacks every entry into dirName and stores the archive and directory in fields that run()
	 * reads. Any failure, including an entry outside the directory, is rethrown as
	 * RuntimeException, which downloadData turns into a no_connection result.
	 */
	public void UnZip(File toZip, String dirName) {
		archive = toZip;
		outputDir = dirName;
		try (ZipFile zfile = new ZipFile(archive)) {
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				unzipEntry(zfile, entry, outputDir);
			}
		} catch (Exception ze) {
			throw new RuntimeException(ze);
		}
	}

	/**
	 * Unpacks the archive last given to UnZip again, into the same directory, swallowing
	 * exceptions; before any UnZip call the null archive makes it fail silently.
	 */
	public void run() {
		try {
			ZipFile zfile = new ZipFile(archive);
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				unzipEntry(zfile, entry, outputDir);
			}
		} catch (Exception ze) {
		}
	}

	/**
	 * Same loop as UnZip but with explicit arguments, leaving the fields untouched and swallowing
	 * any exception, so a partly unpacked directory can remain.
	 */
	public void unzipArchive(File archive, String outputDir) {
		try {
			ZipFile zipfile = new ZipFile(archive);
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				unzipEntry(zipfile, entry, outputDir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Directory entries only create the directory. File entries get their parent directories
	 * created first, since a ZIP need not list directories before the files in them.
	 */
	private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir)
			throws IOException {

		if (entry.isDirectory()) {
			createDir(resolveEntry(outputDir, entry));
			return;
		}

		File outputFile = resolveEntry(outputDir, entry);
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}

		BufferedInputStream inputStream = new BufferedInputStream(zipfile
				.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(
				new FileOutputStream(outputFile));

		// The finally block closes both streams even when the copy fails, output first.
		try {
			IOUtils.copy(inputStream, outputStream);
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}

	/**
	 * Both paths are made canonical, and the target must equal the base or start with the base
	 * plus a separator. With outputDir /sdcard/LG/contacts/, the entry ../x resolves to
	 * /sdcard/LG/x and is rejected. The added separator also rejects a sibling such as
	 * /sdcard/LG/contacts2/a.
	 */
	private File resolveEntry(String outputDir, ZipEntry entry) throws IOException {
		String basePath = new File(outputDir).getCanonicalPath();
		File target = new File(outputDir, entry.getName()).getCanonicalFile();
		String targetPath = target.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
			throw new IOException("Entry is outside of the target dir: " + entry.getName());
		return target;
	}

	private void createDir(File dir) {
		// mkdirs returns false when the directory already exists, so isDirectory is checked before
		// treating false as a failure.
		if (!dir.mkdirs() && !dir.isDirectory())
			throw new RuntimeException("Can not create dir " + dir);
	}

	/**
	 * Dialog ids for showDialog. The activity builds each dialog once through onCreateDialog and
	 * reuses it until removeDialog discards it.
	 */
	private static final int IDD_LOAD_PROGRESS = 1;
	private static final int IDD_DOWN_PROGRESS = 2;
	private static final int IDD_ACTIVE = 3;
	private static final int IDD_ERROR = 4;
	private static final int IDD_EXIT = 6;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder adb = null;
		switch (id) {
		case IDD_LOAD_PROGRESS:
			LoadProgress = new ProgressDialog(this);
			LoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			LoadProgress.setTitle("Загрузка");
			LoadProgress.setMessage("Проверка обновлений");
			LoadProgress.setCancelable(false);

			dialog = LoadProgress;
			break;

		case IDD_DOWN_PROGRESS:
			DownProgress = new ProgressDialog(this);
			DownProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			DownProgress.setTitle("Загрузка");
			DownProgress.setMessage("Загрузка данных...");
			DownProgress.setCancelable(false);
			dialog = DownProgress;
			break;

		// The message is read from load when the dialog is built; because the negative button
		// removes it, the next showDialog rebuilds it with the current value. The positive button
		// starts downloadData with the url field under the horizontal progress dialog.
		case IDD_ACTIVE:
			adb = new AlertDialog.Builder(this);
			adb.setTitle("Загрузка");
			adb.setMessage(load);
			adb.setCancelable(false);
			adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(IDD_DOWN_PROGRESS);
					new downloadData().execute(url);
				}
			});

			adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(IDD_ACTIVE);
				}
			});

			dialog = adb.create();
			break;

		case IDD_EXIT:
			adb = new AlertDialog.Builder(this);
			adb.setTitle("Выход");
			adb.setMessage("Действительно выйти?");
			adb.setCancelable(false);
			adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContactActivity.this.finish();
				}
			});

			adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(IDD_ACTIVE);
				}
			});

			dialog = adb.create();
			break;

		// Its only button removes the dialog, so the next showing is rebuilt; Back can also cancel
		// it.
		case IDD_ERROR:
			adb = new AlertDialog.Builder(this);
			adb.setTitle("Ошибка");
			adb.setMessage("Нет соединения с интернетом");
			adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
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

	public class checkTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			showDialog(IDD_LOAD_PROGRESS);
		}

		String responseBody;

		/**
		 * Returns the archive address when it differs from the cached one, otherwise the marker 1.
		 * The body is wrapped in brackets so a single JSON object parses as a one-element array. A
		 * network error, a parse error, a missing archive field and an address equal to
		 * contactscache all yield 1. The stored default is the string null, so an archive field
		 * with exactly that value also counts as unchanged.
		 */
		@Override
		protected String doInBackground(String... text) {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(Constants.Url.Other.CONTACTS);
				responseBody = httpClient.execute(request,
						new BasicResponseHandler());
				responseBody.trim();
				SharedPreferences preferences = getSharedPreferences(Constants.SHARED_PREFERENCES, MODE_PRIVATE);
				String cachejs = preferences.getString("contactscache", "null");

				try {
					JSONArray arrays = new JSONArray("[" + responseBody + "]");
					responseBody = arrays.getJSONObject(0).getString("archive");
					if (responseBody.equals(cachejs))
						responseBody = "1";
				} catch (Exception e1) {
					e1.printStackTrace();
					responseBody = "1";
				}

			} catch (Exception e) {
				e.printStackTrace();
				responseBody = "1";
			}
			return responseBody;
		}

		@Override
		protected void onPostExecute(String result1) {
			final SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFERENCES, MODE_PRIVATE);
			// A result of 1 means there is nothing new to fetch: the page already on storage is
			// shown, or the error dialog if none was ever unpacked.
			if (result1.equals("1")) {
				LoadProgress.dismiss();
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/LG/contacts/contacts.htm");
				if (!file.exists())
					showDialog(IDD_ERROR);
				else
					vv.loadUrl("file:///" + Environment.getExternalStorageDirectory()
							+ "/LG/contacts/contacts.htm");
			} else {
				// The address is cached and the flag set before the download runs; the
				// LoadProgress spinner stays open until downloadData's onPostExecute dismisses it.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("contactscache", result1);
				editor.putBoolean("contactcachebool", true);
				editor.commit();
				new downloadData().execute(result1);
			}
		}
	}

	public class downloadData extends AsyncTask<String, String, String> {
		/**
		 * Downloads the ZIP at sUrl[0] to LG/contacts/arc.zip, unpacks it into LG/contacts,
		 * deletes the archive and returns suc. Any exception, including one rethrown by UnZip,
		 * returns no_connection.
		 */
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				File dir = new File(Environment.getExternalStorageDirectory()
						+ "/LG/contacts/");
				// mkdir creates only the last level, so LG must already exist; otherwise
				// createNewFile below throws and the task returns no_connection.
				if (!dir.exists())
					dir.mkdir();
				else {
					dir.delete();
					dir.mkdir();
				}

				URL url = new URL(sUrl[0]);
				File outputFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/LG/contacts/arc.zip");

				if (!outputFile.exists())
					outputFile.createNewFile();
				else {
					outputFile.delete();
					outputFile.createNewFile();
				}

				URLConnection connection = url.openConnection();

				int fileLength = connection.getContentLength();

				FileOutputStream fos = new FileOutputStream(outputFile);
				InputStream is = connection.getInputStream();

				byte[] buffer = new byte[1024];
				long total = 0;
				int len1 = 0;
				while ((len1 = is.read(buffer)) > 0) {
					total += len1;
					// Progress is the percentage of the announced length, so 512 of 2048 bytes
					// publishes 25. Because total is a long, total*100 cannot overflow an int.
					publishProgress("" + (int) ((total * 100) / fileLength));
					fos.write(buffer, 0, len1);
				}
				fos.close();
				is.close();
				String outputDir = Environment.getExternalStorageDirectory()
						+ "/LG/contacts/";

				// Unpacked files overwrite files of the same name from earlier archives.
				UnZip(outputFile, outputDir);

				outputFile.delete();

				return "suc";
			} catch (Exception e) {
				e.printStackTrace();
				return "no_connection";
			}
		}

		@Override
		protected void onPostExecute(String result1) {
			super.onPostExecute(result1);
			// Dismisses the spinner that checkTask left open, whichever way the download ended.
			LoadProgress.dismiss();
			if (!result1.equals("no_connection"))
				vv.loadUrl("file:///" + Environment.getExternalStorageDirectory()
						+ "/LG/contacts/contacts.htm");
			else {
				// the archive is not there: fetch it again next time
				getSharedPreferences(Constants.SHARED_PREFERENCES, MODE_PRIVATE).edit().remove("contactscache").putBoolean("contactcachebool", false).commit();
				showDialog(IDD_ERROR);
			}
		}
	}

}

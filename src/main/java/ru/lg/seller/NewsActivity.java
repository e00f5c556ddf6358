/*
 * Shows news as an HTML bundle stored under LG/news on external storage, inside a BaseXWalkView.
 * On start, if the "lg" preference flag newscachebool is false, checkTask fetches a JSON
 * descriptor and compares its "archive" value with the cached newscache. A new value is saved with
 * the flag set, then downloadData downloads that archive, unpacks it into LG/news, deletes the zip
 * and loads news.htm. If the flag is already true, news.htm loads straight from disk with no
 * check. The spinner checkTask shows is dismissed by checkTask when nothing is new, or by
 * downloadData after the download.
 */
package ru.lg.seller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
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
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.lg.seller.base.webview.BaseXWalkView;

public class NewsActivity extends Activity {
	/**
	 * Dialog ids shared with onCreateDialog, which has a case for each except the unused value 5.
	 */
	private static final int IDD_LOAD_PROGRESS = 1;
	private static final int IDD_DOWN_PROGRESS = 2;	
	private static final int IDD_ACTIVE = 3;
	private static final int IDD_ERROR = 4;
	private static final int IDD_EXIT = 6; 
	Button seller;
	
	ProgressDialog LoadProgress;
	ProgressDialog DownProgress;
	
	BaseXWalkView vv;
    
	String name;
	/**
	 * load is the message of the IDD_ACTIVE dialog and url is what its Yes button passes to
	 * downloadData; both are read when that dialog is built or clicked.
	 */
	String load;
	/**
	 * Set by UnZip and read by run(), so run() extracts whatever archive UnZip last handled.
	 */
	String outputDir;
	File archive;
	String url;
	int pos;  
    Button user;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.html);
               
        Button prog = (Button) findViewById(R.id.button1);
		prog.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent myIntent = new Intent(NewsActivity.this, DeviceActivity.class);
		        NewsActivity.this.startActivity(myIntent);	 	        		       
        		overridePendingTransition(0, 0);
        		NewsActivity.this.finish();
		    }
		});			
		
		Button test = (Button) findViewById(R.id.button2);
		test.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent myIntent = new Intent(NewsActivity.this, TestActivity.class);
		        NewsActivity.this.startActivity(myIntent);
		        overridePendingTransition(0, 0);
		        NewsActivity.this.finish();
		    }
		});			
		
		
        Button news = (Button) findViewById(R.id.button3);
        // The third tab gets its highlighted drawable and no listener, marking this screen as
        // current.
        news.setBackgroundResource(R.drawable.bar3p);
		
		Button settings = (Button) findViewById(R.id.button4);
		settings.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent myIntent = new Intent(NewsActivity.this, SettingsActivity.class);
		        NewsActivity.this.startActivity(myIntent);
		        overridePendingTransition(0, 0);
		        NewsActivity.this.finish();
		    }
		});			 		
		
		vv = (BaseXWalkView) findViewById(R.id.webView1);
		vv.getSettings().setSupportZoom(false);  
		
		// checkTask and downloadData use the same "lg" preferences. newscache holds the last
		// accepted archive value, and newscachebool is true once one has been accepted.
		SharedPreferences sPref = getSharedPreferences("lg", Context.MODE_PRIVATE);
        Log.d("Test", "bool: "+ sPref.getBoolean("newscachebool", false));

        // Once the flag is true, later starts skip the network check. Only a failed download in
        // downloadData clears it.
        if (! sPref.getBoolean("newscachebool", false)) {
            new checkTask().execute();
		}else{			
			vv.load("file:///" + Environment.getExternalStorageDirectory()+"/LG/news/news.htm", null);
		}
	}
    
    
    /**
     * Both arguments are appended directly to the external storage root, so each must begin with a
     * separator; for example ("/LG/a.txt", "/LG/b.txt") copies LG/a.txt to LG/b.txt. Nothing
     * happens if storage is not writable or the source is missing. Every exception is swallowed.
     */
    public void copyFile(String inputPath, String inputFile) {		

		try {
			File sd_main = Environment.getExternalStorageDirectory();
			if(sd_main.canWrite()) {
				inputPath = sd_main + inputPath;
				String outputPath = sd_main + inputFile;
			
	
				File inputFileAdd = new File(inputPath);
				File outputFileAdd = new File(outputPath);
	
				if(inputFileAdd.exists()) {
					FileChannel src = new FileInputStream(inputFileAdd).getChannel();
					FileChannel dst = new FileOutputStream(outputFileAdd).getChannel();
					// A single transferFrom at position 0 copies src.size() bytes into a
					// destination that FileOutputStream has just truncated.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
	
			}
		} catch (Exception e) {
		}		
	}

	
	/**
	 * Stores its arguments into the fields that run() uses, then extracts every entry.
	 * Try-with-resources closes the zip. Any failure is rethrown as RuntimeException, which
	 * downloadData's catch turns into "no_connection".
	 */
	public  void UnZip(File archive, String output){
		this.archive = archive;
		this.outputDir = output;
		try (ZipFile zipfile = new ZipFile(this.archive)) {
			  for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
			    ZipEntry entry = (ZipEntry) e.nextElement();
			    unzipEntry(zipfile, entry, this.outputDir);
			  }
			} catch (Exception e) {
			  throw new RuntimeException(e);
			}
	}
	
	
	/**
	 * Same loop as UnZip but over the fields, with all errors swallowed.
	 */
	public  void run(){
		try {
			  ZipFile zipfile = new ZipFile(archive);
			  for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
			    ZipEntry entry = (ZipEntry) e.nextElement();
			    unzipEntry(zipfile, entry, outputDir);
			  }
			} catch (Exception e) {
			}
	}
	
	
	/**
	 * Same extraction as UnZip, except that the fields are left untouched and errors are
	 * swallowed.
	 */
	public void unzipArchive(File archive, String outputDir) {
		try {
			  ZipFile zipfile = new ZipFile(archive);
			  for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
			    ZipEntry entry = (ZipEntry) e.nextElement();
			    unzipEntry(zipfile, entry, outputDir);
			  }
			} catch (Exception e) {
			}
	}
	
	
	/**
	 * A directory entry only creates its folder. A file entry gets its parent folder, then its
	 * bytes are copied. The finally closes both streams even when the copy fails.
	 */
	private  void unzipEntry(ZipFile zipfile, ZipEntry entry, 
							 String outputDir) throws IOException {

			  if (entry.isDirectory()) {
			    createDir(entryFile(outputDir, entry));
			    return;
			  }

			  File outputFile = entryFile(outputDir, entry);
			  // A zip may list a file before its directory entry, or with no directory entry at
			  // all, so the parent is made here.
			  if (!outputFile.getParentFile().exists()) {
			    createDir(outputFile.getParentFile());
			  }

			  BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
			  BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

			  try {
			    IOUtils.copy( inputStream, outputStream );
			  } finally {
			    outputStream.close();
			    inputStream.close();
			  }
	}
	
	
	/**
	 * Resolves the entry against outputDir and rejects any target whose canonical path leaves it.
	 * For example, with base /sdcard/LG/news the entry "../x" resolves to /sdcard/LG/x and throws.
	 */
	private static File entryFile(String outputDir, ZipEntry entry) throws IOException {
			  File target = new File(outputDir, entry.getName());
			  String basePath = new File(outputDir).getCanonicalPath();
			  String targetPath = target.getCanonicalPath();
			  // The trailing separator stops a sibling such as /sdcard/LG/newsX from passing the
			  // prefix test.
			  String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			  if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			    throw new IOException("Entry is outside of the output dir: " + entry.getName());
			  }
			  return target;
	}
	
	
	private  void createDir(File dir) {
			  // mkdirs returns false when the folder already exists, so the isDirectory check
			  // keeps an existing folder from counting as a failure.
			  if(!dir.mkdirs() && !dir.isDirectory()) throw new RuntimeException("Can not create dir " + dir);
	}
	
    /**
     * params[0] is the archive address that checkTask returned.
     */
    public class downloadData extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                File folder = new File(Environment.getExternalStorageDirectory() + "/LG/news/");
                if (!folder.exists()) {
                    folder.mkdir();
                }else { folder.delete();
                    folder.mkdir();}


                URL url = new URL(params[0]);

                File file = new File(Environment.getExternalStorageDirectory() + "/LG/news/arc.zip");

                if (!file.exists()) {
                    file.createNewFile();
                }else { file.delete();
                    file.createNewFile();}

                URLConnection ucon = url.openConnection();

                int totalSize = ucon.getContentLength();

                FileOutputStream fos = new FileOutputStream(file);

                InputStream inputStream = ucon.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                long currentSize = 0;

                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    currentSize += bufferLength;
                    // Published as a percentage of the reported length: 512 of 2048 bytes gives
                    // "25". The long multiply keeps currentSize*100 from overflowing an int for
                    // large files.
                    publishProgress("" + (int) ((currentSize * 100) / totalSize));
                    fos.write(buffer, 0, bufferLength);
                }
                fos.close();
                inputStream.close();

                String outputDir = Environment.getExternalStorageDirectory() + "/LG/news/";

                // Unpacks into the folder that holds the zip. The zip is deleted afterwards,
                // leaving only the extracted pages.
                UnZip(file, outputDir);

                file.delete();

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in the download or the unpacking maps to "no_connection".
                return "no_connection";
            }

            return "suc";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismisses the spinner that checkTask showed, since checkTask leaves it up while the
            // download runs.
            LoadProgress.dismiss();

            if (result.equals("no_connection")) {
                // the archive is not there: fetch it again next time
                getSharedPreferences("lg", Context.MODE_PRIVATE).edit().remove("newscache").putBoolean("newscachebool", false).commit();
                showDialog(IDD_ERROR);
            }else {
                // Loads the freshly unpacked page from the same path onCreate uses.
                vv.load("file:///" + Environment.getExternalStorageDirectory() + "/LG/news/news.htm", null);
            }
        }
    }
	
	/**
	 * Decides whether a new archive must be fetched. It returns "1" for "use what is on disk", and
	 * otherwise the new archive value.
	 */
	public class checkTask extends AsyncTask<String, String, String> {
		String responseBody;
	
		@Override
		protected void onPreExecute() {
			showDialog(IDD_LOAD_PROGRESS);
		}
	
		@Override
		protected String doInBackground(String... params) {
			
			try{
				  HttpClient client = new DefaultHttpClient();
				  // BasicResponseHandler throws for non-success statuses, so those land in the
				  // outer catch and return "1".
				  HttpGet request = new HttpGet("http://seller-training.example/phones/news.js");
				  ResponseHandler<String> handler = new BasicResponseHandler();
	
				  responseBody = client.execute(request, handler);
				 
				 
				 SharedPreferences sPref = getSharedPreferences("lg", Context.MODE_PRIVATE);
		  	 	 // With nothing cached, the default "null" string is compared, so any real archive
		  	 	 // value counts as new.
		  	 	 String cachejs = sPref.getString("newscache", "null");
				 
				 try{
					// Wrapping the body in brackets lets a single JSON object parse as an array of
					// one, and element 0 is that object.
					JSONArray jsonArray = new JSONArray("["+responseBody+"]");
		  			
					JSONObject j = jsonArray.getJSONObject(0);
					
					String archive = j.getString("archive");
													
			  		// An unchanged archive means nothing new to download.
			  		if(archive.equals(cachejs)){
			  			return "1";			
			  		}else{
			  			return archive;
			  		}
					
	            }catch(Exception jsonEx){				
					jsonEx.printStackTrace();
	            	// Parse errors, like network errors, fall back to "1" and so to the copy
	            	// already on disk.
	            	return "1";
	            }
			}catch(Exception ex){					
				
				ex.printStackTrace();
				return "1";
			}
	    }
	
	    @Override
	    protected void onPostExecute(String result){
	    	SharedPreferences sPref = getSharedPreferences("lg", Context.MODE_PRIVATE);
	
	    	// With nothing new, the spinner goes away and the existing news.htm loads. If no
	    	// bundle was ever unpacked, the error dialog shows instead.
	    	if(result.equals("1")){
	        	LoadProgress.dismiss();
	        	File file = new File(Environment.getExternalStorageDirectory() + "/LG/news/news.htm");
	        	if(!file.exists()) {
	        		showDialog(IDD_ERROR);
	        	}else{
	        		vv.load("file:///" + Environment.getExternalStorageDirectory()+"/LG/news/news.htm", null);
	        	}
	    	}else{
	    		// The new value and the flag are committed before the download starts.
	    		// downloadData clears them again if it fails.
	    		SharedPreferences.Editor ed = sPref.edit();
	            ed.putString("newscache", result);
	            ed.putBoolean("newscachebool", true);
	            ed.commit();
	    		
		    	new downloadData().execute(result);
	    	}
	    } 
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	  switch (id) {
	    case IDD_LOAD_PROGRESS:
	      LoadProgress = new ProgressDialog(this);
	      LoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	      LoadProgress.setTitle("Загрузка");
	      LoadProgress.setMessage("Проверка обновлений");
	      LoadProgress.setCancelable(false);
	      return LoadProgress;
	    case IDD_DOWN_PROGRESS:
	      DownProgress = new ProgressDialog(this);
	      DownProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	      DownProgress.setTitle("Загрузка");
		  DownProgress.setMessage("Загрузка данных...");
		  DownProgress.setCancelable(false);
	      return DownProgress;	     
	    case IDD_ACTIVE:
	        AlertDialog.Builder updateDlg = new AlertDialog.Builder(this);
	        updateDlg.setTitle("Загрузка");
	        updateDlg.setMessage(load);
	        updateDlg.setCancelable(false);
	        updateDlg.setPositiveButton("Да", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int arg) {	        	
	        	  NewsActivity.this.showDialog(IDD_DOWN_PROGRESS);
	        	  // Passes the url field, as it stands when Yes is clicked, to a new download
	        	  // task.
	        	  new downloadData().execute(url);		          
		          }
	        });
	        updateDlg.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int arg) {
		        	  NewsActivity.this.removeDialog(IDD_ACTIVE);		             
		          }
		    });
		    return updateDlg.create();		       	      
	    case IDD_ERROR:
	        AlertDialog.Builder error = new AlertDialog.Builder(this);
	        error.setTitle("Ошибка");
	        // The message is fixed, whatever the failure was.
	        error.setMessage("Нет соединения с интернетом");
	        error.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int arg) {
	        	 NewsActivity.this.removeDialog(IDD_ERROR);
	          }          
	        });
	        
	        error.setCancelable(true);
	        return error.create();
	    case IDD_EXIT:
	    	AlertDialog.Builder exit = new AlertDialog.Builder(this);
	    	exit.setTitle("Выход");
	    	exit.setMessage("Действительно выйти?");
	    	exit.setCancelable(false);
	    	exit.setPositiveButton("Да", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int arg) {	        	
		        	  NewsActivity.this.finish();		          
		          }
		    });
	    	exit.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int arg) {
		        	  NewsActivity.this.removeDialog(IDD_ACTIVE);		             
		          }
		    });
		    return exit.create();	    	
	    }
	    return null;
	}
}

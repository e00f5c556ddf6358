/*
 * Shows a grid of devices read from a remote JSON catalog export and lets the user download each
 * device's zip archive to external storage. categoryTask fetches the catalog once and keeps it in
 * the "lg" SharedPreferences, and later launches rebuild the list from that cache. updateTask
 * refreshes the catalog and then chains downloadNews and downloadCont. A downloaded archive is
 * marked by a boolean preference keyed by its URL; customAdapter uses it to choose the colour or
 * black-and-white picture, and the click handler uses it to open InfoActivity instead of offering
 * a download. The list dm, the adapter ba and the fields url, name and load carry state between
 * click handlers, managed dialogs and background tasks.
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
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

import ru.lg.seller.features.news.NewsListActivity;
import ru.lg.seller.models.DeviceModel;

public class DeviceActivity extends Activity {
	
	GridView grid;
	BaseAdapter ba;
	/**
	 * Backing list for the grid, indexed by grid position in the click handler, the IDD_WIFI
	 * dialog and customAdapter; it is filled from the cache in onCreate, by categoryTask or by
	 * updateTask.
	 */
	ArrayList<DeviceModel> dm = new ArrayList<DeviceModel>(); 
	ImageLoader mLoader;
	Button upd;
	Button user;
	Button seller;
	/**
	 * Copied from the "update" preference in onCreate; downloadCont sets that preference to false
	 * after a full refresh succeeds.
	 */
	boolean update = false;
	/**
	 * Each is assigned only when onCreateDialog builds the matching dialog, so showDialog must run
	 * before any task calls setProgress or dismiss on it.
	 */
	ProgressDialog LoadProgress;
	ProgressDialog DownProgress;
	ProgressDialog UpdateProgress;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each must be distinct.
	 */
	private static final int IDD_DOWN_PROGRESS = 2;
	private static final int IDD_LOAD_PROGRESS = 1;
	private static final int IDD_UPDATE_PROGRESS = 5;
	private static final int IDD_ACTIVE = 3;
	int tasks;
	private static final int IDD_ERROR = 4;
	private static final int IDD_EXIT = 6;
	private static final int IDD_FP = 7;
	private static final int IDD_WIFI = 8;
	/**
	 * Confirmation text for IDD_ACTIVE; onCreateDialog reads it when it builds the dialog, so it
	 * must be set before showDialog(IDD_ACTIVE).
	 */
	String load;
	/**
	 * Set by UnZip and read again by run().
	 */
	File archive;
	String outputDir;
	/**
	 * Archive URL of the item awaiting confirmation; the IDD_ACTIVE positive button downloads from
	 * it, and downloadData uses it as the preference key that marks the archive downloaded.
	 */
	String url;
	/**
	 * Folder under the app directory that downloadData writes into.
	 */
	String name;
	int pos;
	/**
	 * Stays -1 until an item without a downloaded archive is tapped; the IDD_WIFI positive button
	 * reads the device at this position.
	 */
	int lastPos = -1;

	
	 /**
	  * Wires the navigation buttons and grid clicks, then fills the grid from the network on first
	  * run or from the cached catalog JSON afterwards.
	  */
	 @Override
		public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.phones);
	     
	     
	     mLoader = new ImageLoader(this);
	     
	     grid = (GridView)findViewById(R.id.setka);
	     
	     upd = (Button)findViewById(R.id.button_login);
	     
	     // Leftover news.zip and contacts.zip in the app folder are removed on every start;
	     // File.delete just returns false when they are absent.
	     File ar = new File(Environment.getExternalStorageDirectory()+"/LG/news.zip");
		    ar.delete();
		    
		    ar = new File(Environment.getExternalStorageDirectory()+"/LG/contacts.zip");
		    ar.delete();
		    
		  
		    
		    
	     final SharedPreferences appSharedPrefs = getSharedPreferences("lg",MODE_PRIVATE);
     	 update = appSharedPrefs.getBoolean("update", false);
     	 // The refresh button gets a listener only while a refresh is pending.
     	 if(update){
     		tasks = 0;
     		upd.setEnabled(true);
     		upd.setBackgroundResource(R.drawable.refresh_p);
     		upd.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					new updateTask().execute();
				}
			});
     	}
	     
	     // Marks this screen's tab as selected; each of the other three tabs starts its activity
	     // and finishes this one, so the back stack does not grow.
	     findViewById(R.id.button1).setBackgroundResource(R.drawable.bar1p);
	     findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DeviceActivity.this,TestActivity.class);
    				startActivity(intent);
    				overridePendingTransition(0,0);

    				finish();
				}
			});
		       findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DeviceActivity.this,NewsListActivity.class);
	        				startActivity(intent);
	        				overridePendingTransition(0,0);

	        				finish();
					}
				});
		       findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DeviceActivity.this,SettingsActivity.class);
	    				startActivity(intent);
	    				overridePendingTransition(0,0);

	    				finish();
					}
				});
		       
		       grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						final DeviceModel dev = dm.get(position);
						
						
						// A true value, written by downloadData, means the archive is already on
						// the device, so the item opens InfoActivity directly.
						if(appSharedPrefs.getBoolean(dev.getArchive(), false)){
        					
						    Intent intent = new Intent(DeviceActivity.this,InfoActivity.class);
						    intent.putExtra("name", dev.getName());
	    					intent.putExtra("tp", dev.getTp());
	    					intent.putExtra("id", dev.getId());
						    startActivity(intent);
        					
						    
							}else{
						
							lastPos = position;
							ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				            // Only Wi-Fi is checked here; any other state goes through the
				            // IDD_WIFI warning, whose positive button repeats this size
				            // calculation.
				            if ( connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
				    			// archive_size is parsed as an int and divided by 8, 100 and 1024
				    			// in integer steps: 8192000 gives 1024000, then 10240, then 10, so
				    			// the message shows 10.
				    			int mb = Integer.parseInt(dev.getArchiveSize());
				    			mb = mb/8;
				    			mb = mb/100;
				    			mb = mb/1024;
				    			if(mb>=1){
				    				load = "Вы действительно хотите загрузить "+Integer.toString(mb)+" мб?";
				    			}else{
				    				// Below one unit the same divisions are repeated in double and
				    				// the text is cut to at most four characters: 100000 gives
				    				// 0.1220703125, shown as 0.12.
				    				Double md = (Double.parseDouble(dev.getArchiveSize()))/8;
				        			md = md/100;
				        			md = md/1024;
				        			String ms = Double.toString(md);
				        			load = "Вы действительно хотите загрузить "+ms.substring(0,Math.min(4,ms.length()))+" мб?";
				    			}
				    			
				
				    			// The dialog is shown before url and name are set; this works
				    			// because its buttons read those fields only when clicked.
				    			showDialog(IDD_ACTIVE);
				    			pos = position;
								url = dev.getArchive();
				    			name = dev.getName();
				            }else{
				            	showDialog(IDD_WIFI);
				            }
							}
						
					}
					
		       });
		       
		       
		       
		       // categoryTask sets devicecache after its first successful fetch; until then every
		       // start goes to the network.
		       if(!appSharedPrefs.getBoolean("devicecache",false)){
		        	new categoryTask().execute();  
		        }else{
		        	try{
		        	 	// the "mobiles" value is unwrapped and parsed again as an array of objects
		        	 	JSONObject json_data = new JSONArray("["+appSharedPrefs.getString("devicecachedata","")+"]").getJSONObject(0);
		        	 	// For a mobiles text of [{"a":1},{"b":2}], the substring drops the first
		        	 	// two and last two characters and the wrapping adds them back, giving the
		        	 	// same two-object array.
		        	 	JSONArray jArray = new JSONArray("[{"+json_data.getString("mobiles").substring(2,json_data.getString("mobiles").length()-2)+"}]");
		    			JSONObject json;
		    			for(int i=0;i<jArray.length();i++)
		    			{
		    				json = jArray.getJSONObject(i);
		    				DeviceModel dev = new DeviceModel();
		    				dev.setName(json.getString("name"));
		    				dev.setPicture(json.getString("picture"));
		    				dev.setPictureBw(json.getString("picture_bw"));
		    				dev.setArchive(json.getString("archive"));
		    				dev.setArchiveSize(json.getString("archive_size"));

		    				// A missing test_id only logs a trace; the device is still added.
		    				try{
		    					dev.setId(json.getString("test_id"));
		    				}catch(Exception e){
		    					e.printStackTrace();
		    				}
		    				
		    				dm.add(dev);
		    			}
		    			
		    		}catch(Exception e){
		    			// A malformed cache stops parsing at the failing item; devices added
		    			// before it stay, and the adapter below is still installed.
		    			e.printStackTrace();
		    		}
		        	ba = new customAdapter();
		        	grid.setAdapter(ba);
		        	
		        }
	 }
	 
	 /**
	  * Runs when the refresh button is pressed: it reloads the catalog under the UpdateProgress
	  * spinner, then starts the news and contacts downloads in sequence. Devices parsed in the
	  * background step go into list, not dm.
	  */
	 public class updateTask extends AsyncTask<String, String, String> {
		 
		 String responseBody;
		 ArrayList<DeviceModel> list = new ArrayList<DeviceModel>();
		 
		 @Override
		        protected void onPreExecute() {
		            showDialog(IDD_UPDATE_PROGRESS);
		        }
		 
		 @Override
		  protected String doInBackground(String... params) {
		   try {
		    String url = "http://catalog.example/phones/export.js";
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet(url);
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		     responseBody = httpClient.execute(httpGet, responseHandler);
		     try{
			        	 
			        	  JSONObject json_data = new JSONArray("["+responseBody+"]").getJSONObject(0);
			        	  JSONArray jArray = new JSONArray("[{"+json_data.getString("mobiles").substring(2,json_data.getString("mobiles").length()-2)+"}]");
			        	  JSONObject json;
			        	  for(int i=0;i<jArray.length();i++)
			        	  {
			        	   json = jArray.getJSONObject(i);
			        	   DeviceModel dev = new DeviceModel();
	 				       dev.setName(json.getString("name"));
	 				       dev.setPicture(json.getString("picture"));
	 				       dev.setPictureBw(json.getString("picture_bw"));
	 				       dev.setArchive(json.getString("archive"));
	 				       dev.setArchiveSize(json.getString("archive_size"));

	 				       try{
			    					dev.setId(json.getString("test_id"));
			    				}catch(Exception e){
			    					e.printStackTrace();
			    				}
	 				       
	 				       list.add(dev);
			        	  }
			          }catch(Exception e){
			           e.printStackTrace();
			          }
		    
		   }
		  catch (Exception e)
		   {
		       e.printStackTrace();
		      return "1";
		   }
		   return responseBody;
		  }
		 
		 @Override
	        protected void onPostExecute(String result) {
			 final SharedPreferences appSharedPrefs = getSharedPreferences("lg",MODE_PRIVATE);
			  // Both the device and test caches receive the same body; after a failed request the
			  // old cache is kept.
			  if(!result.equals("1")){
				  SharedPreferences.Editor spe = appSharedPrefs.edit(); 
				  spe.putString("devicecachedata", responseBody);
				  spe.putString("testcachedata", responseBody);
				  spe.commit();	
			        }
			  // the grid's list is changed here, on the main thread
			  dm.clear();
			  dm.addAll(list);
			  // A new adapter is set rather than notifying the old one, so the grid is rebuilt
			  // from the replaced list; after a failed request list is empty and the grid shows no
			  // items.
			  ba = new customAdapter();
			    grid.setAdapter(ba);
					
					 // The news download starts even when the catalog request failed; its URL
					 // comes from the newsar preference, and only its success starts the contacts
					 // download.
					 new downloadNews().execute(appSharedPrefs.getString("newsar", ""));
			 
		 }

		}
	 /**
	  * Downloads the confirmed archive and extracts it twice, into the device's own folder and
	  * into a freshly emptied Start folder. It publishes percent progress to DownProgress, which
	  * the IDD_ACTIVE handler shows before starting this task.
	  */
	 public class downloadData extends AsyncTask<String, String, String> {

	        @Override
	        protected String doInBackground(String... downloadurl) {

	            try {
	            	
	            	// mkdir creates a single level, so the app folder on external storage must
	            	// already exist.
	            	File dir = new File(Environment.getExternalStorageDirectory()+"/LG/"+name);
	            	if(!dir.exists())
	            	      dir.mkdir();
	            	
	            	URL url = new URL(downloadurl[0]);
	                File file = new File(Environment.getExternalStorageDirectory()+"/LG/"+name+"/arc.zip");

	                // Any earlier arc.zip is replaced by an empty file before writing.
	                if(!file.exists()){
	                      file.createNewFile();
	                      }
	                else{
	                      file.delete();
	                      file.createNewFile();
	                      }

	                URLConnection ucon = url.openConnection();

	                // URLConnection returns -1 here when the server sends no length.
	                int lengthOfFile = ucon.getContentLength();
	                FileOutputStream fos = new FileOutputStream(file);
	                InputStream is = ucon.getInputStream();

	                byte[] data = new byte[1024];



	                long total = 0;

	                int count;
	                while ((count = is.read(data)) > 0) {

	                      total += count;

	                      // Percent of bytes read so far: 512 of 2048 gives 25. A content length
	                      // of zero makes this division throw, which ends the task as
	                      // no_connection.
	                      int j=(int) ((total*100)/lengthOfFile);
	                      this.publishProgress(""+j);

	                      fos.write(data, 0, count);

	                      }

	                // Both streams are closed before UnZip opens the written file.
	                fos.close();
	                is.close();
	                String dr = Environment.getExternalStorageDirectory()+"/LG/"+name+"/";
	                // UnZip rethrows any extraction error as a RuntimeException, which the catch
	                // below turns into no_connection.
	                UnZip(file,dr);
	                
	                dr = Environment.getExternalStorageDirectory()+"/LG/Start/";
	                File startDir = new File(Environment.getExternalStorageDirectory()+"/LG/Start/");	             
	                // deleteQuietly removes the whole Start tree and ignores failures, so after
	                // the second extraction Start holds only this archive's files.
	                FileUtils.deleteQuietly(startDir);
	                startDir.mkdir();
	                UnZip(file,dr);
	                
	                return "suc";

	                 }

	            catch (Exception e) {
	            	e.printStackTrace();
	            	return "no_connection";
	            	
	           	 }

	      }

	      @Override
	      protected void onProgressUpdate(String... progress) {

	            // ProgressDialog's default maximum of 100 matches the percent values published
	            // above.
	            DownProgress.setProgress(Integer.parseInt(progress[0]));
	      }

	      @Override
	        protected void onPostExecute(String result) {
	    	  super.onPostExecute(result);
	    	  // Runs whatever the result, so the bar closes before the error dialog appears.
	    	  DownProgress.dismiss();
	    	  if(result.equals("no_connection")){
	    		  showDialog(IDD_ERROR);
	    	  }else{
	    		  	final SharedPreferences appSharedPrefs = getSharedPreferences("lg",MODE_PRIVATE);
					SharedPreferences.Editor spe = appSharedPrefs.edit();  
					// The key is the url field as it stands when the task finishes; onItemClick
					// and customAdapter check this same key, and notifyDataSetChanged redraws the
					// item with its colour picture.
					spe.putBoolean(url, true);
				    spe.commit();
			        ba.notifyDataSetChanged();
	    	  }

	      }
	 }
	 
	 /**
	  * Draws each device as a square image. getItem returns null, so callers look devices up in dm
	  * by position.
	  */
	 public class customAdapter extends BaseAdapter{
			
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
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is not reused; every call builds a new ImageView.
				final ImageView imageView = new ImageView(DeviceActivity.this);
				final DeviceModel dev = dm.get(position);
				final SharedPreferences appSharedPrefs = getSharedPreferences("lg",MODE_PRIVATE);
				
					if(appSharedPrefs.getBoolean(dev.getArchive(), false)){
						// The greedy first group makes group 2 the name after the last slash
						// without .png: a/b/g3.png gives g3, which is looked up as device/g3.png
						// in the app folder. A picture not ending in .png matches nothing and
						// leaves the view empty.
						Pattern pt = Pattern.compile("^(.*)\\/(.*)\\.png$");
						Matcher mt = pt.matcher(dev.getPicture());
						if(mt.find()){
						File ar = new File(Environment.getExternalStorageDirectory()+"/LG/device/"+mt.group(2)+".png");
						    if(ar.exists()){
						    	imageView.setImageBitmap(BitmapFactory.decodeFile(ar.getAbsolutePath()));
						    }else{
						    	// Calling run() directly invokes DisplayImage on the current
						    	// thread, here the UI thread.
						    	Runnable t = new Runnable() {
						    
								@Override
								public void run() {
									mLoader.DisplayImage(dev.getPicture(), imageView);
								}
							};t.run();
						    }
						}
						}else{
						
						// File.delete removes a directory only when it is empty, so a folder still
						// holding extracted files stays.
						File ar = new File(Environment.getExternalStorageDirectory()+"/LG/"+dev.getName());
						ar.delete();
						
						Pattern pt = Pattern.compile("^(.*)\\/(.*)\\.png$");
						Matcher mt = pt.matcher(dev.getPictureBw());
						if(mt.find()){
							File ar1 = new File(Environment.getExternalStorageDirectory()+"/LG/device/"+mt.group(2)+".png");
						    if(ar1.exists()){
						    	imageView.setImageBitmap(BitmapFactory.decodeFile(ar1.getAbsolutePath()));
						    }else{
						    	Runnable t = new Runnable() {
								@Override
								public void run() {
									mLoader.DisplayImage(dev.getPictureBw(), imageView);
								}
							};t.run();
						    }
							}
							}
					
				
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    	// Converts 50 dp to pixels, rounding half up; at density 2.0 this is 100 px, so
		    	// each cell is 200 by 200.
		    	int px = (int)(50 * getResources().getDisplayMetrics().density + 0.5f);
		    	imageView.setLayoutParams(new AbsListView.LayoutParams(px*2, px*2));
				return imageView;
			}
	 }
	 
	 /**
	  * Copies between two paths taken relative to the external storage root, only when storage is
	  * writable and the source exists; every exception is swallowed, so the caller gets no signal
	  * of failure.
	  */
	 public void copyFile(String oldPath, String newPath) {
		    try {
		        File sd = Environment.getExternalStorageDirectory();

		        if (sd.canWrite()) {
		            String currentDBPath = sd+oldPath;
		            String backupDBPath = sd+newPath;
		            File currentDB = new File(currentDBPath);
		            File backupDB = new File(backupDBPath);

		            if (currentDB.exists()) {
		                @SuppressWarnings("resource")
						FileChannel src = new FileInputStream(currentDB).getChannel();
		                @SuppressWarnings("resource")
						FileChannel dst = new FileOutputStream(backupDB).getChannel();
		                // Copies src.size() bytes starting at position 0 of the destination.
		                dst.transferFrom(src, 0, src.size());
		                src.close();
		                dst.close();
		            }
		        }
		    } catch (Exception e) {
		    }
		}

	    /**
	     * Extracts every entry of ar under outputDir and keeps both values in fields for run().
	     * Any failure, including an entry that resolves outside outputDir, is rethrown as a
	     * RuntimeException; try-with-resources closes the ZipFile either way.
	     */
	    public void UnZip(File ar,String outputDir) {
	     archive = ar;
	     this.outputDir = outputDir;
	      
	      try (ZipFile zipFile = new ZipFile(archive)) {
	          for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements();) {

	          unzipEntry(zipFile, (ZipEntry) e.nextElement(), this.outputDir);
	       
	          }
	         } catch (Exception e) {
	          throw new RuntimeException(e);
	         }
	    
	     }
	     
	      /**
	       * Extracts again the archive last given to UnZip into the same folder, using the fields
	       * UnZip set; errors are ignored.
	       */
	      public void run() {
	     
	      try {

	         ZipFile zipFile = new ZipFile(archive);
	         for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements();) {

	          unzipEntry(zipFile, (ZipEntry) e.nextElement(), outputDir);
	          

	         }

	      } catch (Exception e) {
	      }

	     
	     }



	/**
	 * Does the same extraction as UnZip, but takes the archive and folder only as arguments and
	 * ignores errors.
	 */
	public void unzipArchive(File archive, String outputDir) {

	      try {
	       ZipFile zipfile = new ZipFile(archive);
	       for (Enumeration<?> e = zipfile.entries(); e.hasMoreElements();) {
	        
	       unzipEntry(zipfile, (ZipEntry) e.nextElement(), outputDir);
	       }
	      } catch (Exception e) {
		      }
	     }

	    /**
	     * Directory entries only create their folder; file entries also create a missing parent,
	     * since an archive need not list a file's directories before the file.
	     */
	    private void unzipEntry(ZipFile zipfile, ZipEntry entry, 
	      String outputDir) throws IOException {

	       if (entry.isDirectory()) {
	       createDir(entryFile(outputDir, entry));
	       return;
	       }

	       File outputFile = entryFile(outputDir, entry);
	       if (!outputFile.getParentFile().exists()) {
	       createDir(outputFile.getParentFile());
	       }

	       BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
	       BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

	       try {
	       IOUtils.copy(inputStream, outputStream);
	       } finally {
	       // The finally block closes both streams even when the copy fails, output first so
	       // buffered bytes are flushed.
	       outputStream.close();
	       inputStream.close();
	       }
	      }
	     

	    /**
	     * Resolves the entry against outputDir and rejects any that escapes it: with base
	     * /sd/x/news, an entry named ../y resolves to /sd/x/y and throws IOException.
	     */
	    private File entryFile(String outputDir, ZipEntry entry) throws IOException {
	       String base = new File(outputDir).getCanonicalPath();
	       File file = new File(outputDir, entry.getName());
	       String path = file.getCanonicalPath();
	       // Comparing against base plus a separator stops a sibling such as /sd/x/news2 from
	       // passing as inside /sd/x/news.
	       if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
	       throw new IOException("Entry is outside of the target dir: " + entry.getName());
	       }
	       return file;
	     }

	    private void createDir(File dir) {
	       // mkdirs also returns false when the folder already exists, so isDirectory decides
	       // whether that counts as a failure.
	       if(!dir.mkdirs() && !dir.isDirectory()) throw new RuntimeException("Can not create dir " + dir);
	     }

		/**
		 * Builds managed dialogs by id. The activity caches each one after its first showDialog,
		 * so a dialog whose text changes must be removed with removeDialog before it is shown
		 * again.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected Dialog onCreateDialog(int id) {
			AlertDialog.Builder adb;
			switch (id) {
			case IDD_LOAD_PROGRESS:
				LoadProgress = new ProgressDialog(this);
				LoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				LoadProgress.setTitle("Загрузка");
				LoadProgress.setMessage("Обновление базы телефонов");
				LoadProgress.setCancelable(false);
				return LoadProgress;
				
			case IDD_DOWN_PROGRESS:
				DownProgress = new ProgressDialog(this);
				DownProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				DownProgress.setTitle("Загрузка");
				DownProgress.setMessage("Загрузка данных...");
				DownProgress.setCancelable(false);
				return DownProgress;
				
			case IDD_UPDATE_PROGRESS:
				UpdateProgress = new ProgressDialog(this);
				UpdateProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				UpdateProgress.setTitle("Загрузка");
				UpdateProgress.setMessage("Обновление данных...");
				UpdateProgress.setCancelable(false);
				return UpdateProgress;

			case IDD_ACTIVE:
				adb = new AlertDialog.Builder(this);
				adb.setTitle("Загрузка");
				adb.setMessage(load);
				adb.setCancelable(false);
				adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the message holds the size of this download, so the dialog is built anew next time
						removeDialog(IDD_ACTIVE);
						showDialog(IDD_DOWN_PROGRESS);
			            // url is read at click time, after onItemClick or the IDD_WIFI handler has
			            // set it.
			            new downloadData().execute(url); 
			            
					}
				});
				adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						removeDialog(IDD_ACTIVE);
						
					}
				});
				return adb.create();
			// downloadData shows this on any failure, including extraction errors, not only on a
			// lost connection.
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
				return adb.create();
				
			// onKeyDown shows this when the back key is pressed.
			case IDD_EXIT:
				adb = new AlertDialog.Builder(this);
				adb.setTitle("Выход");
				adb.setMessage("Действительно выйти?");
				adb.setCancelable(false);
				adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						removeDialog(IDD_ACTIVE);
						
					}
				});
				
				return adb.create();	
				
			case IDD_FP:
				adb = new AlertDialog.Builder(this);
				adb.setTitle("Внимание");
				adb.setMessage("Для работы приложения необходим FlashPlayer. Установить?");
				adb.setCancelable(false);
				adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {				
						removeDialog(IDD_ACTIVE);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Opens the system package installer for an apk file expected in the app
						// folder.
						intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/LG/flash.apk")), "application/vnd.android.package-archive");
						startActivity(intent);
						
					}
				});
				adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						removeDialog(IDD_ACTIVE);
						finish();
					}
				});
				
				return adb.create();
			case IDD_WIFI:
				adb = new AlertDialog.Builder(this);
				adb.setTitle("Загрузка");
				adb.setMessage("Для загрузки рекоммендуется использовать Wifi соединение, продолжить?");
				adb.setCancelable(false);
				adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// onItemClick set lastPos before this dialog appeared; the message and the
						// fields are then filled exactly as in that handler.
						DeviceModel dev = dm.get(lastPos);
							
							int mb = Integer.parseInt(dev.getArchiveSize());
			    			mb = mb/8;
			    			mb = mb/100;
			    			mb = mb/1024;
			    			if(mb>=1){
			    				load = "Вы действительно хотите загрузить "+Integer.toString(mb)+" мб?";
			    			}else{
			    				Double md = (Double.parseDouble(dev.getArchiveSize()))/8;
			        			md = md/100;
			        			md = md/1024;
			        			String ms = Double.toString(md);
			        			load = "Вы действительно хотите загрузить  "+ms.substring(0,Math.min(4,ms.length()))+" мб?";
			    			}
			    			
			
			    			showDialog(IDD_ACTIVE);
			    			pos = lastPos;
							url = dev.getArchive();
			    			name = dev.getName();
					}
				});
				adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						removeDialog(IDD_WIFI);
						
					}
				});
				return adb.create();
				
			default:
				break;
			}
			
			return null;
		}
		
		@Override
		 public boolean onKeyDown(int keyCode, KeyEvent event) {
		     // Back is consumed and replaced by an exit confirmation; other keys keep the default
		     // handling.
		     if (keyCode == KeyEvent.KEYCODE_BACK) {
		         showDialog(IDD_EXIT);
		    	 return true;
		     }

		     return super.onKeyDown(keyCode, event);
		 }

		/**
		 * Last step of the refresh chain: it fetches the contacts archive, extracts it into the
		 * contacts folder and deletes the zip. On success it stores the URL, clears the update
		 * flag and turns the refresh button off.
		 */
		public class downloadCont extends AsyncTask<String, String, String> {
			String surl;
		    @Override
		    protected String doInBackground(String... downloadurl) {

		        try {
		        	surl = downloadurl[0];
		        	File dir = new File(Environment.getExternalStorageDirectory()+"/LG/contacts/");
		        	if(!dir.exists())
		        	      dir.mkdir();
		        	else{
		        		  // delete fails on a non-empty folder, so old contacts files stay and
		        		  // extraction overwrites those with matching names.
		        		  dir.delete();
		        		  dir.mkdir();
		        	}
		        	URL url = new URL(downloadurl[0]);
		            File file = new File(Environment.getExternalStorageDirectory()+"/LG/contacts/arc.zip");

		            if(!file.exists()){
		                  file.createNewFile();
		                  }
		            else{
		                  file.delete();
		                  file.createNewFile();
		                  }

		            URLConnection ucon = url.openConnection();

		            int lengthOfFile = ucon.getContentLength();
		            FileOutputStream fos = new FileOutputStream(file);
		            InputStream is = ucon.getInputStream();

		            byte[] data = new byte[1024];



		            long total = 0;

		            int count;
		            while ((count = is.read(data)) > 0) {

		                  total += count;

		                  int j=(int) ((total*100)/lengthOfFile);
		                  this.publishProgress(""+j);

		                  fos.write(data, 0, count);

		                  }

		            fos.close();
		            is.close();
		            String dr = Environment.getExternalStorageDirectory()+"/LG/contacts/";
		            UnZip(file,dr);
		            // The zip is deleted only after a successful extraction; after a failure the
		            // next run replaces it.
		            file.delete();
		            
		            return "suc";

		             }

		        catch (Exception e) {
		        	e.printStackTrace();
		        	return "no_connection";
		        	
		       	 }

		  }

		 
		  @Override
		    protected void onPostExecute(String result) {
			  super.onPostExecute(result);
			  if(result.equals("no_connection")){
				  // nothing was refreshed: the update stays offered
				  UpdateProgress.dismiss();
				  return;
			  }
			  	final SharedPreferences appSharedPrefs = getSharedPreferences("lg",MODE_PRIVATE);
    		    SharedPreferences.Editor spe = appSharedPrefs.edit();  
    		    spe.putString("contactscache", surl);
    		    // With update cleared, the next onCreate leaves the refresh button without a
    		    // listener.
    		    spe.putBoolean("update", false);
    		    spe.commit();
    		    
    		    UpdateProgress.dismiss();
    		    
    		    // Restores the idle look and disables the button until another refresh is flagged.
    		    upd.setBackgroundResource(R.drawable.refresh);
    		    upd.setEnabled(false);
		  }

		}
		
		/**
		 * Middle step of the refresh chain: it fetches the archive at the newsar URL into the news
		 * folder, extracts it and deletes the zip. Only on success does it start downloadCont with
		 * the contsar URL; UpdateProgress stays open until that task finishes.
		 */
		public class downloadNews extends AsyncTask<String, String, String> {
			String surl;
		    @Override
		    protected String doInBackground(String... downloadurl) {

		        try {
		        	surl = downloadurl[0];
		        	File dir = new File(Environment.getExternalStorageDirectory()+"/LG/news/");
		        	if(!dir.exists())
		        	      dir.mkdir();
		        	else{
		        		  dir.delete();
		        		  dir.mkdir();
		        	}
		        	URL url = new URL(downloadurl[0]);
		            File file = new File(Environment.getExternalStorageDirectory()+"/LG/news/arc.zip");

		            if(!file.exists()){
		                  file.createNewFile();
		                  }
		            else{
		                  file.delete();
		                  file.createNewFile();
		                  }

		            URLConnection ucon = url.openConnection();

		            int lengthOfFile = ucon.getContentLength();
		            FileOutputStream fos = new FileOutputStream(file);
		            InputStream is = ucon.getInputStream();

		            byte[] data = new byte[1024];



		            long total = 0;

		            int count;
		            while ((count = is.read(data)) > 0) {

		                  total += count;

		                  int j=(int) ((total*100)/lengthOfFile);
		                  this.publishProgress(""+j);

		                  fos.write(data, 0, count);

		                  }

		            fos.close();
		            is.close();
		            String dr = Environment.getExternalStorageDirectory()+"/LG/news/";
		            UnZip(file,dr);
		            
		            file.delete();
		            
		            return "suc";

		             }

		        catch (Exception e) {
		        	e.printStackTrace();
		        	return "no_connection";
		        	
		       	 }

		  }

		 
		  @Override
		    protected void onPostExecute(String result) {
			  super.onPostExecute(result);
			  if(result.equals("no_connection")){
				  // nothing was refreshed: the update stays offered
				  UpdateProgress.dismiss();
				  return;
			  }
			  	final SharedPreferences appSharedPrefs = getSharedPreferences("lg",MODE_PRIVATE);
			  	SharedPreferences.Editor spe = appSharedPrefs.edit(); 
			  	// Records which archive the news folder now holds.
			  	spe.putString("newscache", surl);
			  	spe.commit();
    		   
    		   new downloadCont().execute(appSharedPrefs.getString("contsar", ""));
			  
		  }

		}

	/**
	 * Loads the catalog on first run under the LoadProgress spinner. Unlike updateTask, it adds
	 * devices straight into dm during the background step.
	 */
	public class categoryTask extends AsyncTask<String, String, String> {
		    
		    String responseBody;
		    
		    @Override
			protected void onPreExecute() {

				showDialog(IDD_LOAD_PROGRESS);
			}
		
		
		
		  @Override
		  protected String doInBackground(String... params) {
		   try {
		    String url = "http://catalog.example/phones/export.js";
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpGet httpGet = new HttpGet(url);
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		     responseBody = httpClient.execute(httpGet, responseHandler);
		     try{
		        	 
		        	  JSONObject json_data = new JSONArray("["+responseBody+"]").getJSONObject(0);
		        	  JSONArray jArray = new JSONArray("[{"+json_data.getString("mobiles").substring(2,json_data.getString("mobiles").length()-2)+"}]");
		        	  JSONObject json;
		        	  for(int i=0;i<jArray.length();i++)
		        	  {
		        	   json = jArray.getJSONObject(i);
		        	   DeviceModel dev = new DeviceModel();
 				       dev.setName(json.getString("name"));
 				       dev.setPicture(json.getString("picture"));
 				       dev.setPictureBw(json.getString("picture_bw"));
 				       dev.setArchive(json.getString("archive"));
 				       dev.setArchiveSize(json.getString("archive_size"));

 				       try{
		    					dev.setId(json.getString("test_id"));
		    				}catch(Exception e){
		    					e.printStackTrace();
		    				}
 				      
 				       dm.add(dev);
		        	  }
		          }catch(Exception e){
		           e.printStackTrace();
		          }
		    
		   }
		  catch (Exception e)
		   {
		       e.printStackTrace();
		      return "1";
		   }
		   return responseBody;
		  }
		  
		  @Override
		        protected void onPostExecute(String result) {
			  final SharedPreferences appSharedPrefs = getSharedPreferences("lg",MODE_PRIVATE);
			  // On a failed request the list is rebuilt from appcache, which only an earlier
			  // successful run of this task fills.
			  if(result.equals("1")){
				  
				  String appcache = appSharedPrefs.getString("appcache","");

				  try{
			        	 
			        	  JSONObject json_data = new JSONArray("["+appcache+"]").getJSONObject(0);
			        	  JSONArray jArray = new JSONArray("[{"+json_data.getString("mobiles").substring(2,json_data.getString("mobiles").length()-2)+"}]");
			        	  JSONObject json;
			        	  for(int i=0;i<jArray.length();i++)
			        	  {
			        	   json = jArray.getJSONObject(i);
			        	   DeviceModel dev = new DeviceModel();
	 				       dev.setName(json.getString("name"));
	 				       dev.setPicture(json.getString("picture"));
	 				       dev.setPictureBw(json.getString("picture_bw"));
	 				       dev.setArchive(json.getString("archive"));
	 				       dev.setArchiveSize(json.getString("archive_size"));

	 				       try{
			    					dev.setId(json.getString("test_id"));
			    				}catch(Exception e){
			    					e.printStackTrace();
			    				}
	 				       
	 				       dm.add(dev);
			        	  }
			          }catch(Exception e){
			           e.printStackTrace();
			          }
				    
				  
				  
			  }else{
				  SharedPreferences.Editor spe = appSharedPrefs.edit(); 
		        	// appcache and devicecachedata get the same text; devicecache=true makes later
		        	// onCreate calls read the cache instead of running this task.
		        	spe.putString("appcache", result);
		        	spe.putString("devicecachedata", responseBody);
		        	spe.putBoolean("devicecache",true);
		        	spe.commit();
			  }
			  
		    ba = new customAdapter();
		    grid.setAdapter(ba);
		    
		    // Closes the spinner that onPreExecute showed, after the adapter is in place.
		    LoadProgress.dismiss();
		  }
	}
		}

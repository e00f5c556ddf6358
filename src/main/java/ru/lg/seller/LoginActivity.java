/*
 * Runs the login screen: a credentials form prefilled from UserPreference, a bottom tab bar that
 * swaps to other screens, and social-network login links. The login button starts loginTask. Its
 * onPreExecute shows the spinner dialog, doInBackground calls RetrofitRequest.Authorize and saves
 * the token and credentials on success, and onPostExecute picks a message into errorText and
 * rebuilds the result dialog. onCreateDialog reads errorText and sets LoadProgress, so errorText
 * must be assigned, and the spinner shown, before those fields are used.
 */
package ru.lg.seller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.lg.seller.base.UserPreference;
import ru.lg.seller.models.AuthInfo;
import ru.lg.seller.network.RetrofitRequest;

public class LoginActivity extends Activity {
	EditText login;
	EditText pass;
	Button seller;
	
	/**
	 * Dialog ids for showDialog. onCreateDialog builds only IDD_LOAD_PROGRESS and IDD_ERROR and
	 * returns null for any other id.
	 */
	private static final int IDD_LOAD_PROGRESS = 1;
	private static final int IDD_DOWN_PROGRESS = 2;	
	private static final int IDD_ACTIVE = 3;
	private static final int IDD_ERROR = 4;
	private static final int IDD_EXIT = 6;
	 
	/**
	 * Assigned only when onCreateDialog builds IDD_LOAD_PROGRESS. loginTask dismisses it after the
	 * request, so that dialog must have been shown first.
	 */
	ProgressDialog LoadProgress;
	ProgressDialog DownProgress;
	
	String name;
	/**
	 * Message for the IDD_ERROR dialog. It is read once, when onCreateDialog builds that dialog,
	 * so it must be set before showDialog.
	 */
	String errorText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);
	    
	    login = (EditText) findViewById(R.id.editText1);
	    pass = (EditText) findViewById(R.id.editText2);	    
	    
	    // These values are the ones loginTask saved after the last successful authorization.
	    login.setText(UserPreference.getLogin());
	    pass.setText(UserPreference.getPassword());
	    
	    Button prog = (Button) findViewById(R.id.button1);
		prog.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent myIntent = new Intent(LoginActivity.this, DeviceActivity.class);
		        LoginActivity.this.startActivity(myIntent);
		        // The switch has no animation, and finish() drops this screen, so the tabs replace
		        // each other instead of stacking up.
		        overridePendingTransition(0, 0);
		        LoginActivity.this.finish();
		        
		    }
		});			
		
		Button test = (Button) findViewById(R.id.button2);
		test.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent myIntent = new Intent(LoginActivity.this, TestActivity.class);
		        LoginActivity.this.startActivity(myIntent);
		        overridePendingTransition(0, 0);
		        LoginActivity.this.finish();
		    }
		});			
		
		
		Button news = (Button) findViewById(R.id.button3);
		news.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        Intent myIntent = new Intent(LoginActivity.this, NewsActivity.class);
		        LoginActivity.this.startActivity(myIntent);
		        overridePendingTransition(0, 0);
		        LoginActivity.this.finish();
		    }
		});			
		
        Button settings = (Button) findViewById(R.id.button4);
        // The fourth tab gets its highlighted drawable and no listener, marking this screen as the
        // current tab.
        settings.setBackgroundResource(R.drawable.bar4p);
		
		Button loginBtn = (Button) findViewById(R.id.button_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        // A new task is built on each click because an AsyncTask instance can run only
		        // once.
		        new loginTask().execute();
		    }
		});			
	}		
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
	    case IDD_LOAD_PROGRESS:
	      LoadProgress = new ProgressDialog(this);
	      LoadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	      LoadProgress.setTitle("Загрузка");
	      LoadProgress.setMessage("Проверка данных...");
	      LoadProgress.setCancelable(false);
	      return LoadProgress;
	    case IDD_ERROR:
	        AlertDialog.Builder error = new AlertDialog.Builder(this);
	        error.setTitle("Выход");
	        error.setMessage(errorText);
	        error.setNegativeButton("Да", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int arg) {	        	
	        	 // Drops the cached dialog, so the next login attempt builds it again with its own
	        	 // message.
	        	 LoginActivity.this.removeDialog(IDD_ERROR);
	        	 // Settings opens only after a successful authorization. On a failure the user
	        	 // stays on this screen.
	        	 if(UserPreference.isAuth()){
	        		 Intent myIntent = new Intent(LoginActivity.this, SettingsActivity.class);
		        	 LoginActivity.this.startActivity(myIntent);
	        	 }
	          }          
	        });
	        
	        error.setCancelable(true);
	        return error.create();
	    }		
		return null;
	}
	
	/**
	 * The String parameters are not used; the credentials are read straight from the two fields.
	 */
	public class loginTask extends AsyncTask<String, String, AuthInfo> {
	    String responseBody;

	    @Override
	    protected void onPreExecute() {
	        showDialog(IDD_LOAD_PROGRESS);
	    }

        @Override
        protected AuthInfo doInBackground(String... arg0) {
            AuthInfo auth = null;
            try {
                // The password login type is recorded before the request, whether or not it
                // succeeds.
                UserPreference.setAuthType(Constants.Attribute.User.LoginType.PASSWORD);
                // If Authorize throws, the catch leaves auth null. If it returns null,
                // auth.isState() throws inside the try and the task also returns null.
                auth = RetrofitRequest.Authorize(login.getText().toString(), pass.getText().toString());
                System.out.println("RESULT:"+auth);
                if(auth.isState()){
                    // The token and credentials are stored only on success, so a failed attempt
                    // keeps the previously saved ones.
                    UserPreference.setAccessToken(auth.getToken());
                    UserPreference.setLogin(login.getText().toString());
                    UserPreference.setPassword(pass.getText().toString());
                }
                System.out.println("RESULT: "+auth);
            } catch (Exception e) {
                e.printStackTrace();
            }
	        return auth;
	    }

        @Override
        protected void onPostExecute(AuthInfo result) {
            // the message is set when the dialog is made: make it anew for this result
            removeDialog(IDD_ERROR);
            // There are three outcomes. A state of true shows the saved-successfully text, false
            // shows the wrong login/password text, and null (any exception) shows the no-internet
            // text.
            if(result != null && result.isState()){
                errorText = "Данные успешно сохранены!";
                showDialog(IDD_ERROR);
            }else if(result != null && ! result.isState()){
                errorText = "Неверный логин и/или пароль";
                showDialog(IDD_ERROR);
            }else{
                errorText = "Нет соединения с интернетом";
                showDialog(IDD_ERROR);
            }
            // Dismisses the spinner shown in onPreExecute, after the result dialog is already up.
            LoadProgress.dismiss();
        }
	}	
	
	/**
	 * The VK, FB and OK handlers differ only in the auth page passed as the "url" extra to
	 * SocialNetworkActivity. Their public (View) signature is the one an android:onClick layout
	 * attribute needs.
	 */
	public void onClickVK(View v){
	    Intent myIntent = new Intent(this, SocialNetworkActivity.class);
	    myIntent.putExtra("url", "http://seller-training.example/sn/auth/auth_vk.php");
	    this.startActivity(myIntent);
	}
	
	public void onClickFB(View v){
        Intent myIntent = new Intent(this, SocialNetworkActivity.class);
        myIntent.putExtra("url", "http://seller-training.example/sn/auth/auth_fb.php");
        this.startActivity(myIntent);
    }
	
	public void onClickOK(View v){
        Intent myIntent = new Intent(this, SocialNetworkActivity.class);
        myIntent.putExtra("url", "http://seller-training.example/sn/auth/auth_ok.php");
        this.startActivity(myIntent);
    }
}

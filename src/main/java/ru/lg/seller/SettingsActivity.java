/*
 * Main settings screen, which also acts as one tab of a bottom bar. The device, test and news tabs
 * open their screen and close this one, while login, club and contacts open on top of it. The auth
 * state in UserPreference decides whether the login or the exit button is shown. Exit clears that
 * state and relaunches this screen so the choice is made again. A signed-in user whose access
 * rules are not 1 is sent on to PersonalAcceptActivity. The back key asks for confirmation through
 * the managed dialog IDD_EXIT.
 */
package ru.lg.seller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import ru.lg.seller.base.UserPreference;
import ru.lg.seller.features.news.NewsListActivity;

public class SettingsActivity extends Activity {
	private static final int IDD_LOAD_PROGRESS = 1;
	private static final int IDD_DOWN_PROGRESS = 2;
	private static final int IDD_ACTIVE = 3;
	private static final int IDD_ERROR = 4;
	private static final int IDD_EXIT = 6;
	Button seller;
	Button user;
	WebView vv;
	ProgressDialog LoadProgress;
	ProgressDialog DownProgress;

	int pos;
	String name;
	String load;
	File archive;
	String outputDir;
	String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
			System.out.println("AUTH: " + UserPreference.isAuth());
			System.out.println("AUTH: " + UserPreference.getAccessRules());
				// finish() does not return from onCreate, so the buttons below are still wired for
				// this instance even though it is being closed.
				if(UserPreference.isAuth()==true&&UserPreference.getAccessRules()!=1){
					Intent intent = new Intent(getApplicationContext(), PersonalAcceptActivity.class);
					startActivity(intent);
					finish();
				}
		Button switch_attend = (Button) findViewById(R.id.button1);
		switch_attend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						DeviceActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				// Tab switches finish this screen and pass 0,0 to overridePendingTransition so the
				// change has no animation; the login, club and contacts buttons below skip
				// finish(), so back returns here.
				finish();
			}
		});
		Button switch_user = (Button) findViewById(R.id.button2);
		switch_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						TestActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		// тут тебе новости
		Button switch_news = (Button) findViewById(R.id.button3);
		switch_news.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						NewsListActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		Button switch_seller = (Button) findViewById(R.id.button4);
		// button4 stands for this screen in the tab bar, so it only gets the bar4p background and
		// no click listener.
		switch_seller.setBackgroundResource(R.drawable.bar4p);

		Button btn_login = (Button) findViewById(R.id.button_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});

		Button btn_club = (Button) findViewById(R.id.button_add_sale);
		
		btn_club.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The club screen needs a signed-in user; otherwise only a long toast is shown and
				// nothing is opened.
				if(UserPreference.isAuth()==true){
				Intent intent = new Intent(SettingsActivity.this,
						LGClubActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				}
				else {
					Toast.makeText(
							getApplicationContext(),
							"Для участия вам нужно авторизоваться", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		
		Button btn_contacts = (Button) findViewById(R.id.button_contacts);
		btn_contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this,
						ContactActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});

		Button btn_exit = (Button) findViewById(R.id.button_exit);
		btn_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the token to an empty string and setting auth to false signs out; the
				// relaunch of SettingsActivity runs onCreate again, so the check below then shows
				// login instead of exit.
				UserPreference.setAccessToken("");
				UserPreference.setAuth(false);
				Intent intent = new Intent(SettingsActivity.this,
						SettingsActivity.class);
				startActivity(intent);
				finish();
			}
		});
		if (UserPreference.isAuth()) {
			btn_login.setVisibility(View.GONE);
			btn_exit.setVisibility(View.VISIBLE);
		} else {
			btn_login.setVisibility(View.VISIBLE);
			btn_exit.setVisibility(View.GONE);
		}
	}
	
	/* выход (кнопка) */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed (true is returned) so the activity is not closed directly; the exit
			// dialog decides instead.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				showDialog(IDD_EXIT);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
	
		/**
		 * showDialog creates a dialog once per id and reuses it; the "Нет" button calls
		 * removeDialog so the next back press builds a fresh one. Ids other than IDD_EXIT get
		 * null.
		 */
		protected Dialog onCreateDialog(int id) {
			switch (id) {
			case IDD_EXIT:
				// получаем экземпляр AlertDialog
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("Выход");
				ad.setMessage("Действительно выйти?");
				// Not cancelable, so back or an outside tap cannot dismiss it; only the two
				// buttons close it.
				ad.setCancelable(false);

				ad.setPositiveButton("Да", new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int arg1) {
						// finishAffinity closes this activity and those below it in the task that
						// share its affinity, so the whole app stack is closed, not only this
						// screen.
						SettingsActivity.this.finishAffinity();
						SettingsActivity.this.finish();

					}
				});
				ad.setNegativeButton("Нет", new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(IDD_EXIT);
					}
				});
				// ЗАВЕРШАЕМ СОЗДАНИЕ диалога
				return ad.create();
			}
			return null;
		}
}

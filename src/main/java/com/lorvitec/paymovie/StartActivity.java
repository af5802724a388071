/*
 * Launch screen that sets up shared helpers, crash reporting, push registration and the local
 * database, then forwards to HomeActivity. For a logged-in user, onCreate also starts background
 * refreshes of messages, the own profile and two social lists. onResume builds the HomeActivity
 * intent and copies push extras into it only for MESSAGE pushes. It opens HomeActivity at once
 * when Helper.isAppAlive is set, or after a 2000 ms delay otherwise. onPause cancels a pending
 * delayed hand-over.
 */
package com.lorvitec.paymovie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.lorvitec.core.Helper;
import com.lorvitec.paymovie.chat.ChatDataManager;
import com.lorvitec.paymovie.user.SelfUser;
import com.lorvitec.paymovie.user.UserDataManager;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class StartActivity extends Activity {
	private View logoView;
	private Runnable splash;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the status bar visible on this screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.start);
		
		logoView = findViewById(R.id.logoLayout);
		
		// Helper is given this context before the helper, database and preference calls below.
		Helper.getInstance(this);
		Helper.setTag(Constants.TAG);
		Helper.setPackageName("com.lorvitec.paymovie");
		Helper.generateAppUUID();
		Helper.setDebugMode(Constants.DEBUG);
		
		// Crash reporting starts only when Constants.DEBUG is false.
		if (!Constants.DEBUG)
			Fabric.with(this, new Crashlytics());
		
		GcmHelper.registGcm(this);
		DBManager.init(Helper.INTERNAL_PATH, "paymovie.db");
		Helper.logD("get db " + DBManager.get());
		// Stores the device's ANDROID_ID as a preference under "androidDeviceID".
		String androidDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Helper.setPreference("androidDeviceID", androidDeviceID);
		APIManager.getFBAccessToken().silence().run(this);
		GcmHelper.registGcm(this);
		
		// Background refreshes run only once login is complete.
		if(SelfUser.get().isLoginCompleted()) {
			reloadData();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		String gcmPushName = "";
		int gcmPushTarget = 0;
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			// Missing extras default to "" and 0, and an empty name skips push forwarding.
			gcmPushName = bundle.getString("PUSH_TYPE_NAME", "");
			gcmPushTarget = bundle.getInt("PUSH_TARGET_ID", 0);
		}
		
		final Intent intent = new Intent().setClass(this, HomeActivity.class);
		
		if(!gcmPushName.equals("")) {
			GcmIntentService.GCM_PUSH_TYPE gcmPushType = GcmIntentService.GCM_PUSH_TYPE.getType(gcmPushName);
			// Names that getType does not recognize yield null and are ignored.
			if(gcmPushType != null) {
				switch(gcmPushType) {
				// Only MESSAGE pushes pass the name and target id on to HomeActivity; other types
				// open it without them.
				case MESSAGE:
					intent.putExtra("PUSH_TYPE_NAME", gcmPushName);
					intent.putExtra("PUSH_TARGET_ID", gcmPushTarget);
					break;
				default:
					break;
				}
			}
		}
		
		// If HomeActivity is already in the task, CLEAR_TOP finishes the activities above it
		// instead of adding another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// When isAppAlive is set, the splash is skipped with no animation; otherwise the logo
		// stays for 2000 ms before the hand-over.
		if(Helper.isAppAlive) {
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);		// disable transition
		} else {
			splash = new Runnable() {		// splash screen
				@Override
				public void run() {
					startActivity(intent);
					finish();
				}
			};
			Helper.handler.postDelayed(splash, 2000);
		}
	}

	public void reloadData() {
		// Messages are requested using ChatDataManager's lastGetMessageTime; none of the four
		// requests passes a callback.
		APIManager.getMessages(ChatDataManager.get().lastGetMessageTime, null).silence().run();
		APIManager.getSelfUser(null).silence().run();
		APIManager.getSocialUserList(UserDataManager.SOCIAL_MODE.MY_INTEREST, null).silence().run();
		APIManager.getSocialUserList(UserDataManager.SOCIAL_MODE.BLOCK, null).silence().run();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the splash drops its hand-over; onResume posts it again.
		Helper.handler.removeCallbacks(splash);
	}
}

/*
 * Receives an Intent carrying push notification extras, logs them, and forwards that same Intent
 * to the app's MainActivity. Before forwarding, it copies the message, URI and app id under this
 * class's own extra keys, then closes itself. Both onCreate and onNewIntent go through
 * notifyMainActivity, so a fresh launch and a re-delivery to an existing instance are handled the
 * same way. The activity never sets any content of its own.
 */
package com.calritro.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.calritro.tools.LogUtil;

public class PushActivity extends Activity {
	private static final String TAG = LogUtil.makeLogTag(PushActivity.class);
	/**
	 * Extra keys MainActivity reads: PUSH_DATA holds the notification message, PUSH_EXTRA the URI
	 * and PUSH_APP_ID the app id.
	 */
	public final static String PUSH_DATA = "push_data";
	public final static String PUSH_APP_ID = "app_id";
	public final static String PUSH_EXTRA = "push_extre";

	TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		notifyMainActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onNewIntent does not replace what getIntent() returns, so the new Intent is passed
		// straight through.
		notifyMainActivity(intent);
	}

	/**
	 * The incoming Intent object is reused rather than rebuilt, so every original NOTIFICATION_*
	 * extra reaches MainActivity alongside the three copied keys. Any missing extra is read as
	 * null and forwarded as null.
	 */
	private void notifyMainActivity(Intent intent) {
		String notificationId = intent.getStringExtra("NOTIFICATION_ID");
		String notificationApiKey = intent.getStringExtra("NOTIFICATION_API_KEY");
		String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
		String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
		String notificationUri = intent.getStringExtra("NOTIFICATION_URI");
		String notificationApp = intent.getStringExtra("NOTIFICATION_APP");
		String notificationAppId = intent.getStringExtra("NOTIFICATION_APP_ID");
	
		Log.d(TAG, "notificationId="+notificationId);
		Log.d(TAG, "notificationApiKey="+notificationApiKey);
		Log.d(TAG, "notificationTitle="+notificationTitle);
		Log.d(TAG, "notificationMessage="+notificationMessage);
		Log.d(TAG, "notificationUri="+notificationUri);
		Log.d(TAG, "notificationApp="+notificationApp);
		Log.d(TAG, "notificationAppId="+notificationAppId);

		ComponentName componentName = new ComponentName(
				this.getPackageName(),
				"com.calritro.tinyshop.MainActivity");
				//这个参数是要启动的Activity 
		intent.setComponent(componentName); 
		// With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task is brought forward
		// and gets this Intent through its onNewIntent instead of a second instance being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		//往MainActivity传一些值
		intent.putExtra(PushActivity.PUSH_DATA, notificationMessage);
		intent.putExtra(PushActivity.PUSH_EXTRA, notificationUri);
		intent.putExtra(PushActivity.PUSH_APP_ID, notificationAppId);
		startActivity(intent);  
		// Finishing right after startActivity keeps this pass-through activity off the back stack.
		finish();
	}
}

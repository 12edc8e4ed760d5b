/*
 * Handles two broadcasts: a show-notification action suffixed with this package's name, and boot
 * completed. For a notification, the receiver reads the message extras and checks whether this
 * process is in the foreground. It then reads the "pt" field of the JSON in NOTIFICATION_REST to
 * choose among three paths: relay the message as an ACTION_SEND_MESSAGE_TO_JS broadcast, have
 * AudioService speak text, or show it through Notifier. On boot it gives a ServiceManager the
 * launcher icon and starts its service.
 */
package org.elderen.client;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calritro.push.PushActivity;
import com.calritro.service.AudioService;
import com.calritro.tinyshop.MainActivity;
import com.calritro.tinyshop.R;

import org.json.JSONObject;

public final class OwnReceiver extends BroadcastReceiver
{
	private static final String LOGTAG = LogUtil.makeLogTag(OwnReceiver.class);

	public OwnReceiver()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(LOGTAG, "OwnReceiver.onReceive()..." + context.getPackageName());
		// A null action matches neither branch, because both comparisons call equals on the
		// constant string.
		String action = intent.getAction();
		Log.d(LOGTAG, "action=" + action);
		
		// 当有通知消息到来时，显示通知
		if (("org.elderen.calritro.SHOW_NOTIFICATION." + context.getPackageName())
				.equals(action))
		{
			// 获取消息参数
			String notificationId = intent.getStringExtra("NOTIFICATION_ID");
			String notificationApiKey = intent.getStringExtra("NOTIFICATION_API_KEY");
			String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
			String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
			String notificationUri = intent.getStringExtra("NOTIFICATION_URI");
			String notificationApp = intent.getStringExtra("NOTIFICATION_APP");
			String notificationRest = intent.getStringExtra("NOTIFICATION_REST");
			Log.d(LOGTAG, "notificationId=" + notificationId);
			Log.d(LOGTAG, "notificationApiKey=" + notificationApiKey);
			Log.d(LOGTAG, "notificationTitle=" + notificationTitle);
			Log.d(LOGTAG, "notificationMessage=" + notificationMessage);
			Log.d(LOGTAG, "notificationUri=" + notificationUri);
			Log.d(LOGTAG, "notificationApp=" + notificationApp);
			Log.d(LOGTAG, "notificationRest=" + notificationRest);					
			// Foreground state decides between a system notification (background) and delivery
			// inside the app (foreground).
			boolean isForeground = isAppOnForeground(context);
			Log.d(LOGTAG, "OwnReceiver.onReceive() isForeground=" + isForeground);
			String speechText = null;
			// Without the JSON extra, only a background message produces a notification; a
			// foreground one is dropped.
			if (notificationRest != null)
			{
				try
				{
					JSONObject jsonObject = new JSONObject(notificationRest);
					// The null fallback makes a missing "pt" key yield null, which the checks
					// below guard against before calling equals.
					String pt=jsonObject.optString("pt", null);
					// A "pt" of "2" is relayed into the app whether or not it is in the
					// foreground.
					if ((pt!=null) && pt.equals("2")) {
						String appId = intent.getStringExtra("NOTIFICATION_APP_ID");
						Intent sendIntent = new Intent(MainActivity.ACTION_SEND_MESSAGE_TO_JS);
						sendIntent.putExtra(PushActivity.PUSH_DATA, notificationMessage);
						sendIntent.putExtra(PushActivity.PUSH_EXTRA, notificationUri);
						sendIntent.putExtra(PushActivity.PUSH_APP_ID, appId);						
						// Restricting the broadcast to this package keeps other apps' receivers
						// from getting the message.
						sendIntent.setPackage(context.getPackageName());
						context.sendBroadcast(sendIntent);						
					} else if ((pt!=null) && pt.equals("1")) {
						// A "pt" of "1" acts only in the background; in the foreground nothing is
						// shown or relayed.
						if(!isForeground){											
							String voiceBroadcast = jsonObject.optString("voiceBroadcast", null);
							// Speech starts only when "voiceBroadcast" is "1" and "speechText" is
							// present; AudioService receives the text under "AudioMessage".
							if((voiceBroadcast!=null)&&voiceBroadcast.equals("1")) {
								speechText = jsonObject
										.optString("speechText", null);
								Log.d(LOGTAG, "speechText=" + speechText);					
								if (speechText != null)
								{								
									Intent i = new Intent(context, AudioService.class);
									i.putExtra("AudioMessage", speechText);
									context.startService(i);
								}
							}														
							// 显示通知
							Notifier notifier = new Notifier(context);
						    notifier.notify(notificationId, notificationApiKey,
									notificationTitle, notificationMessage, notificationUri, notificationApp);							
						}						
					} else {
						// Any other or missing "pt" mixes both paths: the background gets speech
						// and a notification as for "1", and the foreground gets the relay as for
						// "2".
						if(!isForeground){
							String voiceBroadcast = jsonObject.optString("voiceBroadcast", null);
							if((voiceBroadcast!=null)&&voiceBroadcast.equals("1")) {								
								speechText = jsonObject
										.optString("speechText", null);
								Log.d(LOGTAG, "speechText=" + speechText);					
								if (speechText != null)
								{								
									Intent i = new Intent(context, AudioService.class);
									i.putExtra("AudioMessage", speechText);
									context.startService(i);
								}																			
							}							
							// 显示通知
							Notifier notifier = new Notifier(context);
						    notifier.notify(notificationId, notificationApiKey,
									notificationTitle, notificationMessage, notificationUri, notificationApp);							
						} else {
							Intent sendIntent = new Intent(MainActivity.ACTION_SEND_MESSAGE_TO_JS);
							sendIntent.putExtra(PushActivity.PUSH_DATA, notificationMessage);
							sendIntent.putExtra(PushActivity.PUSH_EXTRA, notificationUri);
							String appId = intent.getStringExtra("NOTIFICATION_APP_ID");
							sendIntent.putExtra(PushActivity.PUSH_APP_ID, appId);							
							sendIntent.setPackage(context.getPackageName());
							context.sendBroadcast(sendIntent);
						}
					}									
				}
				catch (Exception e)
				{
					// A malformed JSON string or any later failure is only logged, so that message
					// produces no notification or relay.
					e.printStackTrace();					
					Log.d(LOGTAG, "OwnReceiver Exception:" + e.getMessage());
				}
			}
			else
			{
				if(!isForeground){
				// 显示通知
				Notifier notifier = new Notifier(context);
			     notifier.notify(notificationId, notificationApiKey,
						notificationTitle, notificationMessage, notificationUri, notificationApp);
				}
			}
		}
		// 当开机启动时，启动服务
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			// The icon is set before startService so the service is configured by the time it
			// starts.
			ServiceManager serviceManager = new ServiceManager(context);
			serviceManager.setNotificationIcon(R.mipmap.ic_launcher);
			serviceManager.startService();
		}	
	}
	
	/**
	 * getMyMemoryState fills in the importance of the calling process, and only
	 * IMPORTANCE_FOREGROUND counts, so any lower importance returns false.
	 */
	private boolean isAppOnForeground(Context context) {
	    // Checks whether this app's process is in the foreground (a screen of it is on top)
	    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
	    ActivityManager.getMyMemoryState(process);
	    if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
	    {  
	        return true;  
	    }  
	 
	    return false;  
	}  

}

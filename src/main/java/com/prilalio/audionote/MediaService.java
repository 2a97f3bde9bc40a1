package com.prilalio.audionote;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.prilalio.audionote.lite.R;

import java.util.Timer;

/**
 * Keeps the process alive while audio plays or records; in the foreground with a notification
 * while recording. AutoStopTask stops it once the engine is idle.
 */
public class MediaService extends Service {
	static boolean foregroundMode = false;
	/** The engine that AutoStopTask checks. */
	MediaEngine recorder;
	private Timer timer;

	@Override
	public void onCreate() {
		super.onCreate();
		recorder = MediaEngine.getInstance();
		timer = new Timer();
		timer.schedule(new AutoStopTask(this, this), 2000, 2000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (foregroundMode) {
			Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.recording))
				.build();
			startForeground(1, notification);
		} else {
			stopForeground(true);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MediaServiceBinder(this);
	}

	/** Safe to run twice: AutoStopTask calls it before stopSelf. */
	@Override
	public synchronized void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			stopForeground(true);
			super.onDestroy();
		}
	}
}

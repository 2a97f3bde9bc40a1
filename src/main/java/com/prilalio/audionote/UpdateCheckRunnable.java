package com.prilalio.audionote;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class UpdateCheckRunnable implements Runnable {

	final UpdateChecker checker;

	UpdateCheckRunnable(UpdateChecker checker) {
		this.checker = checker;
	}

	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// The URL depends on the amazon flag passed to UpdateChecker; the setting
			// audionote.notices can point at another server.
			String notices = System.getProperty("audionote.notices", "http://updates.example/notify/");
			HttpGet httpGet = checker.amazon ? new HttpGet(
					notices + "audionote-android-amazon.txt")
					: new HttpGet(
							notices + "audionote-android.txt");
			HttpResponse response = httpClient.execute(httpGet);
			// The listener is called only on HTTP 200. Any other status, and any exception,
			// produces no callback.
			if (response.getStatusLine().getStatusCode() == 200) {
				String message = EntityUtils.toString(response.getEntity(),
						"UTF-8");
				// The callback runs on this background thread, not on the UI thread.
				if (checker.listener != null)
					checker.listener.onUpdateReceived(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the connection, whatever the answer was.
			httpClient.getConnectionManager().shutdown();
		}

	}

}

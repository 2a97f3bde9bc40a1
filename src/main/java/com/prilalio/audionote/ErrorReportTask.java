/*
 * Sends the pending crash report to an error-reporting endpoint as a URL-encoded HTTP POST. It
 * takes AudioNoteApplication.pendingError, renders its stack trace and clears the field, then
 * posts that trace with the app version, device model and OS release. Any failure, including
 * having no pending error, is caught and only printed, so running the task does not throw.
 */
package com.prilalio.audionote;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.prilalio.util.Version;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

class ErrorReportTask implements Runnable {
	
	@Override
	public void run() {
		try {
			StringWriter stackTrace = new StringWriter();
			// The error is read and cleared under the NoteActivity.class lock so it is reported
			// once; this excludes only writers that lock the same class.
			synchronized(NoteActivity.class) {
				AudioNoteApplication.pendingError.printStackTrace(new PrintWriter(stackTrace));
				AudioNoteApplication.pendingError = null;
			}
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// The endpoint can be overridden with the audionote.reports system property.
			HttpPost httppost = new HttpPost(System.getProperty("audionote.reports",
				"http://www.vendor.example/cgi-bin/android_error_reporter.php"));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("package_name", "AudioNote"));
			nameValuePairs.add(new BasicNameValuePair("package_version", Version.CURRENT.toString()));
			nameValuePairs.add(new BasicNameValuePair("phone_model", Build.MANUFACTURER + " " + 
				Build.MODEL));
			nameValuePairs.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
			nameValuePairs.add(new BasicNameValuePair("stacktrace", stackTrace.toString()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			try {
				httpclient.execute(httppost);
			} finally {
				// Shutting the connection manager down in finally releases the connection whether
				// execute succeeds or throws.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}

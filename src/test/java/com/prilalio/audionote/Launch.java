package com.prilalio.audionote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.prilalio.audionote.lite.NoteActivityLite;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts an activity the way the host does and writes a PNG of its window to target/screen.png.
 * Run on request only: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 * [-Dactivity=com.prilalio.audionote.NoteActivity]; the launcher, NoteActivityLite, by default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		String name = System.getProperty("activity");
		// The device's storage card is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		Intent intent = null;
		if (!NoteActivity.class.isAssignableFrom(type)) {
			// The browser and the pickers are opened from the note screen, with its folder.
			Robolectric.buildActivity(NoteActivityLite.class).setup();
			intent = new Intent().putExtra("folder", NoteManager.getCurrentPath());
		}
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Let the screen settle as a device would in its first second.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(name + ": title '" + activity.getTitle() + "', finishing " + activity.isFinishing());
	}
}

/*
 * Drives the app's launcher activity under Robolectric and checks its platform-facing methods: the
 * system-UI and window state, device and storage queries, and movie playback. launch and build are
 * shared with the other test classes. build finds the activity class through the launch intent of
 * jp.gr.campus.kmh, so the tests follow whichever MalieActivity subclass the manifest names. await
 * polls a condition every 20 ms for up to 10 s and fails the test on timeout. It never runs the
 * main looper itself, so a condition that needs posted work must idle the looper on its own. Each
 * test starts a fresh activity.
 */
package jp.gr.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	// Starts the app as the launcher would: its launcher activity, created, started, resumed and focused.
	static ActivityController<? extends MalieActivity> launch() throws Exception {
		// Focus is delivered only after setup, so any work the activity does when its window gains
		// focus has run before a test reads its state.
		return build().setup().windowFocusChanged(true);
	}

	// The launcher activity of the app, resolved from the manifest, before it is created.
	static ActivityController<? extends MalieActivity> build() throws Exception {
		// If the manifest gives this package no launcher activity, the intent is null and the next
		// line throws a NullPointerException.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.gr.campus.kmh");
		// asSubclass throws ClassCastException if the launcher class is not a MalieActivity.
		Class<? extends MalieActivity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(MalieActivity.class);
		// The launch intent itself is passed on, so getIntent inside the activity sees what a real
		// launch would give.
		return Robolectric.buildActivity(activity, intent);
	}

	// Waits for what the activity's worker threads do.
	static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The deadline is checked only after the condition has failed, so a condition already
			// true returns at once even after the deadline.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void start() throws Exception {
		ActivityController<? extends MalieActivity> controller = launch();
		MalieActivity activity = controller.get();
		View decor = activity.getWindow().getDecorView();
		int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Only the three immersive bits are compared; any other visibility flags the activity sets
		// are ignored.
		assertEquals(immersive, decor.getSystemUiVisibility() & immersive);

		// Clearing every flag plays the part of the system showing its bars. The wait idles the
		// main looper on each poll so the activity's posted reaction can run.
		decor.setSystemUiVisibility(0);
		await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return activity.isShowNavigationBar();
		});
		Rect frame = new Rect();
		decor.getWindowVisibleDisplayFrame(frame);
		Rect rect = new Rect();
		activity.getWindowRect(rect);
		// The test expects getWindowRect to report exactly the decor's visible display frame.
		assertEquals(frame, rect);

		activity.setKeepScreen(true);
		// The looper is idled before each read of the window flags, so a change that setKeepScreen
		// posts has been applied.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.setKeepScreen(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric recreates the activity on a configuration change unless the manifest
		// declares that change as handled. assertSame therefore requires the orientation change to
		// reach the same instance.
		assertSame(activity, controller.configurationChange(landscape).get());

		// No market answers the bind, yet the bind is released.
		controller.destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void deviceFacts() throws Exception {
		MalieActivity activity = launch().get();
		ShadowStatFs.registerStats("/data/game", 1000, 300, 250);
		// ShadowStatFs uses 4096-byte blocks. The expected 250 × 4096 = 1,024,000 comes from the
		// available count (250), not the free count (300).
		assertEquals(250L * 4096, activity.getFreeDiskSpace("/data/game"));
		assertEquals("1.0", activity.getVersionName());
		assertEquals(Build.VERSION.SDK_INT, activity.getAPILevel());
		// The ampersands on both sides require MODEL to sit between other fields of the info
		// string, not at its end.
		assertTrue(activity.getInfo().contains("&MODEL=" + Build.MODEL + "&"));
	}

	@Test
	public void storage() throws Exception {
		MalieActivity activity = launch().get();
		String dir = activity.getExternalFilesDir();
		assertEquals(activity.getExternalFilesDir(null).getPath(), dir);
		// Here getExternalDir is expected to give an empty string, not null.
		assertEquals("", activity.getExternalDir());

		File saved = new File(dir, "save.dat");
		// createNewFile returns true only for a new file, which relies on a fresh files folder in
		// each test.
		assertTrue(saved.createNewFile());
		assertTrue(activity.exists(saved.getPath()));
		String moved = dir + "/save2.dat";
		assertTrue(activity.renameTo(saved.getPath(), moved));
		assertFalse(activity.exists(saved.getPath()));
		assertTrue(activity.exists(moved));
		// Renaming a source that no longer exists is expected to return false rather than throw.
		assertFalse(activity.renameTo(saved.getPath(), dir + "/save3.dat"));
	}

	@Test
	public void movie() throws Exception {
		MalieActivity activity = launch().get();
		String url = "/sdcard/op.mp4";
		// ShadowMediaPlayer rejects a data source with no registered info. This one gets a 5000 ms
		// length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// 7 is the key the movie is stored under in the activity's _movies map, which is read
		// below.
		activity.createMovie(7);
		activity.openMovie(7, url, false);
		activity.playMovie(7);
		assertTrue(activity.isPlayingMovie(7));
		activity.setVolumeMovie(7, 0.5f);
		activity.updateMovie(7);
		activity.stopMovie(7);
		assertFalse(activity.isPlayingMovie(7));
		// The player and surface are read before releaseMovie, so the objects checked afterwards
		// are the ones that call released.
		Object movie = ((Map<?, ?>) field(activity, "_movies")).get(7);
		MediaPlayer player = (MediaPlayer) field(movie, "_mediaPlayer");
		Surface surface = (Surface) field(movie, "_surface");
		activity.releaseMovie(7);
		// END is the state ShadowMediaPlayer records once release has been called on the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(surface.isValid());
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields the runtime class itself declares, not inherited ones,
		// and throws NoSuchFieldException otherwise.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}

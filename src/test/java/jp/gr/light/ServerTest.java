/*
 * Runs the activity's network calls, the version check and the serial-code download, against
 * StudioServer. Each round queues an answer before the call starts and then waits for the
 * activity's status to leave its busy value. It then takes the recorded request to check the path
 * and headers. In these tests the version status is 0 while busy, 1 on success and 2 on any
 * failure. The serial status is 2 while busy, then 3 on an HTTP error, 4 on cancel, 5 for a saved
 * image, 6 for ok, 7 for ok with a supporter and 8 for a refusal.
 */
package jp.gr.light;

import static jp.gr.light.AppTest.await;
import static jp.gr.light.AppTest.launch;
import static jp.gr.light.StudioServer.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	private StudioServer studio;
	private MalieActivity activity;

	@Before
	public void start() throws Exception {
		// The server is built before launch, so its proxy and trust settings are already in place
		// when the activity first connects.
		studio = new StudioServer();
		activity = launch().get();
	}

	@After
	public void stop() throws Exception {
		studio.server.shutdown();
	}

	@Test
	public void versionCheck() throws Exception {
		// versionName 1.2 is above the app's 1.0, so isAppVersionUp is expected to be true. The
		// two data entries are read back by index.
		studio.answer(json("{\"versionName\":\"1.2\",\"versionCode\":3,"
				+ "\"appURL\":\"https://www.studio.example/app/kmh\",\"data\":["
				+ "{\"URL\":\"https://www.studio.example/data/a.dat\",\"size\":1024,\"MD5\":\"0cc175b9c0f1b6a831c399e269772661\"},"
				+ "{\"URL\":\"https://www.studio.example/data/b.dat\",\"size\":2048,\"MD5\":\"92eb5ffee6ae2fec3ad71c777531578f\"}]}")
				.addHeader("Set-Cookie", "session=abc123"));
		activity.versionCheck();
		await(() -> activity.getVersionStatus() != 0);
		assertEquals(1, activity.getVersionStatus());
		assertTrue(activity.isAppVersionUp());
		assertEquals("1.2", activity.getUpdateVersionName());
		assertEquals(2, activity.getDataCount());
		assertEquals("https://www.studio.example/data/b.dat", activity.getDataURL(1));
		assertEquals(2048, activity.getDataSize(1));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", activity.getDataMD5(0));
		// The cookie from this answer is stored. The first request carried none, and the next one
		// is expected to send it back.
		assertEquals("session=abc123", activity.getCookie());
		RecordedRequest request = studio.request();
		assertEquals("/app/version6.php", request.getPath());
		// The version request names the app's package in From and the device model in User-Agent.
		assertEquals("jp.gr.campus.kmh", request.getHeader("From"));
		assertEquals(Build.MODEL, request.getHeader("User-Agent"));
		assertNull(request.getHeader("Cookie"));

		activity.openAppURL();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("https://www.studio.example/app/kmh"), store.getData());

		studio.answer(new MockResponse().setResponseCode(403));
		activity.versionCheck();
		await(() -> activity.getVersionStatus() != 0);
		// As with the items state, each round's await relies on versionCheck putting the status
		// back to 0 first. A 403, a non-JSON body under a JSON content type and a 500 all end in
		// 2.
		assertEquals(2, activity.getVersionStatus());
		assertEquals("session=abc123", studio.request().getHeader("Cookie"));

		studio.answer(json("<html>maintenance</html>"));
		activity.versionCheck();
		await(() -> activity.getVersionStatus() != 0);
		assertEquals(2, activity.getVersionStatus());

		studio.answer(new MockResponse().setResponseCode(500));
		activity.versionCheck();
		await(() -> activity.getVersionStatus() != 0);
		assertEquals(2, activity.getVersionStatus());
	}

	@Test
	public void serialCodeFromDialog() throws Exception {
		activity.inputSerial();
		// The dialog is shown through the main looper, so it exists only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("シリアルコード入力", shadowOf(dialog).getTitle().toString());
		assertEquals("お手持ちのシリアルコードを入力して下さい。", shadowOf(dialog).getMessage().toString());
		EditText code = (EditText) shadowOf(dialog).getView();
		// Only the input class is compared, so any text variation flags are allowed.
		assertEquals(InputType.TYPE_CLASS_TEXT, code.getInputType() & InputType.TYPE_MASK_CLASS);
		code.setText("KMH0123");
		// The answer is queued before the click because the click itself starts the request.
		studio.answer(json("{\"result\":\"ok\",\"supporter\":\"S-77\"}"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> activity.getSerialStatus() != 2);
		assertEquals(7, activity.getSerialStatus());
		RecordedRequest request = studio.request();
		assertEquals("/app/serial2.php?code=KMH0123", request.getPath());
		// The serial request sends a different From value than the version check.
		assertEquals("jp.gr.light.dcs.appichiba", request.getHeader("From"));

		activity.inputSerial();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling makes no request: no answer is queued, and status 4 is expected right after
		// idling, with no wait.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, activity.getSerialStatus());
	}

	@Test
	public void serialAnswers() throws Exception {
		// A refusal is expected to give status 8 and expose the server's message through
		// getErrorMessage.
		assertEquals(8, serial(json("{\"result\":\"ng\",\"message\":\"使用済みのコードです\"}")));
		assertEquals("使用済みのコードです", activity.getErrorMessage());

		assertEquals(6, serial(json("{\"result\":\"ok\"}")));

		byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
		// An image/jpeg attachment is expected to give status 5. The body is saved byte for byte
		// under the name given in Content-disposition, in the Pictures folder of the app's
		// external files.
		assertEquals(5, serial(new MockResponse().addHeader("Content-type", "image/jpeg")
				.addHeader("Content-disposition", "attachment; filename=wall.jpg").setBody(new Buffer().write(image))));
		File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "wall.jpg");
		assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
		ContentResolver gallery = activity.getContentResolver();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(gallery).getInsertStatements().get(0).getUri());
		// The gallery row is read back and its stream compared, so the entry holds the same bytes
		// as the file.
		Cursor entry = gallery.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(entry.moveToFirst());
		Uri picture = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				entry.getLong(entry.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
		entry.close();
		try (InputStream stored = gallery.openInputStream(picture)) {
			assertArrayEquals(image, stored.readAllBytes());
		}
		activity.openDownloadFile();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(saved), view.getData());

		// A file name with parent-directory segments is answered with plain status 6, and nothing
		// named escape.jpg may appear one level above the external files folder.
		assertEquals(6, serial(new MockResponse().addHeader("Content-type", "image/jpeg")
				.addHeader("Content-disposition", "attachment; filename=../../../escape.jpg").setBody("x")));
		assertFalse(new File(activity.getExternalFilesDir(null).getParentFile(), "escape.jpg").exists());

		// An HTTP 403 on the serial request gives status 3.
		assertEquals(3, serial(new MockResponse().setResponseCode(403)));
	}

	private int serial(MockResponse answer) throws Exception {
		studio.answer(answer);
		// serialCode is set directly, so downloadSerial runs without the dialog.
		activity.serialCode = "KMH0123";
		activity.downloadSerial();
		await(() -> activity.getSerialStatus() != 2);
		// Consumes this round's recorded requests, so the next round's request() call returns its
		// own.
		studio.request();
		return activity.getSerialStatus();
	}
}

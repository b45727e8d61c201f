package com.example.m3kaoqin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import stubs.SchoolServer;

/** Log in, sync, upload, switch school and self-update against the stand-in server on port 80. */
@RunWith(RobolectricTestRunner.class)
public class SchoolServerJobsTest {
	/**
	 * Shared by every test in the class, so requests and records pile up across tests; the tests
	 * read only the last record or check that a request is contained.
	 */
	private static SchoolServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SchoolServer(Paths.get("stubs/server-data.json"), 80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	private MainActivity launch() throws Exception {
		return Kiosk.launch(new File(tmp.getRoot(), "card"));
	}

	/**
	 * The where text and its args go into a select on user, and the cursor is closed before the
	 * count is returned; a where of "1" counts every row.
	 */
	private static int users(String where, String... args) {
		Cursor cs = MainActivity.dbh.getReadableDatabase().rawQuery("select * from user where " + where, args);
		int n = cs.getCount();
		cs.close();
		return n;
	}

	@Test
	public void loginSavesAndShowsTheSchoolThenSyncsItsPeople() throws Exception {
		MainActivity a = launch();
		// With no saved login, launch shows the login prompt toast first.
		assertTrue(ShadowToast.showedToast("请先登录"));
		Kiosk.login(a, "school1", "123456");
		// Waits on the sync toast; by then the login toast, prefs and user rows must all be in
		// place.
		Kiosk.waitFor(10, () -> ShadowToast.showedToast("同步完成"));
		assertTrue(ShadowToast.showedToast("登录成功"));
		assertEquals("1001", prefs().getString("Member_Uid", null));
		assertEquals("school1", prefs().getString("UserName", null));
		assertEquals("第一实验小学", Kiosk.text(a, R.id.school_name));
		assertEquals("本周五举行春季运动会", Kiosk.text(a, R.id.school_news_body));
		// One teacher (Usertype 1) with that card, two pupils (Usertype 2), and three rows in all,
		// from the first school's entry in the data file.
		assertEquals(1, users("Name = ? and Usertype = 1 and Card = ?", "王老师", "10597059"));
		assertEquals(2, users("Usertype = 2"));
		assertEquals(3, users("1"));
	}

	@Test
	public void wrongSavedPasswordShowsTheServersStatusAndForgetsTheLogin() throws Exception {
		// A saved login with a wrong password: the check at launch gets the server's error status,
		// which the kiosk must toast before dropping UserName and Member_Uid.
		prefs().edit().putString("UserName", "school1").putString("Password", "bad").putString("Member_Uid", "1001").commit();
		launch();
		Kiosk.waitFor(10, () -> ShadowToast.showedToast("用户名或密码错误"));
		assertNull(prefs().getString("UserName", null));
		assertNull(prefs().getString("Member_Uid", null));
	}

	@Test
	public void swipeRecordIsUploadedWithItsPhotoThenDeleted() throws Exception {
		MainActivity a = launch();
		// A test swipe goes through the real upload: first a toast, then a server record, and then
		// the row and its photo are removed.
		a.findViewById(R.id.cssk).performClick();
		Kiosk.waitFor(10, () -> ShadowToast.showedToast("上传完成 id:7468354, UID:733"));
		// The last record is used, since earlier tests in this class may have added others.
		Map<String, String> record = server.records.get(server.records.size() - 1);
		assertEquals("733", record.get("memberUid"));
		assertTrue(record.get("icDateTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(record.get("picData").length() > 0);
		Kiosk.waitFor(10, () -> MainActivity.dbh.getReadableDatabase().rawQuery("select * from notup", null).getCount() == 0);
		// SignInPhoto must be empty, so the uploaded photo file has been deleted.
		assertEquals(0, new File(SDcard.getSDPath() + "/SignInPhoto").list().length);
	}

	@Test
	public void recordTheServerRefusesIsKeptWithItsPhoto() throws Exception {
		launch();
		// A queued record with a null uid; the kiosk still toasts the upload with UID:null, yet it
		// must keep both the row and its photo.
		File photo = Kiosk.record(tmp, "42", null, 2);
		Kiosk.waitFor(10, () -> ShadowToast.showedToast("上传完成 id:42, UID:null"));
		assertEquals(1, MainActivity.dbh.getReadableDatabase().rawQuery("select * from notup", null).getCount());
		assertTrue(photo.exists());
	}

	@Test
	public void switchedSchoolIsSavedAndAskedNext() throws Exception {
		// Member_Uid 2002 selects the second school before launch.
		prefs().edit().putString("Member_Uid", "2002").commit();
		MainActivity a = launch();
		TextView xgurl = a.findViewById(R.id.xgurl);
		// xgurl opens szlj; qingniao must close it, save the second school's host as url and
		// relabel xgurl.
		xgurl.performClick();
		assertTrue(a.findViewById(R.id.szlj).isShown());
		a.findViewById(R.id.qingniao).performClick();
		assertFalse(a.findViewById(R.id.szlj).isShown());
		assertEquals("school-two.example", prefs().getString("url", null));
		assertEquals("设置链接:校区二", xgurl.getText().toString());
		// tb syncs, and the server's log must show the user fetch going to the second school's
		// host.
		a.findViewById(R.id.tb).performClick();
		Kiosk.waitFor(10, () -> server.requests.contains("school-two.example /api/studentgetall/getStudentUser/"));
		// fuxiao must switch the host and the label back to the first school.
		a.findViewById(R.id.fuxiao).performClick();
		assertEquals("school-one.example", prefs().getString("url", null));
		assertEquals("设置链接:校区一", xgurl.getText().toString());
	}

	@Test
	public void offeredUpdateIsDownloadedThenInstalled() throws Exception {
		MainActivity a = launch();
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager shadow = shadowOf(dm);
		// The update check at launch must enqueue exactly one download; LegacyDownloads numbers
		// ids from 1.
		Kiosk.waitFor(10, () -> shadow.getRequestCount() == 1);
		DownloadManager.Request request = shadow.getRequest(1);
		assertEquals("http://update-server.example/pad/book/newM3.apk", shadowOf(request).getUri().toString());
		assertEquals("newM3.apk", shadowOf(request).getDestination().getLastPathSegment());
		// Completion is broadcast by hand with id 1, since no real download runs; the kiosk must
		// then start the installer intent.
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
		Kiosk.waitFor(5, () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}

/*
 * Each test launches MainActivity with a FIFO as its card reader, writes hex card codes into it
 * through Kiosk.swipe, and checks the screen, the media player, the camera and the rows queued in
 * notup. Timing rests on Kiosk.waitFor, which turns the main looper while the reader thread
 * delivers data, so every check that depends on a swipe waits instead of asserting at once.
 */
package com.example.m3kaoqin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Swipes come in through the card reader's FIFO, as SerialPortActivity reads them; no server runs here. */
@RunWith(RobolectricTestRunner.class)
public class CardSwipeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new query on each call, so the waitFor lambdas see rows added since the last check.
	 */
	private static Cursor notup() {
		return MainActivity.dbh.getReadableDatabase().rawQuery("select * from notup", null);
	}

	@Test
	public void knownCardIsShownPhotographedAndStored() throws Exception {
		File reader = new File(tmp.getRoot(), "card");
		MainActivity a = Kiosk.launch(reader);
		MainActivity.dbh.getWritableDatabase().execSQL("insert into user(Name, Card, Class, Uid, Usertype) values (?, ?, ?, ?, 2)",
				new Object[] { "张小明", "7401694", "三年级一班", "601" });
		// 0070F0DE is hex for 7401694 (7×16^5 + 15×16^3 + 13×16 + 14), the card of the row
		// inserted above, so this swipe must match that person.
		Kiosk.swipe(reader, "0070F0DE");
		Kiosk.waitFor(10, () -> notup().getCount() == 1);
		assertEquals("7401694", Kiosk.text(a, R.id.kh));
		assertEquals("三年级一班", Kiosk.text(a, R.id.bj));
		assertEquals("张小明", Kiosk.text(a, R.id.xm));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "myMediaPlayer")).isPlaying());
		Cursor row = notup();
		row.moveToFirst();
		assertEquals("7401694", row.getString(row.getColumnIndex("icNumber")));
		assertEquals("601", row.getString(row.getColumnIndex("memberUid")));
		// Only the date part is compared, because the clock in riqi keeps ticking and its seconds
		// can differ from the stored time.
		assertEquals(Kiosk.text(a, R.id.riqi).substring(0, 10), row.getString(row.getColumnIndex("icDateTime")).substring(0, 10));
		assertEquals(2, row.getInt(row.getColumnIndex("Usertype")));
		File photo = new File(row.getString(row.getColumnIndex("picData")));
		// The photo must sit in SignInPhoto under external storage and be a non-empty .jpg.
		assertEquals(SDcard.getSDPath() + "/SignInPhoto", photo.getParent());
		assertTrue(photo.getName().endsWith(".jpg") && photo.length() > 0);
	}

	@Test
	public void unknownCardShowsTheNumberOnlyAndIsHiddenAgain() throws Exception {
		File reader = new File(tmp.getRoot(), "card");
		MainActivity a = Kiosk.launch(reader);
		View panel = a.findViewById(R.id.stufri);
		// 00C0FFEE is 12648430 in decimal, and no user row has that card.
		Kiosk.swipe(reader, "00C0FFEE");
		// stufri must first be shown and then hidden again on its own, with nothing queued in
		// between.
		Kiosk.waitFor(10, () -> panel.getVisibility() == View.VISIBLE);
		assertEquals("12648430", Kiosk.text(a, R.id.kh));
		assertEquals("", Kiosk.text(a, R.id.xm));
		assertEquals(0, notup().getCount());
		Kiosk.waitFor(10, () -> panel.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void noiseBlanksAndLargeNumbersAreReadAndTheWholeCardIsMatched() throws Exception {
		File reader = new File(tmp.getRoot(), "card");
		MainActivity a = Kiosk.launch(reader);
		String insert = "insert into user(Name, Card, Class, Uid, Usertype) values (?, ?, ?, ?, ?)";
		MainActivity.dbh.getWritableDatabase().execSQL(insert, new Object[] { "王老师", "17401694", "三年级一班", "501", 1 });
		MainActivity.dbh.getWritableDatabase().execSQL(insert, new Object[] { "张小明", "7401694", "三年级一班", "601", 2 });
		// A lone non-hex character; the half-second pause makes it arrive apart from the next
		// swipe, and the later match shows that it was skipped.
		Kiosk.swipe(reader, "~");
		Thread.sleep(500);
		// The embedded blank must be ignored: the swipe gives 7401694, which must match that row
		// exactly and not the 17401694 row that contains it.
		Kiosk.swipe(reader, "0070 F0DE");
		Kiosk.waitFor(10, () -> Kiosk.text(a, R.id.xm).length() > 0);
		assertEquals("张小明", Kiosk.text(a, R.id.xm));
		// 0x9A3B0C1D is 2587560989, above Integer.MAX_VALUE, so the number must be read without
		// overflowing a signed int.
		Kiosk.swipe(reader, "9A3B0C1D");
		Kiosk.waitFor(10, () -> Kiosk.text(a, R.id.kh).equals("2587560989"));
	}

	@Test
	public void testSwipeStoresTheTestPerson() throws Exception {
		MainActivity a = Kiosk.launch(new File(tmp.getRoot(), "card"));
		// cssk queues a swipe without the reader, and no user row is inserted, so the card 7468354
		// and uid 733 expected below come from MainActivity itself.
		a.findViewById(R.id.cssk).performClick();
		Kiosk.waitFor(10, () -> notup().getCount() == 1);
		assertEquals("tester", Kiosk.text(a, R.id.xm));
		Cursor row = notup();
		row.moveToFirst();
		assertEquals("7468354", row.getString(row.getColumnIndex("icNumber")));
		assertEquals("733", row.getString(row.getColumnIndex("memberUid")));
	}

	@Test
	public void tapAsksFocusAndSetsAutoFlashOnlyOnSuccess() throws Exception {
		MainActivity a = Kiosk.launch(new File(tmp.getRoot(), "card"));
		Camera camera = ReflectionHelpers.getField(a, "camera");
		Camera.Parameters off = camera.getParameters();
		// Flash is forced off first, so only the focus callback can turn it to auto.
		off.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(off);
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// A failed focus must leave the flash off; the second tap's successful focus must set it
		// to auto.
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
	}
}

package com.example.m3kaoqin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Launches the kiosk as Android does and turns its main looper; used by the tests and by KioskStart. */
final class Kiosk {
	private Kiosk() {
	}

	/** Points the card reader at a new FIFO, launches MainActivity and gives it the camera surface. */
	static MainActivity launch(File cardReader) throws IOException, InterruptedException {
		// A FIFO blocks the reader thread the way a serial device does until swipe.sh writes. An
		// existing file is reused, and mkfifo must be on the host.
		if (!cardReader.exists() && new ProcessBuilder("mkfifo", cardReader.getPath()).start().waitFor() != 0)
			throw new IOException("mkfifo " + cardReader);
		// Must be committed before launch, because the reader thread reads serialPort once, when
		// it starts in onPostCreate.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
				.putString("serialPort", cardReader.getPath()).commit();
		// Every media source gets a 250 ms duration and no preparation delay, so Robolectric's
		// MediaPlayer can play the kiosk's sounds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		SurfaceView surface = a.findViewById(R.id.surfaceView);
		// The camera preview starts only once the surface reports its size.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		return a;
	}

	/** One card on the card reader's stand-in. */
	static void swipe(File cardReader, String hex) throws IOException, InterruptedException {
		// Waits for the script, so the card is written before swipe returns.
		new ProcessBuilder("sh", "stubs/swipe.sh", hex, cardReader.getPath()).inheritIO().start().waitFor();
	}

	/** Logs in as a person does: 登录 in the menu, name and password in the dialog, then 登陆. */
	static void login(MainActivity a, String name, String password) {
		a.findViewById(R.id.cl).performClick();
		// The newest dialog is the login dialog that the cl click just opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txt_username)).setText(name);
		((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** One swipe record waiting in notup, with its photo in tmp; returns the photo. */
	static File record(TemporaryFolder tmp, String card, String uid, int type) throws IOException {
		File photo = tmp.newFile(card + ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 8x8 JPEG, so the upload sends non-empty Base64 photo bytes.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MainActivity.dbh.getWritableDatabase().execSQL("insert into notup(icNumber, icDateTime, memberUid, picData, Usertype) values (?, ?, ?, ?, ?)",
				new Object[] { card, "2026-12-13 08:00:00", uid, photo.getPath(), type });
		return photo;
	}

	static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Turns the main looper until done holds, for at most the given seconds. */
	static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Runs the tasks that background threads posted to the main looper before done is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			// done is checked once more before the deadline fails the test.
			if (System.currentTimeMillis() > end)
				fail("not done in " + seconds + " s");
			Thread.sleep(50);
		}
	}
}

package com.example.m3kaoqin;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.SchoolServer;

/**
 * The start, not a test: the kiosk under Robolectric, its host here. Starts the stand-in server, launches
 * MainActivity reading cards from the FIFO target/card-reader (stubs/swipe.sh swipes one), and turns the main
 * looper for -Dkiosk.seconds, printing the app's log, each toast, each download and each activity it starts.
 * -Dkiosk.login=NAME:PASSWORD logs in through the login dialog first. The host completes each download.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskStart {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// Port 80 because the kiosk calls plain http URLs with no port; stubs/hosts maps their
		// names to 127.0.0.1.
		SchoolServer server = new SchoolServer(Paths.get("stubs/server-data.json"), 80);
		MainActivity a = Kiosk.launch(new File("target/card-reader"));
		String login = System.getProperty("kiosk.login");
		// Splits at every ":", so a name with no ":" throws, and a password containing ":" is cut
		// short.
		if (login != null)
			Kiosk.login(a, login.split(":")[0], login.split(":")[1]);
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		int toastsShown = 0;
		int downloads = 0;
		String screen = "";
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("kiosk.seconds", 30);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// toastsShown remembers how far the list was printed, so each toast is printed once.
			for (; toastsShown < toasts.size(); toastsShown++)
				System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
			// Download ids start at 1 under LegacyDownloads, so the running count doubles as the
			// id to complete.
			while (downloads < shadowOf(dm).getRequestCount()) {
				downloads++;
				System.out.println("[download] " + shadowOf(shadowOf(dm).getRequest(downloads)).getUri() + " done");
				a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloads));
			}
			for (Intent started; (started = shadowOf(a).getNextStartedActivity()) != null;)
				System.out.println("[start] " + started);
			String now = Kiosk.text(a, R.id.riqi) + " | " + Kiosk.text(a, R.id.school_name) + " | " + Kiosk.text(a, R.id.kh)
					+ " " + Kiosk.text(a, R.id.bj) + " " + Kiosk.text(a, R.id.xm);
			// Prints only when the screen text changes.
			if (!now.equals(screen))
				System.out.println("[screen] " + (screen = now));
			Thread.sleep(200);
		}
		server.stop();
	}
}

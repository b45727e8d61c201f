/*
 * Drives the upload of one kiosk's notup rows through a failing server and then a dropped network.
 * It checks that each row is sent with its own type and that an upload caught in flight still ends
 * with the row sent and the busy flag cleared.
 */
package com.example.m3kaoqin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.SchoolServer;

/** The upload queue of one kiosk, alone in its JVM so that no earlier kiosk's loop uploads its rows. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the private runStart by reflection; the test takes true to mean an upload is in
	 * progress.
	 */
	private static boolean busy(MainActivity a) {
		return ReflectionHelpers.getField(a, "runStart");
	}

	@Test
	public void queueGoesOnAfterAFailedAnswerOrADroppedNetworkAndSendsEachRowsType() throws Exception {
		SchoolServer server = new SchoolServer(Paths.get("stubs/server-data.json"), 80);
		try {
			MainActivity a = Kiosk.launch(new File(tmp.getRoot(), "card"));
			// Every answer gets 503, so both records fail and the kiosk must toast 刷卡失败.
			server.status = 503;
			Kiosk.record(tmp, "10597059", "501", 1);
			Kiosk.record(tmp, "7401694", "601", 2);
			Kiosk.waitFor(10, () -> ShadowToast.showedToast("刷卡失败"));
			server.status = 200;
			Kiosk.waitFor(10, () -> server.records.size() == 2);
			// The row with uid 501 was stored with Usertype 1 and must be sent with type 1; the
			// other must be sent with type 2.
			for (Map<String, String> r : server.records)
				assertEquals(r.get("memberUid").equals("501") ? "1" : "2", r.get("type"));

			// Holding the only permit stalls every answer until release, which catches the upload
			// in flight.
			server.answers.acquire();
			a.findViewById(R.id.cssk).performClick();
			Kiosk.waitFor(10, () -> busy(a));
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
			// After the network drops, lpd emptying, followed by three records and runStart false,
			// shows that the queue carried on.
			Kiosk.waitFor(10, () -> ((List<?>) ReflectionHelpers.getField(a, "lpd")).isEmpty());
			server.answers.release();
			Kiosk.waitFor(10, () -> server.records.size() == 3 && !busy(a));
		} finally {
			server.stop();
		}
	}
}

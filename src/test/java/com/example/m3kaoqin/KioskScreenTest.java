/*
 * Covers what the kiosk shows without any swipe: the ticking clock and saved school texts, the
 * banner page online and offline, the camera preview and its restart on a surface change, the menu
 * toggle, the people list and the saved choice in the tip popup. Each test launches a fresh
 * MainActivity through Kiosk.launch and checks views, shadows or private fields read by
 * reflection.
 */
package com.example.m3kaoqin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KioskScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void kioskShowsSavedSchoolTicksAndLoadsTheBanner() throws Exception {
		// Saved before launch so start-up reads them; Member_Uid 1001 becomes the banner's cid.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
				.putString("Company_Name", "第一实验小学").putString("Aboutus", "简介").putString("Company_Desc", "新闻")
				.putString("Member_Uid", "1001").commit();
		MainActivity a = Kiosk.launch(new File(tmp.getRoot(), "card"));
		TextView riqi = a.findViewById(R.id.riqi);
		// riqi starts empty and is filled later; the second wait shows that it keeps changing.
		Kiosk.waitFor(5, () -> riqi.getText().length() > 0);
		String first = riqi.getText().toString();
		// yyyy-MM-dd HH:mm:ss, nineteen characters.
		assertTrue(first.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		Kiosk.waitFor(5, () -> !riqi.getText().toString().equals(first));
		assertEquals("第一实验小学", Kiosk.text(a, R.id.school_name));
		assertEquals("简介", Kiosk.text(a, R.id.school_about));
		assertEquals("新闻", Kiosk.text(a, R.id.school_news_body));
		assertEquals("设置链接:校区一", Kiosk.text(a, R.id.xgurl));
		assertEquals("http://school-one.example/admin/adv/advplay/?cid=1001",
				shadowOf((WebView) a.findViewById(R.id.banner)).getLastLoadedUrl());
		// The network is left as Robolectric sets it up, so no warning is shown.
		assertEquals(View.GONE, a.findViewById(R.id.tanchukuang).getVisibility());
		Camera opened = ReflectionHelpers.getField(a, "camera");
		assertTrue(shadowOf(opened).isPreviewing());
		// A new surface size must release the old camera and start a preview on a newly opened
		// one, which is why the field is read again.
		shadowOf((SurfaceView) a.findViewById(R.id.surfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		assertTrue(shadowOf(opened).isReleased());
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(a, "camera")).isPreviewing());
	}

	@Test
	public void offlineBannerPlaysTheLocalPageAndWarnsForSixSeconds() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, set before launch so that start-up sees the kiosk offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity a = Kiosk.launch(new File(tmp.getRoot(), "card"));
		assertEquals("file:///android_asset/movie.htm", shadowOf((WebView) a.findViewById(R.id.banner)).getLastLoadedUrl());
		View warning = a.findViewById(R.id.tanchukuang);
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertEquals("网络未连接", Kiosk.text(a, R.id.tanchukuangTv));
		long shown = System.currentTimeMillis();
		Kiosk.waitFor(10, () -> warning.getVisibility() == View.GONE);
		// Timed from after launch returns, so part of the warning's display time has already
		// passed when timing starts.
		assertTrue(System.currentTimeMillis() - shown >= 4000);
	}

	@Test
	public void menuButtonTogglesTheMenu() throws Exception {
		MainActivity a = Kiosk.launch(new File(tmp.getRoot(), "card"));
		View menu = a.findViewById(R.id.llrl);
		// Each click of menut flips llrl; the second click must hide it as INVISIBLE, not GONE.
		a.findViewById(R.id.menut).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		a.findViewById(R.id.menut).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());
	}

	@Test
	public void listShowsTheSyncedPeople() throws Exception {
		MainActivity a = Kiosk.launch(new File(tmp.getRoot(), "card"));
		MainActivity.dbh.getWritableDatabase().execSQL("insert into user(Name, Card, Class, Uid, Usertype) values (?, ?, ?, ?, 2)",
				new Object[] { "张小明", "7401694", "三年级一班", "601" });
		// sj only records the ListActivity start; the test builds that activity itself from the
		// recorded intent.
		a.findViewById(R.id.sj).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), started.getComponent().getClassName());
		ListActivity list = Robolectric.buildActivity(ListActivity.class, started).setup().get();
		// ListActivity sets a bare ListView as its content, so it is the content frame's first
		// child.
		ListView rows = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, rows.getAdapter().getCount());
		// One row for the one user, with name, class and card joined by two spaces.
		assertEquals("张小明  三年级一班  7401694", rows.getAdapter().getItem(0));
	}

	@Test
	public void tipPopupOffersThreeChoicesAndSavesThePick() throws Exception {
		MainActivity a = Kiosk.launch(new File(tmp.getRoot(), "card"));
		// Called directly, and its list is read from the private listView field.
		a.showTipPopup();
		ListView choices = ReflectionHelpers.getField(a, "listView");
		assertEquals(3, choices.getAdapter().getCount());
		assertEquals("开启", choices.getAdapter().getItem(1));
		// Picking position 1, 开启, must store onoff 0 in issetValueXml; the default of -1 tells a
		// missing key apart from a stored one.
		choices.performItemClick(null, 1, 1);
		assertEquals(0, a.getSharedPreferences("issetValueXml", Context.MODE_PRIVATE).getInt("onoff", -1));
	}
}

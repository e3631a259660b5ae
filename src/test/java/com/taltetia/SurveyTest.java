package com.taltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alrirel.AppTest;
import com.alrirel.BlocklistViewActivity;
import com.alrirel.CTMainActivity;
import com.alrirel.LauncherMainActivity;
import com.alrirel.SearchNumberActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.BackendServer;

public class SurveyTest extends AppTest {

	private SharedPreferences survey() {
		return app.getSharedPreferences(TalteTiaUtils.getSharedPreferencesFileName(app), Context.MODE_PRIVATE);
	}

	private void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The main screen starts the library, and the config arrives from the backend. */
	private LauncherMainActivity setUp() throws Exception {
		LauncherMainActivity main = Robolectric.buildActivity(LauncherMainActivity.class).setup().get();
		waitFor(() -> survey().getInt("coupon_id", 0) != 0 && survey().getString("gcm_registration_id", "").length() > 0);
		return main;
	}

	@Test
	public void setupCountsLaunchRegistersAndFetchesConfig() throws Exception {
		setUp();
		assertEquals(1, survey().getInt(TalteTiaUtils.AP_KEY_APP_LAUNCHES_COUNTER, 0));
		assertEquals("YOUR_SURVEY_APP_KEY", survey().getString("socialappshq_app_key", ""));
		assertTrue(survey().getString("gcm_registration_id", "").length() > 150);
		assertEquals(101, survey().getInt("upgrade_popup_id", 0));
		assertEquals(103, survey().getInt("feedback_id", 0));
		assertEquals(102, new JSONObject(survey().getString("coupon_json", "")).getInt("mobile_campaign_id"));
		assertFalse(survey().getBoolean("is_requesting_config_json", true));
		assertEquals("YOUR_SURVEY_APP_KEY", backend.configRequests().get(0).getString("api_key"));
	}

	@Test
	public void configIsFetchedAgainOnlyAfterFiveMinutesAndNotWhileInFlight() throws Exception {
		setUp();
		TalteTia.setup(app, "YOUR_SURVEY_APP_KEY");
		Thread.sleep(300);
		assertEquals(1, backend.configRequests().size());

		survey().edit().putLong("data_last_updated_at", System.currentTimeMillis() - 7 * 60000).putBoolean("is_requesting_config_json", true).commit();
		TalteTia.setup(app, "YOUR_SURVEY_APP_KEY");
		Thread.sleep(300);
		assertEquals(1, backend.configRequests().size());

		survey().edit().putBoolean("is_requesting_config_json", false).commit();
		TalteTia.setup(app, "YOUR_SURVEY_APP_KEY");
		waitFor(() -> backend.configRequests().size() == 2);
		assertEquals(4, survey().getInt(TalteTiaUtils.AP_KEY_APP_LAUNCHES_COUNTER, 0));

		waitFor(() -> !survey().getBoolean("is_requesting_config_json", true));
		BackendServer unreachable = BackendServer.start(0);
		System.setProperty("api.base.url", unreachable.baseUrl());
		unreachable.stop();
		survey().edit().putLong("data_last_updated_at", System.currentTimeMillis() - 30 * 60000).commit();
		TalteTia.setup(app, "YOUR_SURVEY_APP_KEY");
		waitFor(() -> !survey().getBoolean("is_requesting_config_json", true));
		System.setProperty("api.base.url", backend.baseUrl());
		survey().edit().putLong("data_last_updated_at", System.currentTimeMillis() - 30 * 60000).commit();
		TalteTia.setup(app, "YOUR_SURVEY_APP_KEY");
		waitFor(() -> backend.configRequests().size() == 3);

		// a config that can't be read also ends the request
		waitFor(() -> !survey().getBoolean("is_requesting_config_json", true));
		survey().edit().putLong("data_last_updated_at", System.currentTimeMillis() - 30 * 60000).commit();
		TalteTia.setup(app, "UNREADABLE_SURVEY_APP_KEY");
		waitFor(() -> backend.configRequests().size() == 4);
		waitFor(() -> !survey().getBoolean("is_requesting_config_json", true));
	}

	@Test
	public void onlyIdsLongerThan150AreStored() throws Exception {
		java.lang.reflect.Constructor<?> make = Class.forName("com.taltetia.TalteTia$RegisterTask").getDeclaredConstructor(Context.class);
		make.setAccessible(true);
		GCMRegistrarCompat.BaseRegisterTask task = (GCMRegistrarCompat.BaseRegisterTask) make.newInstance(app);
		java.lang.reflect.Method post = task.getClass().getMethod("onPostExecute", String.class);
		post.invoke(task, new String(new char[150]).replace('\0', 'a'));
		assertEquals("", GCMRegistrarCompat.getRegistrationId(app));
		post.invoke(task, new String(new char[151]).replace('\0', 'b'));
		assertEquals(151, GCMRegistrarCompat.getRegistrationId(app).length());
	}

	@Test
	public void resumeOffersEachCampaignOnceWhereItsFiltersPass() throws Exception {
		LauncherMainActivity main = setUp();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Robolectric.buildActivity(LauncherMainActivity.class).setup();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(survey().getBoolean("popup_shown", false));
		assertNull(shadowOf(app).getNextStartedActivity());

		SearchNumberActivity search = Robolectric.buildActivity(SearchNumberActivity.class).setup().get();
		Intent coupon = shadowOf(search).getNextStartedActivity();
		assertEquals(TalteTiaCouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(102, coupon.getIntExtra("id", 0));
		ActivityController<TalteTiaCouponActivity> couponScreen = Robolectric.buildActivity(TalteTiaCouponActivity.class, coupon).setup();
		ViewGroup page = (ViewGroup) ((ViewGroup) couponScreen.get().findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) page.getChildAt(0);
		couponScreen.destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
		Robolectric.buildActivity(SearchNumberActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());

		BlocklistViewActivity onMobile = Robolectric.buildActivity(BlocklistViewActivity.class).setup().get();
		assertNull(shadowOf(onMobile).getNextStartedActivity());
		network(ConnectivityManager.TYPE_WIFI);
		BlocklistViewActivity onWifi = Robolectric.buildActivity(BlocklistViewActivity.class).setup().get();
		Intent feedback = shadowOf(onWifi).getNextStartedActivity();
		assertEquals(TalteTiaFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals(103, feedback.getIntExtra("usability_id", 0));
		TalteTiaFeedbackActivity screen = Robolectric.buildActivity(TalteTiaFeedbackActivity.class, feedback).setup().get();
		withText(screen.getWindow().getDecorView(), "X").performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void currentVersionGetsNoUpgradePopup() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		setUp();
		assertEquals(0, survey().getInt("upgrade_popup_id", -1));
		Robolectric.buildActivity(LauncherMainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void networkAndActivityFilters() throws Exception {
		TalteTiaUtils.setInternetConnectionAndActivity(new JSONArray("[{\"internet_connection\":\"wifi\",\"activity\":\"SearchNumberActivity\"}]"), "coupon");
		assertTrue(TalteTiaUtils.shouldPerformTestForCurrentActivity("SearchNumberActivity", "coupon"));
		assertFalse(TalteTiaUtils.shouldPerformTestForCurrentActivity("LabelActivity", "coupon"));
		assertFalse(TalteTiaUtils.shouldPerformTestForCurrentNetwork(app, TalteTiaUtils.COUPON_INTERNET_CONNECTION));
		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(TalteTiaUtils.shouldPerformTestForCurrentNetwork(app, TalteTiaUtils.COUPON_INTERNET_CONNECTION));
		assertFalse(TalteTiaUtils.shouldPerformTestForCurrentNetwork(app, "mobile"));

		TalteTiaUtils.setInternetConnectionAndActivity(new JSONArray("[]"), "feedback");
		assertTrue(TalteTiaUtils.shouldPerformTestForCurrentActivity("LabelActivity", "feedback"));
		assertTrue(TalteTiaUtils.shouldPerformTestForCurrentNetwork(app, null));
		assertFalse(TalteTiaUtils.shouldPerformTestForCurrentActivity("LabelActivity", "coupon"));
	}

	@Test
	public void pauseAndDestroyReportCampaignsOnceAndPauseRefetchesForUnsentPushId() throws Exception {
		LauncherMainActivity main = setUp();
		TalteTiaUtils.GCM_ID_SENT = false;
		int fetched = backend.configRequests().size();
		TalteTia.onPause(main);
		waitFor(() -> backend.reports().size() == 3 && backend.configRequests().size() == fetched + 1);
		assertTrue(TalteTiaUtils.GCM_ID_SENT);
		TalteTia.onPause(main);
		TalteTia.onDestroy(main);
		Thread.sleep(300);
		assertEquals(3, backend.reports().size());
		assertEquals(fetched + 1, backend.configRequests().size());
		JSONObject coupon = null;
		for (JSONObject report : backend.reports()) {
			if ("coupon".equals(report.getString("type"))) {
				coupon = report;
			}
		}
		assertEquals(102, coupon.getInt("mobile_campaign_id"));

		TalteTia.setup(app, "YOUR_SURVEY_APP_KEY");
		TalteTia.onDestroy(main);
		waitFor(() -> backend.reports().size() == 6);
	}

	private Intent push(String... extras) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(push.setPackage(app.getPackageName()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), work.getComponent().getClassName());
		java.lang.reflect.Field lock = WakefulIntentService.class.getDeclaredField("lockStatic");
		lock.setAccessible(true);
		assertTrue(((PowerManager.WakeLock) lock.get(null)).isHeld());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, work).create().get();
		service.onHandleIntent(work);
		assertFalse(((PowerManager.WakeLock) lock.get(null)).isHeld());
		return work;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Notification notification(String title) {
		for (Notification n : notifications()) {
			if (title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
				return n;
			}
		}
		throw new AssertionError("no notification " + title);
	}

	@Test
	public void pushMessageNotifiesAndOpensNamedOrLauncherActivity() throws Exception {
		push("message_text", "New numbers flagged", "push_msg_subject", "Spam alert", "push_open_activity", "SearchNumberActivity");
		Notification n = notification("Spam alert");
		assertEquals("Spam alert", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("New numbers flagged", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SearchNumberActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		Thread.sleep(2);
		push("message_text", "Hello");
		assertEquals(2, notifications().size());
		Notification plain = notification("Caller ID");
		assertEquals(CTMainActivity.class.getName(), shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());

		// a push with no extras at all still reaches the handler
		Thread.sleep(2);
		push();
		assertEquals(3, notifications().size());
	}

	@Test
	public void sendErrorAndDeletedReachTheirHandlers() throws Exception {
		push("message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE");
		push("message_type", "deleted_messages", "total_deleted", "3");
		assertTrue(notifications().isEmpty());
		String logs = ShadowLog.getLogsForTag("GCMIntentService").toString();
		assertTrue(logs.contains("onError: error=SERVICE_NOT_AVAILABLE"));
		assertTrue(logs.contains("onDeleted: total_deleted=3"));
	}
}

/*
 * Robolectric tests that drive the settings activity the launcher opens, through its preferences
 * and dialogs. Before each test, launch resolves the launcher activity and builds it. The click
 * and chooseWaitTimeout helpers act on a preference and then run the main looper, so that any
 * dialog, activity request or saved value is in place before the test asserts. The prefs field
 * reads the same default shared preferences the preferences write, which lets tests check the
 * stored values directly. The tests cover the summaries shown at launch, the wait timeout dialog,
 * the call duration list, the device admin flow behind lock_screen and the toast shown when admin
 * is granted.
 */
package pau.misscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MissCallSettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the application's default shared preferences, so they hold whatever the
	 * preferences persist under their keys.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private MissCallSettings settings;

	/**
	 * Opens the activity that the launcher starts.
	 */
	@Before
	public void launch() {
		// setPackage limits resolution to this app, so only its own launcher activity can match.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		// Fails at once if the manifest's launcher activity is not MissCallSettings, before any
		// test runs against it.
		assertEquals(MissCallSettings.class.getName(), name);
		// setup runs create, start and resume, so the preference screen exists when findPreference
		// is called.
		settings = Robolectric.buildActivity(MissCallSettings.class, launcher).setup().get();
	}

	private Preference click(String key) {
		Preference preference = settings.findPreference(key);
		preference.performClick(settings.getPreferenceScreen());
		// Dialogs and activity starts are posted to the main looper, so idling it here makes them
		// visible to the caller.
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	/**
	 * Opens the wait timeout dialog, chooses seconds and presses button.
	 */
	private Preference chooseWaitTimeout(int seconds, int button) {
		Preference waitTimeout = click("wait_timeout");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setValue(seconds);
		dialog.getButton(button).performClick();
		// Idling lets the button's click reach onDialogClosed before the test reads the
		// preference.
		shadowOf(Looper.getMainLooper()).idle();
		return waitTimeout;
	}

	@Test
	public void launcherOpensSettingsWithTheirSummaries() {
		// Preferences are empty at this point, so both summaries are the ones shown without any
		// stored value.
		assertEquals("3 seconds", settings.findPreference("wait_timeout").getSummary());
		assertEquals("10 seconds", settings.findPreference("call_duration").getSummary());
	}

	@Test
	public void waitTimeoutDialogStoresSecondsOnOkOnly() {
		Preference waitTimeout = chooseWaitTimeout(5, DialogInterface.BUTTON_POSITIVE);
		// The fallback 3 differs from 5, so this passes only if the positive button really wrote
		// the value.
		assertEquals(5, prefs.getInt("wait_timeout", 3));
		assertEquals("5 seconds", waitTimeout.getSummary());

		// Choosing 7 and then cancelling must change neither the stored value nor the summary,
		// because onDialogClosed persists only on a positive result.
		chooseWaitTimeout(7, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, prefs.getInt("wait_timeout", 3));
		assertEquals("5 seconds", waitTimeout.getSummary());
	}

	@Test
	public void newCallDurationSetsItsLabelAsSummary() {
		Preference callDuration = click("call_duration");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the item at position 1 of the list, which must store the entry value "5" as a
		// string, unlike wait_timeout, which is an int.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("5", prefs.getString("call_duration", null));
		assertEquals("5 seconds", callDuration.getSummary());
	}

	@Test
	public void lockScreenAsksForDeviceAdminAndUncheckingGivesItUp() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app, LockReceiver.class);

		// The admin is not active yet, so the click must ask for it instead of checking the box.
		CheckBoxPreference lockScreen = (CheckBoxPreference) click("lock_screen");
		IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertFalse(lockScreen.isChecked());
		// A cancelled request leaves the box unchecked.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(lockScreen.isChecked());

		click("lock_screen");
		request = shadowOf(settings).getNextStartedActivityForResult();
		// The admin is made active before RESULT_OK arrives, so the box can be checked on the
		// result.
		shadowOf(dpm).setActiveAdmin(admin);
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(lockScreen.isChecked());

		click("lock_screen");
		// Unchecking must also give up the device admin.
		assertFalse(lockScreen.isChecked());
		assertFalse(dpm.isAdminActive(admin));

		shadowOf(dpm).setActiveAdmin(admin);
		click("lock_screen");
		assertTrue(lockScreen.isChecked());
		// With the admin already active, a click checks the box without asking again.
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
	}

	@Test
	public void grantedDeviceAdminShowsAToast() {
		// The broadcast is addressed to LockReceiver directly, so no manifest intent filter has to
		// match it.
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
				.setComponent(new ComponentName(app, LockReceiver.class)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Miss Call has granted permission to lock the screen", ShadowToast.getTextOfLatestToast());
	}

}

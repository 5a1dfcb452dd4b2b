/*
 * Robolectric tests of the MissCall screen, started the way an outgoing call starts it. setUp
 * registers ContactsStub with one contact and enables the app with a 3 second wait. The dial
 * helper sends an ordered NEW_OUTGOING_CALL broadcast, then builds MissCall from the activity the
 * receiver started. The code under test waits and hangs up on threads named "Call wait" and
 * "Hangup Timeout", so the tests join those threads by name and then run the main looper. missCall
 * varies lock_screen, the admin, the audio mode and vibration, and the tests check the effects
 * through KeyguardManager, TelephonyStub's count of ended calls and the Vibrator shadow.
 */
package pau.misscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pau.misscall.stubs.ContactsStub;
import pau.misscall.stubs.TelephonyStub;

@RunWith(RobolectricTestRunner.class)
public class MissCallTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() {
		// 5551234 matches this contact through PhoneNumberUtils.compare in ContactsStub.query,
		// while 5550000 matches none.
		ContentValues alice = new ContentValues();
		alice.put(PhoneLookup.NUMBER, "5551234");
		alice.put(PhoneLookup.DISPLAY_NAME, "Alice");
		// The provider must be installed before the insert, so that the insert reaches
		// ContactsStub under the contacts authority.
		ContactsStub.install();
		app.getContentResolver().insert(PhoneLookup.CONTENT_FILTER_URI, alice);
		// commit writes synchronously, so MissCall reads these values when it starts.
		prefs.edit().putBoolean("is_enabled", true).putInt("wait_timeout", 3).commit();
	}

	/**
	 * Dials number and opens MissCall with the intent that NewCallReceiver starts.
	 */
	private ActivityController<MissCall> dial(String number, String name) {
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, number)
				.putExtra("android.phone.extra.ORIGINAL_URI", "tel:" + number);
		if (name != null) {
			// A name extra must win over the contact lookup, as the Bob case expects.
			call.putExtra("name", name);
		}
		app.sendOrderedBroadcast(call, null);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity returns the intent the receiver started; it is null if the
		// receiver started none.
		return Robolectric.buildActivity(MissCall.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	private static void join(String threadName) throws InterruptedException {
		// The threads are not reachable from the test, so they are found by name among the live
		// threads; a thread that has already ended is simply not found.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(threadName)) {
				thread.join();
			}
		}
		// Work the thread posted back to the main thread, such as label changes or finishing, runs
		// only when the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertCalled(Intent intent) {
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		// The number gets the "#6477" suffix, which NewCallReceiverTest shows the receiver lets
		// through with the suffix removed.
		assertEquals("tel:5551234#6477", intent.getData().toString());
	}

	@Test
	public void showsTheCallerFromTheNameExtraTheContactsOrUnknown() {
		Button missCall = dial("5551234", null).get().findViewById(R.id.buttonMiss);
		// The button label is the name and the number on two lines, with "(Unknown)" when no name
		// is found.
		assertEquals("Alice\n5551234", missCall.getText().toString());

		missCall = dial("5551234", "Bob").get().findViewById(R.id.buttonMiss);
		assertEquals("Bob\n5551234", missCall.getText().toString());

		missCall = dial("5550000", null).get().findViewById(R.id.buttonMiss);
		assertEquals("(Unknown)\n5550000", missCall.getText().toString());
	}

	@Test
	public void countsDownThenPlacesTheNormalCall() throws InterruptedException {
		// A wait of 2 keeps the test short and covers both the plural and singular labels.
		prefs.edit().putInt("wait_timeout", 2).commit();
		ActivityController<MissCall> controller = dial("5551234", null);
		final List<String> labels = new ArrayList<String>();
		Button normalCall = controller.get().findViewById(R.id.buttonNormal);
		// Records every label change in order, so the test can check each step of the countdown.
		normalCall.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				labels.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Gaining window focus starts the countdown on the "Call wait" thread.
		controller.windowFocusChanged(true);
		join("Call wait");

		// No label for 0 seconds: the call is placed once the count runs out instead.
		assertEquals("[Normal call 2 seconds, Normal call 1 second]", labels.toString());
		assertCalled(shadowOf(app).getNextStartedActivity());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void normalCallButtonCallsAtOnceAndOnlyOnce() throws InterruptedException {
		// Focus comes back when the notification shade closes.
		MissCall missCall = dial("5551234", null).windowFocusChanged(true).windowFocusChanged(false)
				.windowFocusChanged(true).get();
		// The repeated focus changes must not start a second countdown or a second call.
		Button normalCall = missCall.findViewById(R.id.buttonNormal);
		normalCall.performClick();
		join("Call wait");

		// The label is still at 3 seconds, so the click placed the call before any countdown step.
		assertEquals("Normal call 3 seconds", normalCall.getText().toString());
		assertCalled(shadowOf(app).getNextStartedActivity());
		// A null here shows that exactly one call was started.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(missCall.isFinishing());
	}

	/**
	 * Places a miss call of 2 seconds and waits for it to hang up.
	 */
	private MissCall missCall(boolean lockScreen, boolean adminActive, boolean inCall,
			boolean vibration) throws InterruptedException {
		// call_duration is stored as the string "2", the same form the settings list stores.
		prefs.edit().putString("call_duration", "2").putBoolean("lock_screen", lockScreen)
				.putBoolean("vibration", vibration).commit();
		if (adminActive) {
			DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
			shadowOf(dpm).setActiveAdmin(new ComponentName(app, LockReceiver.class));
		}
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// TelephonyStub ends a call only in MODE_IN_CALL, so this choice decides whether there is
		// a call to hang up.
		audio.setMode(inCall ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);

		MissCall missCall = dial("5551234", null).windowFocusChanged(true).get();
		missCall.findViewById(R.id.buttonMiss).performClick();
		join("Call wait");
		// Each join looks up the threads alive at that moment, so the hangup thread is found after
		// the wait thread ends.
		join("Hangup Timeout");
		return missCall;
	}

	private boolean locked() {
		return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	private long vibrated() {
		// Gives the total vibration time in milliseconds, which stays 0 if the phone never
		// vibrated.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void missCallRingsGoesHomeLocksAndHangsUp() throws InterruptedException {
		TelephonyStub phone = TelephonyStub.install(app);
		MissCall missCall = missCall(true, true, true, true);

		// The latest start comes first: home after the call.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertCalled(shadowOf(app).getNextStartedActivity());
		// During the miss call, the buttons are hidden and only the header stays on screen.
		assertEquals(View.GONE, missCall.findViewById(R.id.buttons).getVisibility());
		assertEquals(View.VISIBLE, missCall.findViewById(R.id.header).getVisibility());
		assertTrue(locked());
		assertEquals(1, phone.getEndedCalls());
		// Expects a 500 ms vibration when the vibration setting is on.
		assertEquals(500, vibrated());
		assertTrue(missCall.isFinishing());
	}

	@Test
	public void missCallLocksOnlyWithTheAdminActive() throws InterruptedException {
		TelephonyStub phone = TelephonyStub.install(app);
		missCall(true, false, true, false);

		// lock_screen is on but the admin is not active, so the screen must stay unlocked.
		assertFalse(locked());
		assertEquals(1, phone.getEndedCalls());
		assertEquals(0, vibrated());
	}

	@Test
	public void missCallHangsUpOnlyInACall() throws InterruptedException {
		TelephonyStub phone = TelephonyStub.install(app);
		missCall(false, true, false, true);

		assertFalse(locked());
		// With no call in progress, endCall returns false without counting; the expected 0 ms of
		// vibration shows no vibration without a hang-up, even with the setting on.
		assertEquals(0, phone.getEndedCalls());
		assertEquals(0, vibrated());
	}

}

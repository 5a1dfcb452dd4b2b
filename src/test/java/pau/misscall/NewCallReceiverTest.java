/*
 * Robolectric tests of how NEW_OUTGOING_CALL is handled. The dial helper sends the ordered
 * broadcast as the phone does and reports the number the final receiver is left with, or
 * "aborted". When the app is enabled, a newly dialled number is held back and MissCall opens with
 * the number. A number with the "#6477" suffix goes through with the suffix removed, and a
 * disabled app leaves calls alone.
 */
package pau.misscall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewCallReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Dials as the phone does, an ordered broadcast; returns the number that is called in the end,
	 * or "aborted": Robolectric hands nothing to the final receiver of an aborted broadcast.
	 */
	private String dial(boolean enabled, String number, String originalUri) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("is_enabled", enabled).commit();
		// An array so that the anonymous receiver can write to it; "aborted" stays when the final
		// receiver never runs.
		final String[] called = { "aborted" };
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, number)
				.putExtra("android.phone.extra.ORIGINAL_URI", originalUri);
		// The initial result data is the dialled number; receivers may change it, and the final
		// receiver reads what is left.
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				called[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
		return called[0];
	}

	@Test
	public void holdsBackADialledNumberAndOpensMissCall() {
		assertEquals("aborted", dial(true, "5551234", "tel:5551234"));

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(MissCall.class.getName(), popup.getComponent().getClassName());
		// MissCall gets the tel: URI as its data and the bare number as an extra.
		assertEquals(Uri.parse("tel:5551234"), popup.getData());
		assertEquals("5551234", popup.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

		// Without the original URI the dialled number stands for it.
		assertEquals("aborted", dial(true, "5551234", null));
		// With a null original URI, the data is still tel:5551234, built from the dialled number.
		assertEquals(Uri.parse("tel:5551234"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void letsThroughAConfirmedNumberWithoutTheSuffix() {
		assertEquals("5551234", dial(true, "5551234#6477", "tel:5551234#6477"));
		assertEquals("5551234", dial(true, "5551234#6477", null));
		// A number with the suffix must go through without opening MissCall.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void leavesCallsAloneWhenDisabled() {
		assertEquals("5551234", dial(false, "5551234", "tel:5551234"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

}

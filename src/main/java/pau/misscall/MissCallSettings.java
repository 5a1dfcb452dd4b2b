/*
 * Shows the app's preference screen and keeps the summaries for wait_timeout and call_duration
 * matched to their stored values. The lock_screen checkbox is tied to device-admin rights for
 * LockReceiver. Checking it asks for those rights through the system dialog and leaves the box
 * unchecked; onActivityResult checks it only if the user agrees. Unchecking it removes the rights.
 */
package pau.misscall;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class MissCallSettings extends PreferenceActivity {

	private ComponentName mLockReceiver;
	private static final int REQUEST_CODE_ENABLE_ADMIN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		/* Wait TimeOut */
		
		WaitTimeoutPreference p = (WaitTimeoutPreference) findPreference("wait_timeout");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The same default as MissCall.loadPrefs, so the summary matches the countdown that is
		// actually used.
		int seconds = prefs.getInt("wait_timeout", MissCall.WAIT_SECONDS);
		
		// The summary uses the plural form for that count.
		p.setSummary(getResources().getQuantityString(R.plurals.seconds, seconds, seconds));

		/* Call Duration*/
		
		final ListPreference callDurationLP = (ListPreference) findPreference("call_duration");
		// ListPreference stores the value as a string.
		String value = prefs.getString("call_duration", String.valueOf(MissCall.MISSCALL_TIMEOUT));
		final String[] labels = getResources().getStringArray(R.array.duration_labels);
		final String[] values = getResources().getStringArray(R.array.duration_values);
		// The summary is the label at the same index as the stored value in the values array.
		callDurationLP.setSummary(getArrayLabel(value, values, labels));

		callDurationLP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Returning true lets the new value be saved after the summary shows its label.
				callDurationLP.setSummary(getArrayLabel((String)newValue, values, labels));
				return true;
			}
		});
		
		/* Lock Screen */

		mLockReceiver = new ComponentName(this, LockReceiver.class);
		
		CheckBoxPreference lockPref = (CheckBoxPreference) findPreference("lock_screen");
		lockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				boolean result = false;
				DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

				// When the box is checked and rights are still missing, result stays false, so the
				// box does not change until onActivityResult sets it.
				if (newValue.equals(Boolean.TRUE)) {
					// Activate device administration
					if (!mDPM.isAdminActive(mLockReceiver)) {
						Intent intent = new Intent(
								DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.putExtra(
								DevicePolicyManager.EXTRA_DEVICE_ADMIN,
								mLockReceiver);
						startActivityForResult(intent,
								REQUEST_CODE_ENABLE_ADMIN);
					} else {
						result = true;
					}
				} else {
					result = true;
					// The box may be unchecked and saved right away while the admin rights are
					// removed.
					mDPM.removeActiveAdmin(mLockReceiver);
				}

				return result;
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled dialog leaves the box unchecked, because its change listener returned false.
		if (requestCode == REQUEST_CODE_ENABLE_ADMIN && resultCode == RESULT_OK) {
			CheckBoxPreference lockPref = (CheckBoxPreference) findPreference("lock_screen");
			lockPref.setChecked(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * This is a linear search; for example, a value at index 2 gives labels[2], and a value with
	 * no match gives an empty string.
	 */
	private String getArrayLabel(String value, String[] values, String[] labels) {
		String result = "";
		try {
			for (int i = 0; i < values.length; i++) {
					
				if (values[i].equals(value)) {
					result = labels[i];
					break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		
		return result;
	}

}

package pau.misscall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class NewCallReceiver extends BroadcastReceiver {
	private static final String EXTRA_ORIGINAL_URI = "android.phone.extra.ORIGINAL_URI";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean isEnabled = prefs.getBoolean("is_enabled", false);

		if (!isEnabled) {
			return;
		}
		
		String action = intent.getAction();
		// Ordered broadcast: this receiver can rewrite or cancel the number being dialed.
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			final Bundle extras = intent.getExtras();
			
			// Original URI
			String uri = intent.getExtras().getString(EXTRA_ORIGINAL_URI);
			if (uri == null) {
				// Not every phone sends it: the dialled number stands for it.
				uri = "tel:" + intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
			}
			// The suffix means the user already chose an option in MissCall; it is removed before
			// dialing.
			if (uri.endsWith(MissCall.MISSCALL_SUFFIX)) {
				// It's the "good" call. We do nothing, just change the number to call.
				String number = intent.getExtras().getString(
						"android.intent.extra.PHONE_NUMBER");
				if (number != null && number.endsWith(MissCall.MISSCALL_SUFFIX)) {
					number = number.substring(0, number.length()-MissCall.MISSCALL_SUFFIX.length());
				}
				setResultData(number);
			} else {
				// It's the first time we see that call. Let's abort and start the Pop Up.
				abortBroadcast(); // Avoid the number to be called
				// A null result cancels this attempt; MissCall dials again with the suffix.
				setResultData(null);

				// Start the popup for the missCall
				Intent it = new Intent(context, MissCall.class);
				// Needed because the activity is started from a receiver context, not from an
				// activity.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setData(Uri.parse(uri));
				it.putExtras(extras);
				context.startActivity(it);
			}
		}
	}

}

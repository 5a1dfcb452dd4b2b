package pau.misscall;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Chooses the seconds MissCall waits before placing a normal call. Stored as an int, as
 * MissCall.loadPrefs reads it.
 */
public class WaitTimeoutPreference extends DialogPreference {

	// 0 places the normal call at once.
	private static final int MAX_SECONDS = 10;

	private NumberPicker picker;

	public WaitTimeoutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new NumberPicker(getContext());
		picker.setMinValue(0);
		picker.setMaxValue(MAX_SECONDS);
		picker.setValue(getPersistedInt(MissCall.WAIT_SECONDS));
		return picker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int seconds = picker.getValue();
			persistInt(seconds);
			setSummary(getContext().getResources().getQuantityString(R.plurals.seconds, seconds, seconds));
		}
	}

}

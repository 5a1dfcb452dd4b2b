/*
 * A device-admin receiver that shows a short toast, with "Miss Call " before the message, once the
 * user grants it permission to lock the screen.
 */
package pau.misscall;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class LockReceiver extends DeviceAdminReceiver {

	@Override
	public void onEnabled(Context context, Intent intent) {
		showToast(context, "has granted permission to lock the screen");
	}

	private void showToast(Context context, CharSequence msg) {
		Toast.makeText(context, "Miss Call "+msg, Toast.LENGTH_SHORT).show();
	}

}

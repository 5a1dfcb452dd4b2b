/*
 * Pops up for an outgoing call with two buttons, and either redials the number as a short call
 * that is hung up on a timer, or lets it through as a normal call. A "Call wait" thread counts
 * down on the shared `lock` monitor until a button sets `callMode` and notifies it, or until the
 * countdown runs out. The chosen branch then dials the number with MISSCALL_SUFFIX so that
 * NewCallReceiver passes the call on. Handlers carry display changes from the worker threads back
 * to the UI thread, since they are created along with the activity. onStart must run before the
 * thread starts, so the preference values are in place.
 */
package pau.misscall;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MissCall extends Activity implements Runnable {

	/**
	 * Guards `callMode` and both countdown fields; notify wakes a one-second wait early.
	 */
	private final String lock = "lock";
	/**
	 * Stays WAITING until a button or onDestroy changes it; run reads it after the countdown to
	 * pick the next step.
	 */
	private int callMode = CALLMODE_WAITING;
	/**
	 * Added to every number this activity dials; NewCallReceiver lets a call with this ending
	 * through and strips it before dialling.
	 */
	protected static final String MISSCALL_SUFFIX = "#6477";
	/**
	 * Both counters start from preferences in loadPrefs and drop by one per second in their loops.
	 */
	private int waitTimeoutSeconds = WAIT_SECONDS;
	private int hangTimeoutSeconds = MISSCALL_TIMEOUT;
	private boolean lockScreen = false;
	private ComponentName mLockReceiver;
	private boolean vibration = false;
	private Thread waitThread;
	
	private static final String LOG_TAG = MissCall.class.getSimpleName();

	// Modes
	private static final int CALLMODE_WAITING=0;
	/**
	 * Setting any mode other than WAITING ends the countdown loop in run.
	 */
	private static final int CALLMODE_NORMAL=1;
	private static final int CALLMODE_MISSCALL=2;
	private static final int CALLMODE_CANCEL=3;

	// Timeouts
	protected static final int MISSCALL_TIMEOUT = 10;
	protected static final int WAIT_SECONDS = 3;
	
	private Animation fadeIn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// Identifies LockReceiver so lockNow can check whether it is an active device admin.
		mLockReceiver = new ComponentName(this, LockReceiver.class);
		// Played by imageHandler; missCall also sleeps for its duration before finishing.
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Reloads the countdown and call length each time the activity starts.
		loadPrefs();

		Bundle bundle = this.getIntent().getExtras();
		// The extras are those NewCallReceiver copied from the outgoing-call broadcast.
		String number = bundle.getString("android.intent.extra.PHONE_NUMBER");
		String name = bundle.getString("name");

		// If there is no "name" extra, the contacts lookup fills it in, and "(Unknown)" is used
		// when that finds nothing.
		if (null == name) {
			name = lookupContact(number);
			if (null == name) {
				name = "(Unknown)";
			}
		}

		final Button missCall = (Button) this.findViewById(R.id.buttonMiss);

		missCall.setText(name + "\n" + number);
		missCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The mode is changed under the monitor and notify is called, so the countdown
				// wakes at once instead of finishing its current second.
				synchronized (lock) {
					callMode = CALLMODE_MISSCALL;
					lock.notify();
				}
			}

		});

		final Button normalCall = (Button) this.findViewById(R.id.buttonNormal);
		normalCall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (lock) {
					callMode = CALLMODE_NORMAL;
					lock.notify();
				}
			}

		});
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && waitThread == null) {
			// Runs the countdown off the UI thread, because run() blocks on lock.wait; only once,
			// though focus comes back each time the window is uncovered.
			waitThread = new Thread(this, "Call wait");
			waitThread.start();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Nothing notifies here, so the countdown sees this mode only at its next one-second
		// wakeup, and then calls finish instead of placing a call.
		this.callMode = CALLMODE_CANCEL;
	}

	private String lookupContact(String number) {

		// The encoded number goes into the PhoneLookup filter URI, and the provider returns the
		// contacts that match it.
		Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] projection = { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
		Cursor cur = getContentResolver().query(lookupUri,
				projection, null, null, null);

		String name = null;
		try {
			// Only the first match is used; with no rows the result stays null.
			if (cur.moveToFirst()) {

				int nameField = cur
						.getColumnIndex(PhoneLookup.DISPLAY_NAME);
				name = cur.getString(nameField);

			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return name;
	}
	
	private void loadPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// wait_timeout is stored as an int, while call_duration comes from a ListPreference as a
		// string and must be parsed.
		this.waitTimeoutSeconds = prefs.getInt("wait_timeout", WAIT_SECONDS);
		this.hangTimeoutSeconds = Integer.parseInt(prefs.getString("call_duration", String.valueOf(MISSCALL_TIMEOUT)));
		this.lockScreen = prefs.getBoolean("lock_screen", false);
		this.vibration = prefs.getBoolean("vibration", false);
	}

	@Override
	public void run() {

		synchronized (lock) {
			while (this.waitTimeoutSeconds > 0) {
				
				// Update text button
				Message msg = new Message();
				msg.arg1 = this.waitTimeoutSeconds;
				this.textButtonHandler.sendMessage(msg);
				
				// Sleep
				try {
					// wait releases the monitor, which lets the button listeners get in to set the
					// mode and notify.
					lock.wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				
				// For example, with a value of 3 the button shows 3, 2 and 1; if no press comes,
				// the loop ends after about three seconds with the mode still WAITING.
				if (this.callMode != CALLMODE_WAITING) {
					// User selected an option. Moving on.
					break;
				}
				
				this.waitTimeoutSeconds--;
			}
		}
		
		// WAITING and NORMAL both lead to normalCall, so a timeout places the call normally.
		if (callMode == CALLMODE_MISSCALL) { 
			missCall();
		} else if (callMode == CALLMODE_CANCEL) {
			finish();
		} else {
			normalCall();
		}
	}
	
	private Handler textButtonHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			final Button normalCall = (Button) findViewById(R.id.buttonNormal);
			// The text gets a plural "s" only when the count is above one, so 3 gives "... 3
			// seconds" and 1 gives "... 1 second".
			normalCall.setText(getString(R.string.normalcall) + " " + msg.arg1 + " "
					+ getString(R.string.second) + (msg.arg1 > 1 ? "s" : ""));
		}
	};

	private Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final ImageView image = (ImageView) findViewById(R.id.header);
			final LinearLayout buttonsLL = (LinearLayout) findViewById(R.id.buttons);
			// This runs through a handler because missCall runs on the countdown thread and cannot
			// touch views directly.
			buttonsLL.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			image.startAnimation(fadeIn);
		}
	};

	private void missCall() {

		// The suffix makes NewCallReceiver let this call go through with the plain number, instead
		// of opening this popup again.
		Intent intent = new Intent(
				"android.intent.action.CALL", Uri.parse("tel:"
						+ this.getIntent().getExtras()
										.getString("android.intent.extra.PHONE_NUMBER") 
										+ MISSCALL_SUFFIX));
		startActivity(intent);
		imageHandler.sendEmptyMessage(0);
		
		// Start a thread to hang up the call after X seconds.
		Thread hangUp = new Thread(new Runnable() {

			@Override
			public void run() {
				// Keeps the starting duration, because the field itself counts down.
				int startSeconds = hangTimeoutSeconds;

				synchronized (lock) {
					// For example, with 10 seconds the home screen is brought forward when 9
					// remain and the screen locks (if enabled) when 8 remain; after about ten
					// seconds the call is ended.
					while (hangTimeoutSeconds > 0) {
						// Sleep
						try {
							lock.wait(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						hangTimeoutSeconds--;
						
						if (hangTimeoutSeconds == startSeconds - 1) {
							Intent homeIntent = new Intent(Intent.ACTION_MAIN);
							homeIntent.addCategory(Intent.CATEGORY_HOME);
							startActivity(homeIntent);
						} else if (hangTimeoutSeconds == startSeconds - 2 && lockScreen) {
							// Lock screen
							lockNow();
						}
					}
				}
				
				// This runs on the hang-up thread after this activity has already finished.
				hangup();
				finish();

			}
		}, "Hangup Timeout");
		hangUp.start();
		try {
			// Runs on the countdown thread, which holds finish back until the fade-in has played.
			Thread.sleep(fadeIn.getDuration());
		} catch (InterruptedException e) {
		}
		finish();
	}

	private void normalCall() {
		// User selected NORMAL CALL... So, we place the new call and finish()!
		Intent intent = new Intent(
				"android.intent.action.CALL", Uri.parse("tel:"
						+ this.getIntent().getExtras()
										.getString("android.intent.extra.PHONE_NUMBER") 
										+ MISSCALL_SUFFIX));
		// The suffix is added here too, so NewCallReceiver passes the call through with the plain
		// number rather than aborting it.
		startActivity(intent);
		finish();
		
	}

	/**
	 * Hang up the call if possible.
	 */
	private void hangup() {
		final AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Returns early unless the audio mode shows an active call, for example when the call was
		// never connected.
		if (am.getMode() != AudioManager.MODE_IN_CALL) {
			Log.e(LOG_TAG, "Not in CALL MODE. Unable to perform the misscall.");
			return;
		}
		
		
		try {

			// Gets the "phone" service binder through ServiceManager, finds ITelephony's nested
			// Stub, turns the binder into the interface with asInterface, and calls endCall on it.
			Class<?> c = Class.forName("android.os.ServiceManager");
			Method m = c.getMethod("getService", String.class);
			Object binder = m.invoke(null, "phone");

			c = Class.forName("com.android.internal.telephony.ITelephony");
			Class stub = null;
			for (Class cl : c.getDeclaredClasses()) {
				if (cl.getSimpleName().equals("Stub")) {
					stub = cl;
					break;
				}
			}
			// Returns quietly when no nested Stub class is found.
			if (stub == null)
				return;
			c = Class.forName("android.os.IBinder");
			m = stub.getDeclaredMethod("asInterface", c);

			Object telephony = m.invoke(null, binder);

			if (telephony != null) {
				Method end = telephony.getClass().getMethod("endCall");
				end.invoke(telephony);
				// A 500 ms vibration is given only after endCall has returned without an
				// exception.
				if (this.vibration) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(500);
				}
			} else {
				Log.e(LOG_TAG, "Telephony service is unavailable");
			}

		} catch (ClassNotFoundException e) {
			// Every reflection failure is only printed, and the caller still finishes.
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	private void lockNow() {

		DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		// Admin rights come from the lock_screen setting in MissCallSettings; without them this
		// only logs.
		if (mDPM.isAdminActive(mLockReceiver)) {
			mDPM.lockNow();
		} else {
			Log.e(LOG_TAG, "Can't lock. Permissions needed.");
		}
	}

}

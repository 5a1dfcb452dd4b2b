/*
 * Stand-in for the phone's telephony service, registered as "phone". SDK 35's ITelephony has no
 * endCall, which MissCall.hangup() reaches by reflection: this service offers it, and ends the
 * call as the phone does, the audio mode going back to normal.
 */
package pau.misscall.stubs;

import android.content.Context;
import android.media.AudioManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

public class TelephonyStub implements InvocationHandler {

	/**
	 * What the service offers beside ITelephony; public, so that reflection reaches it.
	 */
	public interface EndCall {
		boolean endCall();
	}

	private final AudioManager audioManager;
	private int endedCalls = 0;

	private TelephonyStub(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Registers the stand-in as the "phone" service.
	 */
	public static TelephonyStub install(Context context) {
		TelephonyStub stub = new TelephonyStub(context);
		Object service = Proxy.newProxyInstance(TelephonyStub.class.getClassLoader(),
				new Class<?>[] { ITelephony.class, EndCall.class }, stub);
		ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, (ITelephony) service);
		return stub;
	}

	/**
	 * How many calls endCall has ended.
	 */
	public int getEndedCalls() {
		return endedCalls;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "endCall":
			if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
				return false;
			}
			audioManager.setMode(AudioManager.MODE_NORMAL);
			endedCalls++;
			return true;
		case "equals":
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "TelephonyStub";
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}

}

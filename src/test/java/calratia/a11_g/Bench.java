package calratia.a11_g;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import a11g.Generator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import kankan.wheel.widget.WheelView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as its users run it under Robolectric: Bluetooth on, an A11/G generator in reach and
 * the generator stand-in on the socket of every connection the app opens.
 */
class Bench {
	static final String GENERATOR = "00:12:6F:00:00:01", PHONE = "00:1A:7D:DA:71:13";

	/** The app's static fields as a new process has them. */
	private static final Map<Field, Object> NEW_PROCESS = new HashMap<Field, Object>();

	final Context ctx = RuntimeEnvironment.getApplication();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final Generator generator = new Generator(ctx.getString(R.string.START_PACK).getBytes(),
			ctx.getString(R.string.END_PACK).getBytes());
	private BluetoothSocket attached;

	Bench() throws IllegalAccessException {
		newProcess();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock shows the real time
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress(PHONE);
		shadowOf(adapter.getRemoteDevice(GENERATOR)).setName("A11/G 029.0001");
	}

	/** Gives the app's static fields the values of a new process, as a start after an exit has. */
	static void newProcess() throws IllegalAccessException {
		Class<?>[] app = {GlobalVars.class, BTDev.class, MainActivity.class, AboutActivity.class, CalibrateActivity.class,
				LoadActivity.class, ProtocolActivity.class, ServiceActivity.class, SettingActivity.class};
		synchronized (NEW_PROCESS) {
			boolean first = NEW_PROCESS.isEmpty();
			for (Class<?> c : app)
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						if (first)
							NEW_PROCESS.put(f, f.get(null));
						else
							f.set(null, NEW_PROCESS.get(f));
					}
		}
	}

	/** The generator address the app keeps from its last run. */
	Bench saved(String address) {
		ctx.getSharedPreferences(MainActivity.MY_PREFS, Activity.MODE_PRIVATE).edit().putString("DEV_ADDR", address).commit();
		return this;
	}

	/** MainActivity started by its launcher intent. */
	MainActivity start() {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	/** MainActivity started with the saved generator, once that has confirmed the first settings frame. */
	MainActivity connected() throws InterruptedException {
		MainActivity main = saved(GENERATOR).start();
		waitFor(() -> logged(R.string.msg_DataOk));
		return main;
	}

	/**
	 * Runs the main looper until done holds, putting the generator on each new connection.
	 * Android hands out a new BluetoothDevice, and so a new socket, for every getRemoteDevice
	 * call; Robolectric caches them, so the cache is emptied once a socket is in use.
	 */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 6000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			BluetoothSocket socket = BTDev.socketBT;
			if (BTDev.isConnectState && socket != null && socket != attached) {
				attached = socket;
				generator.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
				ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowBluetoothAdapter.class, "deviceCache").clear();
			}
			if (done.getAsBoolean())
				return;
			Thread.sleep(5);
		}
		throw new AssertionError("the app did not get there; its log: " + GlobalVars.servicesMsg);
	}

	/** Where the newest status log entry with the message stands, or -1. */
	int entry(int message) {
		for (int i = 0; i < GlobalVars.servicesMsg.size(); i++)
			if (GlobalVars.servicesMsg.get(i).contains(ctx.getString(message)))
				return i;
		return -1;
	}

	boolean logged(int message) {
		return entry(message) >= 0;
	}

	/** Answers the picker the screen opened last: turns its wheels to the items (-1 leaves one), then sets or cancels. */
	void pick(Activity screen, boolean set, int... items) throws InterruptedException {
		int[] wheels = {R.id.wheel1, R.id.wheel2, R.id.wheel3, R.id.wheel4, R.id.wheel5, R.id.wheel6};
		SetNumberActivity picker = picker(screen);
		for (int i = 0; i < items.length; i++)
			if (items[i] >= 0)
				((WheelView) picker.findViewById(wheels[i])).setCurrentItem(items[i]);
		answer(screen, picker, set);
	}

	/** The picker the screen opened last, laid out on the phone's display. */
	static SetNumberActivity picker(Activity screen) {
		Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		SetNumberActivity picker = Robolectric.buildActivity(SetNumberActivity.class, request).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return picker;
	}

	/** A finger's tap on the upper (-1) or lower (+1) half of a wheel of the picker. */
	static void tap(SetNumberActivity picker, int wheel, int half) {
		View view = picker.findViewById(wheel);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() * (half < 0 ? 0.25f : 0.75f);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			picker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Sets or cancels the picker and hands its result to the screen that opened it. */
	void answer(Activity screen, SetNumberActivity picker, boolean set) throws InterruptedException {
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		picker.findViewById(set ? R.id.button_set : R.id.button_cancel).performClick();
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		if (generator.framesToLose == 0)
			waitFor(() -> !GlobalVars.isSend); // the generator's reply
	}

	/** The screen that another one started last. */
	static <T extends Activity> T opened(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** A text field of a list row as the list shows it. */
	static String row(Activity screen, int list, int position, int field) {
		ListView lv = screen.findViewById(list);
		View row = lv.getAdapter().getView(position, null, lv);
		return ((TextView) row.findViewById(field)).getText().toString();
	}

	static String text(Activity screen, int view) {
		return ((TextView) screen.findViewById(view)).getText().toString();
	}

	static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Ends the link, so that no listener thread outlives its test. */
	void stop() throws InterruptedException {
		BTDev.isDisconnectCmd = true;
		Thread listener = BTDev.messageListener;
		if (listener != null)
			listener.join(5000);
	}
}

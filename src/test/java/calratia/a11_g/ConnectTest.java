/*
 * Exercises how the main screen finds, connects, loses and reconnects the generator, how settings
 * survive an exit, and how DecodeParam reassembles frames from arbitrary reads. Tests either run
 * the full link through Bench.connected and Bench.waitFor, which attaches bench.generator to each
 * new socket, or start the app without a saved address and feed hand-built frames straight to
 * DecodeParam. The log in GlobalVars.servicesMsg keeps the newest entry at index 0, and the order
 * checks below rely on that. Each test must assign bench, since @After calls its stop.
 */
package calratia.a11_g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private Bench bench;

	@After
	public void stop() throws InterruptedException {
		bench.stop();
	}

	/**
	 * Presses whichever button of the latest dialog carries the label, checking neutral, negative,
	 * then positive, and fails if none does.
	 */
	private static void press(String button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int which : new int[] {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE})
			if (dialog.getButton(which).getText().toString().equals(button)) {
				dialog.getButton(which).performClick();
				return;
			}
		throw new AssertionError("no button " + button);
	}

	private void found(String address, String name) {
		BluetoothDevice device = bench.adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Broadcasts a discovery hit the way the adapter does, with the device named as given.
		bench.ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Test
	public void startLoadsTheSavedSettingsAndConnectsTheSavedGenerator() throws Exception {
		bench = new Bench();
		// Saved settings: iState 3, frequency 250.500 kHz and load 600.
		bench.ctx.getSharedPreferences(MainActivity.MY_PREFS, Activity.MODE_PRIVATE).edit()
				.putInt("iState", 3).putString("Freq", "250.500").putString("Z", "600").commit();
		MainActivity main = bench.connected();
		int loaded = bench.entry(R.string.msg_load_complete);
		// With the newest entries first, a smaller index for "load complete" means it was logged
		// after "loading".
		assertTrue("load complete after loading", 0 <= loaded && loaded < bench.entry(R.string.msg_loading));
		assertEquals(main.getString(R.string.freq_kHz) + " = 250.500", MainActivity.btnFreq.getText().toString());
		assertEquals(View.VISIBLE, MainActivity.btnZ.getVisibility());
		assertEquals(Bench.GENERATOR, BTDev.current_device.getAddress());
		// The frequency reaches the generator as 250500, the kHz text times 1000.
		assertEquals(250500, bench.generator.number(GlobalVars.idxFreq));
		assertEquals(600, bench.generator.number(GlobalVars.idxZ));
	}

	@Test
	public void searchListsEachGeneratorOnceAndConnectsThePick() throws Exception {
		bench = new Bench();
		MainActivity main = bench.start();
		MainActivity.btnFind.performClick();
		press("ПОИСК");
		// Discovery runs through the looper, so waitFor both drives it and waits for the search
		// screen's request.
		bench.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
		DiscoveredActivity discovered = Robolectric.buildActivity(DiscoveredActivity.class, search).setup().get();
		assertTrue(bench.adapter.isDiscovering());
		// Five hits: the generator twice, a phone, an unnamed device and a second generator; the
		// list ends with two rows, so the repeat, the phone and the unnamed device are all left
		// out.
		found(Bench.GENERATOR, "A11/G 029.0001");
		found("00:1A:7D:DA:71:14", "Phone");
		found(Bench.GENERATOR, "A11/G 029.0001");
		found("00:12:6F:00:00:02", null);
		found("00:12:6F:00:00:03", "A11/G 029.0003");
		// One looper pass delivers the queued broadcasts before the list is read.
		bench.waitFor(() -> true);
		ListView list = discovered.findViewById(R.id.list_discovered);
		assertEquals(2, list.getAdapter().getCount());
		// Each row reads name, newline, address.
		assertEquals("A11/G 029.0001\n" + Bench.GENERATOR, list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);
		assertTrue(discovered.isFinishing());
		Intent pick = shadowOf(discovered).getResultIntent();
		assertEquals(Bench.GENERATOR, pick.getStringExtra("DEV_ADDR"));
		// The picked result is passed back to the main screen explicitly with receiveResult.
		shadowOf(main).receiveResult(search, shadowOf(discovered).getResultCode(), pick);
		bench.waitFor(() -> bench.logged(R.string.msg_DataOk));
		assertEquals(Bench.GENERATOR, GlobalVars.DEV_ADDR);
		assertEquals("A11/G 029.0001", BTDev.DEV_NAME);
	}

	@Test
	public void breakAndConnectFromTheSearchDialog() throws Exception {
		bench = new Bench();
		bench.connected();
		MainActivity.btnFind.performClick();
		// The button labelled "ПРЕРВАТЬ" ends the link; the finder button turns red and the
		// battery image is hidden.
		press("ПРЕРВАТЬ");
		bench.waitFor(() -> !BTDev.isConnectState && bench.logged(R.string.msg_disconnect));
		assertEquals(Color.RED, Bench.color(MainActivity.btnFind));
		assertEquals(View.GONE, MainActivity.ImageBatt.getVisibility());

		// Clearing the log makes the oldest entry, at the end of the list, the first one the
		// reconnect logged.
		GlobalVars.servicesMsg.clear();
		int frames = bench.generator.frames;
		MainActivity.btnFind.performClick();
		// "Connect" reconnects to the same generator; it must see exactly one more frame, and the
		// first new log entry is the yellow "connecting" message.
		press("Connect");
		bench.waitFor(() -> bench.logged(R.string.msg_DataOk));
		assertEquals(Color.YELLOW, (int) GlobalVars.clr_servicesMsg.get(GlobalVars.servicesMsg.size() - 1));
		assertTrue(GlobalVars.servicesMsg.get(GlobalVars.servicesMsg.size() - 1).contains(bench.ctx.getString(R.string.msg_connecting)));
		assertEquals(Color.GREEN, Bench.color(MainActivity.btnFind));
		assertEquals(View.VISIBLE, MainActivity.ImageBatt.getVisibility());
		assertEquals(frames + 1, bench.generator.frames);
	}

	@Test
	public void aLostLinkIsConnectedAgain() throws Exception {
		bench = new Bench();
		bench.connected();
		Object lost = BTDev.socketBT;
		int frames = bench.generator.frames;
		// Reports the link as dropped for the connected device, as Android does when the
		// connection is lost.
		bench.ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, BTDev.current_device));
		// Done once the generator has seen a new frame, no send is pending and the link is up
		// again.
		bench.waitFor(() -> bench.generator.frames > frames && GlobalVars.isSend == false && BTDev.isConnectState);
		// A reconnect opens a fresh socket rather than reusing the lost one.
		assertNotSame(lost, BTDev.socketBT);
		assertEquals(Color.GREEN, Bench.color(MainActivity.btnFind));
	}

	@Test
	public void exitSavesTheSettingsAndTheNextStartReadsThemBack() throws Exception {
		bench = new Bench();
		MainActivity main = bench.connected();
		GlobalVars.Freq = "123.456";
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		// Confirms the exit dialog with its "ДА" button.
		press("ДА");
		bench.waitFor(main::isFinishing);
		assertFalse(BTDev.isConnectState);
		// Exiting drops the link and turns Bluetooth off; the saved preferences hold the changed
		// frequency and the generator's address.
		assertFalse(bench.adapter.isEnabled());
		SharedPreferences prefs = bench.ctx.getSharedPreferences(MainActivity.MY_PREFS, Activity.MODE_PRIVATE);
		assertEquals("123.456", prefs.getString("Freq", null));
		assertEquals(Bench.GENERATOR, prefs.getString("DEV_ADDR", null));

		// Resets the app's static fields as a new process would, so the second start depends only
		// on the preferences.
		Bench.newProcess();
		bench.start();
		bench.waitFor(() -> bench.logged(R.string.msg_DataOk));
		assertEquals(bench.ctx.getString(R.string.freq_kHz) + " = 123.456", MainActivity.btnFreq.getText().toString());
		// The new start turns Bluetooth back on, reconnects and sends 123456 for 123.456 kHz.
		assertTrue(bench.adapter.isEnabled());
		assertEquals(123456, bench.generator.number(GlobalVars.idxFreq));
	}

	/** A settings frame as the app builds it, to be read back by DecodeParam. */
	private static byte[] frame(String z) {
		// Sets GlobalVars.Z as a side effect, so the tests reset Z to "75" before decoding to see
		// whether a frame changed it.
		GlobalVars.Z = z;
		GlobalVars.CodeParam();
		return Arrays.copyOf(GlobalVars.msg, GlobalVars.pos);
	}

	@Test
	public void framesSplitOrJoinedAcrossReadsAreReassembled() throws Exception {
		bench = new Bench();
		bench.start();
		GlobalVars.isFirst = false;
		byte[] split = frame("600");
		GlobalVars.Z = "75";
		// The first 7 bytes alone leave Z unchanged; the second call, with the remaining bytes,
		// completes the frame, sets Z to 600 and leaves nothing held in get_msg.
		GlobalVars.DecodeParam(split, 7);
		assertEquals("75", GlobalVars.Z);
		GlobalVars.DecodeParam(Arrays.copyOfRange(split, 7, split.length), split.length - 7);
		assertEquals("600", GlobalVars.Z);
		assertNull(GlobalVars.get_msg);

		GlobalVars.CodeParamGetInfo();
		byte[] info = Arrays.copyOf(GlobalVars.msg, GlobalVars.pos);
		byte[] settings = frame("150");
		byte[] next = frame("300");
		// One buffer holds an info-request frame, a whole settings frame with Z 150, and the first
		// 5 bytes of a third frame.
		byte[] joined = new byte[info.length + settings.length + 5];
		System.arraycopy(info, 0, joined, 0, info.length);
		System.arraycopy(settings, 0, joined, info.length, settings.length);
		System.arraycopy(next, 0, joined, info.length + settings.length, 5);
		GlobalVars.Z = "75";
		// One call decodes both whole frames and keeps the 5 trailing bytes in get_msg for the
		// next read.
		GlobalVars.DecodeParam(joined, joined.length);
		assertEquals("029.0000", GlobalVars.arrAboutItem.get(0).get("values"));
		assertEquals("150", GlobalVars.Z);
		assertArrayEquals(Arrays.copyOf(next, 5), GlobalVars.get_msg);
	}

	@Test
	public void noiseOrADamagedFrameIsSkippedAndTheNextFrameRead() throws Exception {
		bench = new Bench();
		bench.start();
		GlobalVars.isFirst = false;
		byte[] wrong = frame("600");
		// Changes the first byte after the start marker, so the frame no longer reads as valid.
		wrong[GlobalVars.startPack.length]++;
		// Each round decodes either the damaged frame or a bare end marker, then a good frame;
		// only the good one may set Z, and nothing may be left over.
		for (byte[] before : new byte[][] {wrong, GlobalVars.endPack}) {
			byte[] good = frame("150");
			GlobalVars.Z = "75";
			GlobalVars.get_msg = null;
			GlobalVars.DecodeParam(before, before.length);
			assertEquals("75", GlobalVars.Z);
			GlobalVars.DecodeParam(good, good.length);
			assertEquals("150", GlobalVars.Z);
			assertNull(GlobalVars.get_msg);
		}
		// a length of 125 puts the end marker's bytes right after the start marker's first byte
		String date = "May 14 2013".repeat(10) + "abcde";
		ByteBuffer reply = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		// The date is 11 * 10 + 5 = 115 bytes, and the reply ends with the end marker; the full
		// date must land in about row 7 even though marker bytes appear early in the frame.
		reply.put(GlobalVars.startPack).putShort((short) 125).put((byte) 0).put((byte) 1).putShort((short) 1)
				.putShort(GlobalVars.idxDateVerCortex).putShort((short) date.length()).put(date.getBytes()).put(GlobalVars.endPack);
		GlobalVars.DecodeParam(reply.array(), reply.position());
		assertEquals(date, GlobalVars.arrAboutItem.get(7).get("values"));
	}
}

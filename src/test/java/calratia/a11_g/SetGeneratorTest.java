/*
 * Checks the round trip of parameter values between the app and the generator that Bench serves. A
 * value picked in SetNumberActivity is shown on its button, coded into a frame, and read back from
 * the generator's memory with number(). Hand-built reply frames are fed to GlobalVars.DecodeParam
 * and checked in the other direction. A reply frame is the start marker, a 2-byte little-endian
 * length, a sequence byte, a byte 1, a 2-byte parameter count, then an id and value per parameter,
 * and the end marker.
 */
package calratia.a11_g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import kankan.wheel.widget.WheelView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetGeneratorTest {
	private Bench bench;

	@After
	public void stop() throws InterruptedException {
		bench.stop();
	}

	/**
	 * The generator keeps the level's four value bytes as written; number() joins them
	 * little-endian into an int, and intBitsToFloat reads that int back as the float in dBm the
	 * app sent.
	 */
	private float sentLevel() {
		return Float.intBitsToFloat(bench.generator.number(GlobalVars.idxLevel));
	}

	@Test
	public void aPickedParameterIsShownAndSentAndCancelChangesNothing() throws Exception {
		bench = new Bench();
		MainActivity main = bench.connected();
		MainActivity.btnLev.performClick();
		// The wheels at the index of "-10" in dBm_Array and at 5 give -10.5, which the button
		// shows and the generator receives.
		bench.pick(main, true, -1, Arrays.asList(GlobalVars.dBm_Array).indexOf("-10"), 5);
		assertEquals(main.getString(R.string.Level) + ", дБм = -10.5", MainActivity.btnLev.getText().toString());
		assertEquals(-10.5f, sentLevel(), 1e-6);

		MainActivity.btnState.performClick();
		bench.pick(main, true, 3);
		MainActivity.btnZ.performClick();
		bench.pick(main, true, 57, 0);
		assertEquals(main.getString(R.string.Z_Ohm) + " = 600", MainActivity.btnZ.getText().toString());
		MainActivity.btnState.performClick();
		SetNumberActivity picker = Bench.picker(main);
		for (int half : new int[] {-1, -1, -1, 1}) // from state 3 to 0, then on to 1
			Bench.tap(picker, R.id.wheel1, half);
		// Confirming state 1 also leaves 75 as the Z the generator holds, in place of the 600
		// picked under state 3.
		bench.answer(main, picker, true);
		assertEquals(GlobalVars.stateArray[1], MainActivity.btnState.getText().toString());
		assertEquals(1, bench.generator.number(GlobalVars.idxState));
		assertEquals(75, bench.generator.number(GlobalVars.idxZ));

		MainActivity.btnFreq.performClick();
		// A cancelled pick leaves the button at its earlier frequency and sets nothing to be sent.
		bench.pick(main, false, 5);
		assertEquals(main.getString(R.string.freq_kHz) + " = 100.000", MainActivity.btnFreq.getText().toString());
		assertFalse(GlobalVars.isSend);
	}

	@Test
	public void theReplyShowsTheLevelBackInTheUnitInForce() throws Exception {
		bench = new Bench();
		// The unit and level are saved before the app starts. At connection, 1 V is sent as 11.249
		// dBm: 1 V squared over 75 ohms is 13.33 mW, and 10·log10(13.33) is 11.249.
		bench.ctx.getSharedPreferences(MainActivity.MY_PREFS, Activity.MODE_PRIVATE).edit()
				.putInt("iMetrika", GlobalVars.idx_V).putString("Level", "1").commit();
		MainActivity main = bench.connected();
		assertEquals(11.249f, sentLevel(), 1e-3);
		assertEquals(main.getString(R.string.Level) + ", В = 1.00", MainActivity.btnLev.getText().toString());
		assertEquals(Color.GREEN, Bench.color(MainActivity.btnFind));
	}

	@Test
	public void aFrameLeftUnansweredIsSentAgainAfterTheTimeout() throws Exception {
		bench = new Bench();
		MainActivity main = bench.connected();
		int frames = bench.generator.frames;
		// The next frame is counted by the generator but gets no answer, so isSend stays true.
		bench.generator.framesToLose = 1;
		MainActivity.btnFreq.performClick();
		bench.pick(main, true, 2, 50);
		bench.waitFor(() -> bench.generator.frames == frames + 1);
		assertTrue(GlobalVars.isSend);
		GlobalVars.SendTime -= GlobalVars.SendTimeout + 1; // the time-out passes
		// With the time-out past, the app sends the frame again; this time it is answered, which
		// clears isSend and brings the count to frames + 2.
		bench.waitFor(() -> !GlobalVars.isSend);
		assertEquals(frames + 2, bench.generator.frames);
		assertEquals(250000, bench.generator.number(GlobalVars.idxFreq));
		assertEquals(Color.GREEN, Bench.color(MainActivity.btnFind));
	}

	@Test
	public void theSettingsScreenPicksShowsAndSends() throws Exception {
		bench = new Bench();
		MainActivity main = bench.connected();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// Builds the settings screen from the very intent that the menu item started.
		ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity());
		SettingActivity settings = screen.setup().get();
		settings.findViewById(R.id.button_delay).performClick();
		bench.pick(settings, true, 2, -1, 5);
		settings.findViewById(R.id.button_bat1).performClick();
		bench.pick(settings, true, 10);
		settings.findViewById(R.id.button_bat2).performClick();
		SetNumberActivity picker = Bench.picker(settings);
		((WheelView) picker.findViewById(R.id.wheel1)).setCurrentItem(3);
		picker.findViewById(R.id.button_set).performClick();
		settings = screen.recreate().get(); // the system made the screen anew while the picker was open
		settings.onActivityResult(R.id.button_bat2, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The battery value is sent before the unit pick starts a new send.
		bench.waitFor(() -> !GlobalVars.isSend);
		settings.findViewById(R.id.button_metrika).performClick();
		bench.pick(settings, true, GlobalVars.idx_mV);
		assertEquals("2ч 05м", Bench.text(settings, R.id.button_delay));
		assertEquals("20", Bench.text(settings, R.id.button_bat1));
		assertEquals("5", Bench.text(settings, R.id.button_bat2));
		assertEquals(GlobalVars.metrikaArray[GlobalVars.idx_mV], Bench.text(settings, R.id.button_metrika));
		// The delay picked as 2 h 05 m travels as minutes: 2·60 + 5 = 125.
		assertEquals(125, bench.generator.number(GlobalVars.idxDelay_Off));
		assertEquals(20, bench.generator.number(GlobalVars.idxBAT_ATTENTION));
		assertEquals(5, bench.generator.number(GlobalVars.idxBAT_OFF));
		// 100 mV gives 0.01 V² / 75 Ω = 0.1333 mW, and 10·log10(0.1333) is -8.751 dBm.
		assertEquals(-8.751f, sentLevel(), 1e-3); // 100 mV into 75 ohms
		assertEquals(main.getString(R.string.Level) + ", мВ = 100", MainActivity.btnLev.getText().toString());
	}

	@Test
	public void aDelayOfTenHoursFromTheDeviceIsSentBackAndOpensInThePicker() throws Exception {
		bench = new Bench();
		MainActivity main = bench.start();
		GlobalVars.isFirst = false;
		ByteBuffer reply = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		// Length 10 counts the length field itself (2), the sequence (1), the byte 1 (1), the
		// count (2), the id (2) and a 2-byte value. The value 605 minutes is 10·60 + 5, which is
		// shown as 10ч 05м.
		reply.put(GlobalVars.startPack).putShort((short) 10).put((byte) 0).put((byte) 1).putShort((short) 1)
				.putShort(GlobalVars.idxDelay_Off).putShort((short) 605).put(GlobalVars.endPack);
		GlobalVars.DecodeParam(reply.array(), reply.position());
		assertEquals("10ч 05м", GlobalVars.Delay_Off);
		// The delay is coded into msg/pos and decoded again; it is blanked in between, so the
		// second check proves the decode.
		GlobalVars.CodeParam();
		GlobalVars.Delay_Off = "";
		GlobalVars.DecodeParam(GlobalVars.msg, GlobalVars.pos);
		assertEquals("10ч 05м", GlobalVars.Delay_Off);
		Intent open = new Intent(main, SetNumberActivity.class).putExtra("Id", Integer.toString(R.id.button_delay)).putExtra("value", "10ч 05м");
		assertTrue(Robolectric.buildActivity(SetNumberActivity.class, open).setup().get().getValue().endsWith("ч 05м"));
	}

	@Test
	public void levelUnitsAreConvertedForTheDeviceAndBack() throws Exception {
		bench = new Bench();
		bench.start();
		GlobalVars.isFirst = false;
		GlobalVars.Level_Base = "-10.0";
		String[] levels = {"-10.5", "-10.5", "-10.5", "1.00", "100"};
		double[] dBm = {-10.5, -10.5 + 9.0309, -20.5, 11.2494, -8.7506};
		// levels and dBm are indexed by the unit byte itself, so each entry must sit at its unit's
		// index. dBm0 adds Level_Base: -10.5 + (-10.0) = -20.5.
		for (byte unit = GlobalVars.idx_dBm; unit <= GlobalVars.idx_mV; unit++) {
			GlobalVars.iMetrika = unit;
			GlobalVars.Level = levels[unit];
			GlobalVars.CodeParam();
			byte[] frame = Arrays.copyOf(GlobalVars.msg, GlobalVars.pos);
			// after the header: state (2+1 bytes), Z (2+2), then the level's id and value
			int at = GlobalVars.startPack.length + 6 + 3 + 4 + 2;
			assertEquals(dBm[unit], ByteBuffer.wrap(frame, at, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 1e-3);
			// Level is reset first, so the check below can only pass if DecodeParam wrote the
			// unit's string back.
			GlobalVars.Level = "0";
			GlobalVars.DecodeParam(frame, frame.length);
			assertEquals(levels[unit], GlobalVars.Level);
		}
	}

	@Test
	public void onlyAConfirmationOfTheLastFrameCounts() throws Exception {
		bench = new Bench();
		bench.start();
		// With idxSend at 5, a confirmation carrying 4 sets isGet, and one carrying 3 leaves it
		// false.
		GlobalVars.idxSend = 5;
		for (byte seq : new byte[] {3, 4}) {
			ByteBuffer reply = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
			// Length 9 is 2 + 1 + 1 + 2 for the header fields, 2 for the id and 1 for the
			// confirmation byte.
			reply.put(GlobalVars.startPack).putShort((short) 9).put((byte) 0).put((byte) 1).putShort((short) 1)
					.putShort(GlobalVars.idxConfirm).put(seq).put(GlobalVars.endPack);
			GlobalVars.DecodeParam(reply.array(), reply.position());
			assertEquals(seq == 4, GlobalVars.isGet);
		}
	}

	@Test
	public void eachPickerGivesBackTheValueItWasOpenedWith() throws Exception {
		bench = new Bench();
		MainActivity main = bench.start();
		GlobalVars.iState = 2;
		Object[][] cases = {
				{R.id.button_delay, "2ч 05м"}, {R.id.button_Z, "600"}, {R.id.button_Z, "75"}, {R.id.button_bat1, "15"},
				{R.id.button_bat2, "10"}, {R.id.button_Level_base, "-3.4"}, {R.id.button_Level_base, "-0.4"},
				{R.id.button_Level_base, "2.5"}, {R.id.button_Freq, "123.456"}, {R.id.btn_Freq1, "1099.999"},
				{R.id.btn_Freq2, "0.005"}, {R.id.btn_Lev1, "10.0"}, {R.id.btn_Lev2, "-20.3"}, {R.id.btn_LevReal1, "-1.25"},
				{R.id.btn_LevReal2, "0.07"}, {R.id.button_state, "2"},
				{R.id.button_Level, "-10.5", GlobalVars.idx_dBm}, {R.id.button_Level, "5.3", GlobalVars.idx_dB},
				{R.id.button_Level, "-0.4", GlobalVars.idx_dBm0}, {R.id.button_Level, "1.250", GlobalVars.idx_V},
				{R.id.button_Level, "1234", GlobalVars.idx_mV}, {R.id.button_metrika, "4", GlobalVars.idx_mV},
				{R.id.listView_Info, "1234", 0}, {R.id.listView_Info, "0A1B2C", 1}, {R.id.listView_Info, "0A5", 2},
				{R.id.listView_Info, "1.05", 3}};
		for (Object[] c : cases) {
			// A third element is Info_Pos for the info list and the unit byte iMetrika for every
			// other case.
			if (c.length > 2 && (Integer) c[0] == R.id.listView_Info)
				GlobalVars.Info_Pos = (Integer) c[2];
			else if (c.length > 2)
				GlobalVars.iMetrika = (Byte) c[2];
			Intent open = new Intent(main, SetNumberActivity.class).putExtra("Id", c[0].toString()).putExtra("value", (String) c[1]);
			// Arrays.toString(c) names the case that fails.
			assertEquals(Arrays.toString(c), c[1], Robolectric.buildActivity(SetNumberActivity.class, open).setup().get().getValue());
		}
	}
}

/*
 * Drives the calibration screen against bench.generator and checks both what the screen shows and
 * what values the generator stored. Each test but the last opens the screen through open(), which
 * builds a fresh Bench and waits for the connected main screen, so it must run before any helper
 * here; @After then ends the link. Edits go through Bench.pick on the value picker the screen
 * opened last. Button presses wait until GlobalVars.isSend clears, that is, until the generator
 * has answered. The last test needs no link and round-trips frames through the app's own encoder
 * and DecodeParam.
 */
package calratia.a11_g;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrateTest {
	/**
	 * Expected text of info rows 0 to 3 after editing or reading back; saving them reaches the
	 * generator as 1234, 0xA1B2C3, 0x0A5 and 205.
	 */
	private static final String[] INFO = {"029.1234", "A1B2C3", "0A5", "2.05"};
	private Bench bench;
	private CalibrateActivity calibrate;

	@After
	public void stop() throws InterruptedException {
		bench.stop();
	}

	/** The calibration screen, opened by its intent behind the technology-code check, with the generator connected. */
	private void open() throws Exception {
		bench = new Bench();
		MainActivity main = bench.connected();
		// Builds the screen directly from an intent instead of going through the main screen's
		// menu.
		calibrate = Robolectric.buildActivity(CalibrateActivity.class, new Intent(main, CalibrateActivity.class)).setup().get();
	}

	private void press(int button) throws InterruptedException {
		calibrate.findViewById(button).performClick();
		// Waiting here means every assertion after press sees the generator's reply already
		// applied.
		bench.waitFor(() -> !GlobalVars.isSend);
	}

	private String about(int row) {
		return Bench.row(calibrate, R.id.listView_Info, row, R.id.values);
	}

	private static String today() {
		return LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
	}

	private String sentText(int id) {
		byte[] value = bench.generator.stored(id);
		// Drops the stored value's first two bytes and reads the rest as text.
		return new String(value, 2, value.length - 2);
	}

	private float[] sentGains() {
		// Reads two little-endian floats from the start of the stored calibration value, first
		// output then second.
		ByteBuffer gains = ByteBuffer.wrap(bench.generator.stored(GlobalVars.idxClb)).order(ByteOrder.LITTLE_ENDIAN);
		return new float[] {gains.getFloat(), gains.getFloat()};
	}

	@Test
	public void theFirstFourInfoRowsAreEditedWithThePicker() throws Exception {
		open();
		ListView info = calibrate.findViewById(R.id.listView_Info);
		shadowOf(info).performItemClick(0);
		bench.pick(calibrate, true, 12, 34);
		shadowOf(info).performItemClick(1);
		// Six wheels, one hex digit each, give "A1B2C3".
		bench.pick(calibrate, true, 0xA, 1, 0xB, 2, 0xC, 3);
		shadowOf(info).performItemClick(2);
		bench.pick(calibrate, true, 0, 0xA, 5);
		shadowOf(info).performItemClick(3);
		// The -1 leaves the first wheel as the picker opened it, so only the last two are turned.
		bench.pick(calibrate, true, -1, 1, 5);
		for (int row = 0; row < INFO.length; row++)
			assertEquals(INFO[row], about(row));
	}

	@Test
	public void savedInfoIsWrittenAndReadBack() throws Exception {
		open();
		for (int row = 0; row < INFO.length; row++)
			GlobalVars.arrAboutItem.get(row).put("values", INFO[row]);
		press(R.id.btn_SaveInfo);
		assertEquals(1234, bench.generator.number(GlobalVars.idxSerNo));
		assertEquals(0xA1B2C3, bench.generator.number(GlobalVars.idxVariantFact));
		assertEquals(0x0A5, bench.generator.number(GlobalVars.idxVariantPost));
		assertEquals(205, bench.generator.number(GlobalVars.idxVerHard));

		for (int row = 0; row < INFO.length; row++)
			GlobalVars.arrAboutItem.get(row).put("values", "--");
		// A stale difference that reading the info back must replace: the shown value becomes
		// "0.00", not "1.50".
		GlobalVars.dLevReal1 = "1.50";
		press(R.id.btn_ReadInfo);
		for (int row = 0; row < INFO.length; row++)
			assertEquals(INFO[row], about(row));
		assertEquals("0.00", Bench.text(calibrate, R.id.textView_dl1));
	}

	@Test
	public void thePointsAreEditedAndTheirDifferenceShown() throws Exception {
		open();
		calibrate.findViewById(R.id.btn_Lev1).performClick();
		bench.pick(calibrate, true, -1, 12, 0);
		calibrate.findViewById(R.id.btn_LevReal1).performClick();
		// Picks the "12" entry of the level list for the whole part, then 3 and 4 for the
		// decimals, giving 12.34; against the set level 12.0 the shown difference is 12.34 - 12.0
		// = 0.34.
		bench.pick(calibrate, true, -1, Arrays.asList(GlobalVars.LevReal_Array).indexOf("12"), 3, 4);
		calibrate.findViewById(R.id.btn_Freq2).performClick();
		bench.pick(calibrate, true, 2, 50, 50, 0);
		assertEquals("12.0", Bench.text(calibrate, R.id.btn_Lev1));
		assertEquals("12.34", Bench.text(calibrate, R.id.btn_LevReal1));
		assertEquals("0.34", Bench.text(calibrate, R.id.textView_dl1));
		assertEquals("250.500", Bench.text(calibrate, R.id.btn_Freq2));
	}

	@Test
	public void eachOutputSendsItsPointAndOnlyOneIsOn() throws Exception {
		open();
		String on = calibrate.getString(R.string.btn_On), off = calibrate.getString(R.string.btn_Off);
		assertEquals(off, Bench.text(calibrate, R.id.btn_Set1));
		assertEquals(off, Bench.text(calibrate, R.id.btn_Set2));
		// Turning output 1 on sends state 1, level 10.0 and frequency 300000, the shown kHz value
		// times 1000.
		press(R.id.btn_Set1);
		assertEquals(on, Bench.text(calibrate, R.id.btn_Set1));
		assertEquals(1, bench.generator.number(GlobalVars.idxState));
		assertEquals(10.0f, Float.intBitsToFloat(bench.generator.number(GlobalVars.idxLevel)), 1e-6);
		assertEquals(300000, bench.generator.number(GlobalVars.idxFreq));
		// Turning on output 2 switches output 1 off and sends output 2's level of -20.0.
		press(R.id.btn_Set2);
		assertEquals(off, Bench.text(calibrate, R.id.btn_Set1));
		assertEquals(on, Bench.text(calibrate, R.id.btn_Set2));
		assertEquals(1, bench.generator.number(GlobalVars.idxState));
		assertEquals(-20.0f, Float.intBitsToFloat(bench.generator.number(GlobalVars.idxLevel)), 1e-6);
		// Pressing the lit output again turns it off and sends state 0.
		press(R.id.btn_Set2);
		assertEquals(off, Bench.text(calibrate, R.id.btn_Set2));
		assertEquals(0, bench.generator.number(GlobalVars.idxState));
	}

	@Test
	public void saveWritesTheDifferencesAsCalibratedTodayAndClearWritesNone() throws Exception {
		open();
		calibrate.findViewById(R.id.btn_LevReal1).performClick();
		// A real level of 10.34 against output 1's nominal 10.0 gives a difference of 0.34.
		bench.pick(calibrate, true, -1, Arrays.asList(GlobalVars.LevReal_Array).indexOf("10"), 3, 4);
		press(R.id.btn_Set1);
		// Saving switches the lit output off and stores the gain 10^(-0.34/20), about 0.962, for
		// output 1, while output 2 keeps 1.0.
		press(R.id.btn_SaveClb);
		assertEquals(calibrate.getString(R.string.btn_Off), Bench.text(calibrate, R.id.btn_Set1));
		assertEquals(1, bench.generator.number(GlobalVars.idxCalibrState));
		assertEquals(today(), sentText(GlobalVars.idxCalibrDate));
		assertEquals(Math.pow(10, -0.34 / 20), sentGains()[0], 1e-6);
		assertEquals(1.0f, sentGains()[1], 0);
		assertEquals("калиброван", about(8));
		assertEquals(today(), about(9));
		assertEquals("0.34", Bench.text(calibrate, R.id.textView_dl1));

		// Clearing stores state 0, the date "--" and a gain of 1.0, and the shown difference drops
		// to zero.
		press(R.id.btn_ClearClb);
		assertEquals(0, bench.generator.number(GlobalVars.idxCalibrState));
		assertEquals("--", sentText(GlobalVars.idxCalibrDate));
		assertEquals(1.0f, sentGains()[0], 0);
		assertEquals("НЕ КАЛИБРОВАН", about(8));
		assertEquals(0, Float.parseFloat(Bench.text(calibrate, R.id.textView_dl1)), 0);
	}

	@Test
	public void infoAndCalibrationFramesReadBackAsWritten() throws Exception {
		bench = new Bench();
		// Only starts the app with no saved generator, so no link exists and frames are built and
		// decoded in memory.
		bench.start();
		String[] info = {"029.0417", "0F00A1", "10B", "2.29"};
		for (int row = 0; row < info.length; row++)
			GlobalVars.arrAboutItem.get(row).put("values", info[row]);
		GlobalVars.CodeParamSetInfo();
		// The encoder leaves its frame in GlobalVars.msg with pos as its length; the copy keeps
		// just those bytes before the next encode overwrites them.
		byte[] frame = Arrays.copyOf(GlobalVars.msg, GlobalVars.pos);
		for (int row = 0; row < info.length; row++)
			GlobalVars.arrAboutItem.get(row).put("values", "--");
		GlobalVars.DecodeParam(frame, frame.length);
		for (int row = 0; row < info.length; row++)
			assertEquals(info[row], GlobalVars.arrAboutItem.get(row).get("values"));

		GlobalVars.Clb[0] = 0.37f;
		GlobalVars.Clb[1] = -1.25f;
		GlobalVars.CalibrState = 1;
		GlobalVars.CodeParamSetClb();
		frame = Arrays.copyOf(GlobalVars.msg, GlobalVars.pos);
		// Zeroing the gains and state first proves that the values checked below come from the
		// decoded frame.
		GlobalVars.Clb[0] = GlobalVars.Clb[1] = 0;
		GlobalVars.CalibrState = 0;
		GlobalVars.DecodeParam(frame, frame.length);
		// Gains are shown with two decimals, so 0.37 and -1.25 come back as "0.37" and "-1.25".
		assertEquals("0.37", GlobalVars.dLevReal1);
		assertEquals("-1.25", GlobalVars.dLevReal2);
		assertEquals("калиброван", GlobalVars.arrAboutItem.get(8).get("values"));
		assertEquals(today(), GlobalVars.arrAboutItem.get(9).get("values"));
	}
}

/*
 * Checks how the app reports what the generator measures: alarm bits, battery level and charging,
 * the service and about lists, and the message log. Some tests set fields of bench.generator
 * before Bench.connected, so the first reply carries them. Others start without a link and call
 * diagnose, which writes the diagnostic rows directly and reruns MainActivity.UpdateControls on a
 * cleared log, so only its messages remain. The log keeps the newest entries first, and entry and
 * colourOf read the newest match.
 */
package calratia.a11_g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReadGeneratorTest {
	private Bench bench;

	@After
	public void stop() throws InterruptedException {
		bench.stop();
	}

	/** Checks that the list shows just these rows: each name beside its value. */
	private static void assertRows(Activity screen, int list, String[] names, String... values) {
		// The list's row count must equal the number of values given, so extra rows fail too.
		assertEquals(values.length, ((ListView) screen.findViewById(list)).getAdapter().getCount());
		for (int i = 0; i < values.length; i++) {
			assertEquals(names[i], Bench.row(screen, list, i, R.id.name));
			assertEquals(values[i], Bench.row(screen, list, i, R.id.values));
		}
	}

	/** The colour of the newest log entry with the message. */
	private int colourOf(int message) {
		// Fails with the message text when the message was never logged, instead of indexing -1.
		assertTrue(bench.ctx.getString(message), bench.logged(message));
		return GlobalVars.clr_servicesMsg.get(bench.entry(message));
	}

	private static int batteryImageLevel() {
		// Reads the battery image's level straight from the ImageView's private mLevel field.
		return ReflectionHelpers.getField(MainActivity.ImageBatt, "mLevel");
	}

	/** What the main screen makes of the diagnostic rows: battery and the two alarm words. */
	private static void diagnose(String battery, int alarm) {
		GlobalVars.arrServiceItem.get(0).put("values", battery);
		// Row 11 takes the low 16 bits and row 12 the high 16 bits, each as an unpadded binary
		// string.
		GlobalVars.arrServiceItem.get(11).put("values", Integer.toBinaryString(alarm & 0xFFFF));
		GlobalVars.arrServiceItem.get(12).put("values", Integer.toBinaryString(alarm >>> 16));
		GlobalVars.servicesMsg.clear();
		MainActivity.UpdateControls();
	}

	@Test
	public void theGeneratorsAlarmsAreReported() throws Exception {
		bench = new Bench();
		// Two alarm flags at once must each raise their own red messages, along with the general
		// alarm message.
		bench.generator.alarm = GlobalVars.Overheat_t1C | GlobalVars.Fault_USB_5V;
		bench.connected();
		for (int message : new int[] {R.string.msg_hot_R, R.string.msg_gen_blok_hot, R.string.msg_USB_5V, R.string.msg_alarm})
			assertEquals(Color.RED, colourOf(message));
		// The app shows each word as eight binary digits; the two flags appear as bit 2 in row 11
		// and bit 4 in row 12.
		assertEquals("00000100", GlobalVars.arrServiceItem.get(11).get("values"));
		assertEquals("00010000", GlobalVars.arrServiceItem.get(12).get("values"));
	}

	@Test
	public void aLowBatteryIsWarnedAndShown() throws Exception {
		bench = new Bench();
		// A charge of 12 % triggers the yellow battery warning and sets the image to level 12.
		bench.generator.battery = 12;
		MainActivity main = bench.connected();
		assertEquals(Color.YELLOW, colourOf(R.string.msg_V_Batt));
		assertEquals(View.VISIBLE, MainActivity.ImageBatt.getVisibility());
		assertEquals(12, batteryImageLevel());
		// The image must be laid out with a real size, not just marked visible.
		assertTrue(MainActivity.ImageBatt.getWidth() > 0 && MainActivity.ImageBatt.getHeight() > 0);
		Drawable charge = MainActivity.ImageBatt.getDrawable().getCurrent();
		bench.generator.usbMv = 4900; // plugged in: the next reply says charging
		// Opening the state picker and setting it unchanged makes the app send a command and read
		// the next reply, which reports charging.
		MainActivity.btnState.performClick();
		bench.pick(main, true);
		// Charging is shown as level 150, and the image switches to a different drawable.
		assertEquals(150, batteryImageLevel());
		assertNotSame(charge, MainActivity.ImageBatt.getDrawable().getCurrent());
	}

	@Test
	public void eachAlarmBitHasItsMessage() throws Exception {
		bench = new Bench();
		bench.start();
		int[][] bits = {{GlobalVars.Fault_V_BATT, R.string.msg_V_Batt}, {GlobalVars.Fault_pm3_3V_OUT_AMPL, R.string.msg_pm3_3V_OUT_AMPL},
				{GlobalVars.Fault_USB_5V, R.string.msg_USB_5V}, {GlobalVars.Fault_p3_3V_PRF, R.string.msg_p3_3V_PRF},
				{GlobalVars.Fault_t1C, R.string.msg_low_temperature}, {GlobalVars.Fault_t2C, R.string.msg_low_temperature},
				{GlobalVars.Fault_t3C, R.string.msg_low_temperature}, {GlobalVars.Power_Off, R.string.msg_G11_off},
				{GlobalVars.Overheat_t1C, R.string.msg_hot_R}, {GlobalVars.Overheat_t2C, R.string.msg_hot_OUT},
				{GlobalVars.Overheat_t3C, R.string.msg_hot_air}};
		for (int[] bit : bits) {
			// Each bit alone, with a full battery, must log its message; the log then holds 2
			// entries, or 1 for Power_Off.
			diagnose("100 %", bit[0]);
			assertTrue(Integer.toHexString(bit[0]), bench.logged(bit[1]));
			assertEquals(bit[0] == GlobalVars.Power_Off ? 1 : 2, GlobalVars.servicesMsg.size());
		}
	}

	@Test
	public void theBatteryIsJudgedAgainstBothThresholdsUnlessCharging() throws Exception {
		bench = new Bench();
		bench.start();
		// Warning below 15 % and alarm below 10 %: 15 stays green, 14 is yellow and 9 is red.
		GlobalVars.iBAT_ATTENTION = 15;
		GlobalVars.iBAT_OFF = 10;
		diagnose("15 %", 0);
		assertEquals(Color.GREEN, colourOf(R.string.msg_gen_On));
		assertEquals(1, GlobalVars.servicesMsg.size());
		diagnose("14 %", 0);
		assertEquals(Color.YELLOW, colourOf(R.string.msg_V_Batt));
		diagnose("9 %", 0);
		assertEquals(Color.RED, colourOf(R.string.msg_V_Batt));
		// While charging, the thresholds are not applied: the charging message shows in yellow and
		// the image level is 150.
		diagnose("заряжается", 0);
		assertEquals(Color.YELLOW, colourOf(R.string.msg_gen_block_charging));
		assertEquals(150, batteryImageLevel());
	}

	@Test
	public void theServiceScreenListsWhatTheGeneratorMeasured() throws Exception {
		bench = new Bench();
		// Measured values the service list must show: a battery of 3987 mV, a temperature of 253
		// shown as "25.3 C", and USB at 4900 mV, which also makes the first row read as charging.
		bench.generator.batteryMv = 3987;
		bench.generator.t1 = 253;
		bench.generator.errors = 5;
		bench.generator.usbMv = 4900;
		MainActivity main = bench.connected();
		shadowOf(main).clickMenuItem(R.id.menu_service);
		ServiceActivity service = Bench.opened(main, ServiceActivity.class);
		assertRows(service, R.id.listViewService, GlobalVars.services, "заряжается", "3987 мВ", "3300 мВ", "4900 мВ", "3300 мВ",
				"25.3 C", "25.0 C", "25.0 C", "101", "0", "0", "00000000", "00000000");
	}

	@Test
	public void theAboutScreenListsTheDeviceInfo() throws Exception {
		bench = new Bench();
		// Firmware version 106 shows as "1.06"; the other rows are the defaults of
		// bench.generator.
		bench.generator.firmwareVersion = 106;
		MainActivity main = bench.connected();
		shadowOf(main).clickMenuItem(R.id.menu_about);
		AboutActivity about = Bench.opened(main, AboutActivity.class);
		assertRows(about, R.id.listViewAbout, GlobalVars.abouts, "029.0000", "000000", "000", "0.00", "1.10", "28.04.2018", "1.06",
				"May 14 2013", "НЕ КАЛИБРОВАН", "--");
	}

	@Test
	public void theLogListsEveryMessageNewestFirst() throws Exception {
		bench = new Bench();
		MainActivity main = bench.connected();
		// Tapping the status text opens the log screen.
		MainActivity.statusText.performClick();
		ProtocolActivity log = Bench.opened(main, ProtocolActivity.class);
		ListView list = log.findViewById(R.id.listViewProtocol);
		// The list has one row per log entry; the first row is the newest message, generator on,
		// and the last is the oldest, loading.
		assertEquals(GlobalVars.servicesMsg.size(), list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().contains(main.getString(R.string.msg_gen_On)));
		assertTrue(list.getAdapter().getItem(list.getAdapter().getCount() - 1).toString().contains(main.getString(R.string.msg_loading)));
	}

	@Test
	public void aRepeatedMessageReplacesTheNewest() throws Exception {
		bench = new Bench();
		bench.start();
		int size = GlobalVars.servicesMsg.size();
		// Logging the same message twice in a row keeps one entry and takes the newer colour.
		MainActivity.UpdateMsg(R.string.msg_V_Batt, Color.YELLOW);
		MainActivity.UpdateMsg(R.string.msg_V_Batt, Color.RED);
		assertEquals(size + 1, GlobalVars.servicesMsg.size());
		assertEquals(Color.RED, (int) GlobalVars.clr_servicesMsg.get(0));
		// Once another message comes between, a repeat is logged as a new entry, giving three more
		// entries in all.
		MainActivity.UpdateMsg(R.string.msg_alarm, Color.RED);
		MainActivity.UpdateMsg(R.string.msg_V_Batt, Color.RED);
		assertEquals(size + 3, GlobalVars.servicesMsg.size());
	}

	@Test
	public void levelListsHoldZeroTwiceAsMinusAndPlus() throws Exception {
		bench = new Bench();
		bench.start();
		String[] real = GlobalVars.LevReal_Array;
		// The range -25 to 20 is 46 values; a second zero makes 47 entries, with "-00" at index 25
		// and "00" at 26.
		assertEquals(20 - -25 + 2, real.length);
		assertEquals(Arrays.asList("-25", "-01", "-00", "00", "01", "20"),
				Arrays.asList(real[0], real[24], real[25], real[26], real[27], real[real.length - 1]));
	}
}

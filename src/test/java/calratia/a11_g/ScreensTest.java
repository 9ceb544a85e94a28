/*
 * Opens each screen the main screen reaches, with the same menu items and views a user taps, and
 * checks that each screen starts with data taken from GlobalVars. CalibrateActivity is built
 * straight from its intent, because its menu item stays hidden in this state.
 */
package calratia.a11_g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyScreenOpensTheWayTheAppOpensIt() throws Exception {
		MainActivity main = new Bench().start();
		// The state button starts with the name at index iState of stateArray.
		assertEquals(GlobalVars.stateArray[GlobalVars.iState], MainActivity.btnState.getText().toString());
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Menu items are created and then prepared, in the order the platform uses, before their
		// visibility is read.
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_calibr).isVisible());

		shadowOf(main).clickMenuItem(R.id.menu_about);
		assertEquals(GlobalVars.abouts[0], Bench.row(Bench.opened(main, AboutActivity.class), R.id.listViewAbout, 0, R.id.name));
		shadowOf(main).clickMenuItem(R.id.menu_service);
		assertEquals(GlobalVars.services[0], Bench.row(Bench.opened(main, ServiceActivity.class), R.id.listViewService, 0, R.id.name));
		// The battery image leads to the same service list, and row 12 is checked there instead of
		// row 0.
		MainActivity.ImageBatt.performClick();
		assertEquals(GlobalVars.services[12], Bench.row(Bench.opened(main, ServiceActivity.class), R.id.listViewService, 12, R.id.name));
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(GlobalVars.metrikaArray[GlobalVars.iMetrika], Bench.text(Bench.opened(main, SettingActivity.class), R.id.button_metrika));
		shadowOf(main).clickMenuItem(R.id.menu_load);
		LoadActivity load = Bench.opened(main, LoadActivity.class);
		assertTrue(Bench.text(load, R.id.textView4).startsWith(main.getString(R.string.VersBootLoader)));
		// The t1 view of the load screen opens the protocol list.
		load.findViewById(R.id.t1).performClick();
		Bench.opened(load, ProtocolActivity.class);
		MainActivity.statusText.performClick();
		assertEquals(GlobalVars.servicesMsg.get(0), Bench.row(Bench.opened(main, ProtocolActivity.class), R.id.listViewProtocol, 0, android.R.id.text1));
		// The state button opens the number picker titled SELECT_STATE, with its wheel already on
		// the current state.
		MainActivity.btnState.performClick();
		SetNumberActivity picker = Bench.opened(main, SetNumberActivity.class);
		assertEquals(main.getString(R.string.SELECT_STATE), Bench.text(picker, R.id.textView1));
		assertEquals(GlobalVars.stateArray[GlobalVars.iState], Bench.text(picker, R.id.wheel1));

		// Behind the technology-code check: opened by its intent.
		CalibrateActivity calibrate = Robolectric.buildActivity(CalibrateActivity.class, new Intent(main, CalibrateActivity.class)).setup().get();
		// The calibration screen lists the about entries and puts GlobalVars.Lev1 on its first
		// level button.
		assertEquals(GlobalVars.abouts[0], Bench.row(calibrate, R.id.listView_Info, 0, R.id.name));
		assertEquals(GlobalVars.Lev1, Bench.text(calibrate, R.id.btn_Lev1));
		calibrate.findViewById(R.id.textView1).performClick();
		Bench.opened(calibrate, ProtocolActivity.class);
	}
}

package calratia.a11_g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import kankan.wheel.widget.WheelView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private MainActivity main;

	/** Opens the screen that the main screen started last. */
	private <T extends Activity> T opened(Class<T> screen) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String row(Activity screen, int list, int position, int field) {
		ListView lv = screen.findViewById(list);
		View row = lv.getAdapter().getView(position, null, lv);
		return ((TextView) row.findViewById(field)).getText().toString();
	}

	@Test
	public void everyScreenOpensTheWayTheAppOpensIt() throws Exception {
		main = new Bench().start();
		assertEquals(GlobalVars.stateArray[GlobalVars.iState], MainActivity.btnState.getText().toString());
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_calibr).isVisible());

		shadowOf(main).clickMenuItem(R.id.menu_about);
		assertEquals(GlobalVars.abouts[0], row(opened(AboutActivity.class), R.id.listViewAbout, 0, R.id.name));
		shadowOf(main).clickMenuItem(R.id.menu_service);
		assertEquals(GlobalVars.services[0], row(opened(ServiceActivity.class), R.id.listViewService, 0, R.id.name));
		MainActivity.ImageBatt.performClick();
		assertEquals(GlobalVars.services[12], row(opened(ServiceActivity.class), R.id.listViewService, 12, R.id.name));
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(GlobalVars.metrikaArray[GlobalVars.iMetrika],
				((TextView) opened(SettingActivity.class).findViewById(R.id.button_metrika)).getText().toString());
		shadowOf(main).clickMenuItem(R.id.menu_load);
		assertTrue(((TextView) opened(LoadActivity.class).findViewById(R.id.textView4)).getText().toString()
				.startsWith(main.getString(R.string.VersBootLoader)));
		MainActivity.t1.performClick();
		assertEquals(GlobalVars.servicesMsg.get(0), row(opened(ProtocolActivity.class), R.id.listViewProtocol, 0, android.R.id.text1));
		MainActivity.btnState.performClick();
		SetNumberActivity picker = opened(SetNumberActivity.class);
		assertEquals(main.getString(R.string.SELECT_STATE), ((TextView) picker.findViewById(R.id.textView1)).getText().toString());
		assertEquals(GlobalVars.stateArray[GlobalVars.iState], ((WheelView) picker.findViewById(R.id.wheel1)).getText().toString());

		// Behind the technology-code check: opened by its intent.
		CalibrateActivity calibrate = Robolectric.buildActivity(CalibrateActivity.class, new Intent(main, CalibrateActivity.class)).setup().get();
		assertEquals(GlobalVars.abouts[0], row(calibrate, R.id.listView_Info, 0, R.id.name));
		assertEquals(GlobalVars.Lev1, ((TextView) calibrate.findViewById(R.id.btn_Lev1)).getText().toString());
	}
}

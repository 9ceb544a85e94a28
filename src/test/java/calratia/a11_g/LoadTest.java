/*
 * Covers the firmware update screen, which sends the bundled firmware asset line by line to a
 * generator in boot mode, and the help menu, which opens the bundled PDF manual. openInBootMode
 * sets the generator's boot mode and loader version before connecting, so that the first reply
 * already carries them. It then opens the load screen from the menu and keeps its controller, so a
 * test can pause and stop the screen. The update tests compare the generator's received bytes,
 * LoadActivity.curLine and the link state against the asset.
 */
package calratia.a11_g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
	private Bench bench;
	private MainActivity main;
	private ActivityController<LoadActivity> load;

	@After
	public void stop() throws InterruptedException {
		bench.stop();
	}

	private byte[] asset(String name) throws Exception {
		// Reads a whole bundled asset and closes the stream afterwards.
		try (InputStream in = bench.ctx.getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	/** The load screen from the menu, with the generator connected in boot mode. */
	private LoadActivity openInBootMode() throws Exception {
		bench = new Bench();
		bench.generator.bootMode = true;
		bench.generator.loaderVersion = 103;
		main = bench.connected();
		shadowOf(main).clickMenuItem(R.id.menu_load);
		load = Robolectric.buildActivity(LoadActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		return load.get();
	}

	@Test
	public void theFirmwareIsSentLineByLineUntilFinished() throws Exception {
		LoadActivity screen = openInBootMode();
		assertTrue(screen.findViewById(R.id.btn_Start).isEnabled());
		assertEquals("Генератор готов к обновлению ПО", Bench.text(screen, R.id.textView3));
		// Loader version 103 is shown as "F1.03".
		assertEquals(screen.getString(R.string.VersBootLoader) + " F1.03", Bench.text(screen, R.id.textView4));
		assertEquals("1.05 от May 14 2013", Bench.text(screen, R.id.textOldVer));

		screen.findViewById(R.id.btn_Start).performClick();
		bench.waitFor(() -> Bench.text(screen, R.id.textView3).equals("Обновление ПО завершено") && !BTDev.isConnectState);
		// The generator must have received the asset byte for byte, with no line lost or repeated.
		assertArrayEquals(asset(GlobalVars.Hardware), bench.generator.firmware.toByteArray());
		ProgressBar progress = screen.findViewById(R.id.pb2);
		// The progress bar ends full, at its maximum of 15 for the bundled firmware.
		assertEquals(15, progress.getMax());
		assertEquals(15, progress.getProgress());
		// Once finished, the link is down and Start stays disabled.
		assertFalse(screen.findViewById(R.id.btn_Start).isEnabled());
	}

	@Test
	public void aRefusedLineIsSentAgain() throws Exception {
		LoadActivity screen = openInBootMode();
		// The generator refuses the first line it receives, once.
		bench.generator.linesToRefuse = 1;
		screen.findViewById(R.id.btn_Start).performClick();
		byte[] firmware = asset(GlobalVars.Hardware);
		// Byte offset just past the second newline, so the comparison covers exactly the first two
		// lines.
		int twoLines = new String(firmware).indexOf('\n', new String(firmware).indexOf('\n') + 1) + 1;
		bench.waitFor(() -> bench.generator.firmware.size() >= twoLines);
		// The received bytes must start with the asset's first two lines in order, so the refused
		// line was sent again before the next one.
		assertArrayEquals(Arrays.copyOf(firmware, twoLines), Arrays.copyOf(bench.generator.firmware.toByteArray(), twoLines));
	}

	@Test
	public void cancelStopsTheUpdate() throws Exception {
		LoadActivity screen = openInBootMode();
		screen.findViewById(R.id.btn_Start).performClick();
		// Waits until a few lines are out, so the cancel lands in the middle of the update.
		bench.waitFor(() -> LoadActivity.curLine >= 3);
		screen.findViewById(R.id.btn_Cancel).performClick();
		bench.waitFor(() -> !BTDev.isConnectState);
		int sent = LoadActivity.curLine;
		// One more looper pass: no further line may go out after the link drops, and the update
		// stopped short of cntLine.
		bench.waitFor(() -> true);
		assertEquals(sent, LoadActivity.curLine);
		assertTrue(sent < LoadActivity.cntLine);
	}

	@Test
	public void leavingTheScreenStopsTheUpdate() throws Exception {
		openInBootMode();
		load.get().findViewById(R.id.btn_Start).performClick();
		bench.waitFor(() -> LoadActivity.curLine >= 3);
		// Pausing and stopping the screen must have the same effect as Cancel, and must also clear
		// GlobalVars.BootMode.
		load.pause().stop();
		bench.waitFor(() -> !BTDev.isConnectState);
		int sent = LoadActivity.curLine;
		bench.waitFor(() -> true);
		assertEquals(sent, LoadActivity.curLine);
		assertTrue(sent < LoadActivity.cntLine);
		assertEquals(0, GlobalVars.BootMode);
	}

	@Test
	public void helpCopiesThePdfOutAndOpensIt() throws Exception {
		bench = new Bench();
		main = bench.start();
		shadowOf(main).clickMenuItem(R.id.menu_help);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The manual is copied under the "CalraTia A11_G" folder in MainActivity.extDir and opened
		// from there by its file URI.
		File pdf = new File(MainActivity.extDir, "CalraTia A11_G/" + GlobalVars.VersionPDF);
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertArrayEquals(asset(GlobalVars.VersionPDF), Files.readAllBytes(pdf.toPath()));
	}

	@Test
	public void helpWithoutAPdfViewerSaysSo() throws Exception {
		bench = new Bench();
		main = bench.start();
		// Makes Robolectric check started intents against installed activities, so the PDF view
		// intent finds none.
		shadowOf(main.getApplication()).checkActivities(true);
		shadowOf(main).clickMenuItem(R.id.menu_help);
		assertEquals("Приложение для просмотра pdf не найдено!", ShadowToast.getTextOfLatestToast());
	}
}

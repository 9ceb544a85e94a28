package calratia.a11_g;

import android.graphics.Color;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its users do, with the A11/G stand-in as the saved generator, and
 * prints the main screen once the generator has confirmed the first settings frame:
 * {@code mvn -q test -Dtest=Start}
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Bench bench = new Bench();
		bench.connected();
		System.out.println("status line: " + MainActivity.statusText.getText());
		System.out.println("device:      " + MainActivity.btnFind.getText() + " (" + colour(Bench.color(MainActivity.btnFind)) + ")");
		for (TextView b : new TextView[] {MainActivity.btnState, MainActivity.btnLev, MainActivity.btnFreq,
				MainActivity.btnLevBase, MainActivity.btnZ})
			if (b.isShown())
				System.out.println("button:      " + b.getText());
		bench.stop();
	}

	private static String colour(int c) {
		return c == Color.GREEN ? "green" : c == Color.YELLOW ? "yellow" : c == Color.RED ? "red" : c == Color.WHITE ? "white" : "grey";
	}
}

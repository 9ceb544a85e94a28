/*
 * Stand-in for NumericWheelAdapter of the android-wheel library (kankan.wheel.widget.adapters),
 * which no Maven registry serves: the whole numbers from min to max, each shown in the format.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter implements WheelViewAdapter {
	private final int minValue, maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public CharSequence getItemText(int index) {
		return String.format(format, minValue + index);
	}
}

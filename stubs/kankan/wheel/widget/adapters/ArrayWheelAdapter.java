/*
 * Stand-in for ArrayWheelAdapter of the android-wheel library (kankan.wheel.widget.adapters),
 * which no Maven registry serves: the items of an array, each shown as its text.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		return String.valueOf(items[index]);
	}
}

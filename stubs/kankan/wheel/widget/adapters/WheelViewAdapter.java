/*
 * Stand-in for the adapter type of the android-wheel library (kankan.wheel.widget.adapters),
 * which no Maven registry serves: the items a WheelView shows.
 */
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	CharSequence getItemText(int index);
}

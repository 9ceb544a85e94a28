/*
 * Stand-in for WheelView of the android-wheel library (kankan.wheel.widget), which no Maven
 * registry serves. It keeps only what SetNumberActivity calls: the wheel holds a current index
 * inside its adapter's range and shows the text of that item.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends TextView {
	private WheelViewAdapter viewAdapter;
	private int currentItem;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		setCurrentItem(currentItem);
	}

	/**
	 * An index outside the adapter's range is moved to its nearest end.
	 */
	public void setCurrentItem(int index) {
		currentItem = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		setText(viewAdapter.getItemText(currentItem));
	}

	public int getCurrentItem() {
		return currentItem;
	}
}

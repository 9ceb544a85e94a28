/*
 * Stand-in for WheelView of the android-wheel library (kankan.wheel.widget), which no Maven
 * registry serves. It keeps only what SetNumberActivity calls: the wheel holds a current index
 * inside its adapter's range and shows the text of that item, centred. A tap on its upper half
 * turns it one item back, a tap on its lower half one item on.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends TextView {
	private WheelViewAdapter viewAdapter;
	private int currentItem;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int room = (int) (16 * getResources().getDisplayMetrics().density);
		setGravity(Gravity.CENTER);
		setPadding(room, room, room, room);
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			setCurrentItem(currentItem + (event.getY() < getHeight() / 2 ? -1 : 1));
		return true;
	}
}

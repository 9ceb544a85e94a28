/*
 * Shows a list of label and value rows from GlobalVars.arrAboutItem in a portrait-only screen.
 * onCreate stores the context and list view in static fields, so the static UpdateControls and the
 * static handler can rebuild the list from outside the activity. UpdateControls therefore needs
 * onCreate to have run first.
 */
package calratia.a11_g;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.SimpleAdapter;

public class AboutActivity extends Activity {
	static Context ctx;
	static ListView lv;

	static SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ctx = getBaseContext();

		lv = (ListView) findViewById(R.id.listViewAbout);
	}

	public void onResume() {
		super.onResume();
		GlobalVars.currentActivity = 2;

		UpdateControls();
	}

	/**
	 * Builds a new adapter on each call, mapping the "name" and "values" keys of each item map to
	 * the name and values views of the services row layout. It then replaces the list's adapter,
	 * so the rows show the current contents of arrAboutItem.
	 */
	static public void UpdateControls() {
		adapter = new SimpleAdapter(ctx, GlobalVars.arrAboutItem,
				R.layout.services, new String[] { "name", "values" },
				new int[] { R.id.name, R.id.values });
		
		lv.setAdapter(adapter);
	}

	/**
	 * Message code 1 refreshes the list; every other code is ignored.
	 */
	public static Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					UpdateControls();					
					break;
			}
		}
	};

}

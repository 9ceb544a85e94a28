/*
 * Lists GlobalVars.arrServiceItem, where each entry is a map whose "name" and "values" keys fill
 * the name and values views of the services row layout. onResume records screen 3 and refreshes,
 * and message 1 lets other code refresh the list, once onCreate has set context and listView.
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

public class ServiceActivity extends Activity {
	
	static Context context;
	static ListView listView;
	static SimpleAdapter adapter;
	
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://Обновление экрана
				UpdateControls();
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		context = getBaseContext();
		listView = (ListView) findViewById(R.id.listViewService);
	}

	@Override
	public void onResume() {
		GlobalVars.currentActivity = 3;
		UpdateControls();
		super.onResume();
	}
	
	/**
	 * The adapter is cleared and rebuilt on each call so the list shows the shared items as they
	 * are now.
	 */
	public static void UpdateControls() {
	    listView.setAdapter(null);
	    adapter= new SimpleAdapter(context, GlobalVars.arrServiceItem,                         
	                                R.layout.services,
	                                new String[] {"name","values"},
	                                new int[] {R.id.name,R.id.values});
	    listView.setAdapter(adapter);
	}
	
}

/*
 * Shows the shared GlobalVars.servicesMsg list as plain text rows. onResume records screen 4 and
 * builds the list; message 1 to the static handler rebuilds it from other code, which needs
 * onCreate to have set activity and listView first.
 */
package calratia.a11_g;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ProtocolActivity extends Activity {

	static ArrayAdapter<String> adapter;
	static ListView listView;
	static int cnt;
	static Activity activity;
	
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
		setContentView(R.layout.activity_protocol);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity = this;                                     
		listView = (ListView) findViewById(R.id.listViewProtocol);
		cnt=0;
	}

	@Override
	public void onResume() {
		GlobalVars.currentActivity = 4;
		UpdateControls();
		super.onResume();
	}

	/**
	 * A new adapter over the shared list is made on each call, so items added since the last call
	 * appear; cnt keeps the size at that moment.
	 */
	public static void UpdateControls() {
		cnt=GlobalVars.servicesMsg.size();
	    adapter= new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,GlobalVars.servicesMsg );
	    listView.setAdapter(adapter);
	}

}

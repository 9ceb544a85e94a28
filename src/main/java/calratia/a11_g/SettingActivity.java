/*
 * Edits four device settings held in GlobalVars: the off delay, the metrika choice and two battery
 * thresholds. A tap opens SetNumberActivity with the button's id and current text; its result
 * updates the button and the matching GlobalVars value, then sendSetting(0) sends the settings.
 * UpdateControls copies the stored values onto the buttons and disables all four while BootMode is
 * above 0.
 */
package calratia.a11_g;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

public class SettingActivity extends Activity {
	
	/**
	 * Set on each tap and found again on each result.
	 */
	Button selectedButton;
	static Button btnDelay;
	static Button btnMetrika;
	static Button btnState;
	static Button btn_bat1;
	static Button btn_bat2;
	
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://Обновление экрана или данных в текстовых полях и т.п.  
				UpdateControls();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		btnDelay  = (Button) findViewById(R.id.button_delay);
		btnMetrika = (Button) findViewById(R.id.button_metrika);
		btn_bat1  = (Button) findViewById(R.id.button_bat1);
		btn_bat2 = (Button) findViewById(R.id.button_bat2);
		UpdateControls();
	}
	
	@Override
	public void onResume() {
		GlobalVars.currentActivity = 1;
		// The metrika text comes from metrikaArray at index iMetrika and is set here, not in
		// UpdateControls.
		btnMetrika.setText(GlobalVars.metrikaArray[GlobalVars.iMetrika]);
		UpdateControls();
		super.onResume();
	}
	
	// назначаем обработчики для всех Buttons
	public void btn_Click(View view) {
		// The view id is also the request code and goes as the string extra "Id", so the result
		// finds the same button.
		int btnID = view.getId();
		Intent i = null; 
		
		switch (btnID) {
		case R.id.button_delay:
		case R.id.button_metrika:
		case R.id.button_bat1:
		case R.id.button_bat2:
			selectedButton = (Button) findViewById(btnID);
			String val = selectedButton.getText().toString();
			i = new Intent(this, SetNumberActivity.class);
			i.putExtra("Id", Integer.toString(btnID));
			i.putExtra("value",val);
			startActivityForResult(i, btnID);
			break;
		}
	}
	
  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as a cancel, changes nothing and sends nothing.
		if (resultCode == RESULT_OK) {
			String val ;
			// The request code is the button's id, so the button is found again on a screen made anew.
			selectedButton = (Button) findViewById(requestCode);
			switch (requestCode) {
			case R.id.button_delay:
				val = data.getStringExtra("value");
				selectedButton.setText(val);
				GlobalVars.Delay_Off = val;
				break;
			case R.id.button_metrika:
				// The returned value is an index into metrikaArray, cast to byte, and text that is
				// not a number throws NumberFormatException; Level becomes "1" for idx_V, "100"
				// for idx_mV and "0" otherwise, so choosing idx_mV gives Level "100".
				GlobalVars.iMetrika = (byte) Integer.parseInt(data.getStringExtra("value"));
				selectedButton.setText(GlobalVars.metrikaArray[GlobalVars.iMetrika]);
				if(GlobalVars.iMetrika==GlobalVars.idx_V) 
					GlobalVars.Level = "1";
				else if(GlobalVars.iMetrika==GlobalVars.idx_mV) 
					GlobalVars.Level = "100";
				else GlobalVars.Level ="0";
				break;
			case R.id.button_bat1:
				val = data.getStringExtra("value");
				selectedButton.setText(val);
				GlobalVars.BAT_ATTENTION = val;
				break;
			case R.id.button_bat2:
				val = data.getStringExtra("value");
				selectedButton.setText(val);
				GlobalVars.BAT_OFF = val;
				break;
			}
			// Sent once after any of the four changes, with setting code 0.
			GlobalVars.sendSetting(0);
		}
	}

  
    /**
     * Called from onCreate, onResume and message 1; the static buttons must already be set by
     * onCreate.
     */
    public static void UpdateControls() {
		btnDelay.setText(GlobalVars.Delay_Off);
		btn_bat1.setText(GlobalVars.BAT_ATTENTION);
		btn_bat2.setText(GlobalVars.BAT_OFF);
		
		// Any BootMode above 0, which the load screen sets from 1 to 4, locks all four settings.
		if(GlobalVars.BootMode>0){
			btnDelay.setEnabled(false);
			btnMetrika.setEnabled(false);
			btn_bat1.setEnabled(false);
			btn_bat2.setEnabled(false);
		}
		else{
			btnDelay.setEnabled(true);
			btnMetrika.setEnabled(true);
			btn_bat1.setEnabled(true);
			btn_bat2.setEnabled(true);
		}
	}

}

/*
 * Runs a firmware upload that sends an asset file to the device one line at a time and shows its
 * progress. btnStart_Click counts the file's lines to size the progress bar, presets the ack, sets
 * BootMode to 3, reopens the file and posts message 2. Each message 2 sends the next line once the
 * previous one was acknowledged, or resends the current buffer. When every line has gone, BootMode
 * becomes 4 and MainActivity gets message 1000. UpdateControls draws the screen from BootMode and
 * other shared GlobalVars state, and the static fields link the handler to the activity instance.
 */
package calratia.a11_g;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

@SuppressLint("ParserError")
public class LoadActivity extends Activity {

	/**
	 * Views are static so the static handler and UpdateControls can reach them; they stay null
	 * until onCreate runs, so UpdateControls before that would throw NullPointerException.
	 */
	static Button btn_Start;
	static Button btn_Cancel;
	static Activity activity;
	static TextView bootLoaderText,statusText ,oldVersionText,newVersionText,stateText;
	static ProgressBar progressBar;
	/**
	 * btnStart_Click opens reader and inputStream, and message 2 reads from them; they are closed
	 * after the last line or in onStop.
	 */
	static BufferedReader reader = null;
	/**
	 * cntLine is the total line count from the first pass; curLine counts lines already sent, from
	 * 0 to cntLine, and is also the progress value.
	 */
	public static int cntLine = 0;
	public static int curLine = 0;
	static InputStream inputStream;

	/**
	 * Message 1 refreshes the screen; message 2 advances the upload by one step.
	 */
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					UpdateControls();
					break;
				case 2:
					// An ACK means the previous line was accepted; any other value leaves
					// curLine unchanged so the same buffer is sent again.
					if (GlobalVars.getAck==GlobalVars.ACK) {		// если данные приняты
						// Example: a 3-line file gives cntLine 3; after three acknowledged sends
						// curLine is 3, so the next ACK takes the finishing branch.
						if (curLine < cntLine)  // проверка наличия данных
						{  
							String rLine = reader.readLine();
							if (rLine != null) {
								// Each line is sent with a CR LF ending, as bytes in the platform
								// default charset.
								GlobalVars.bufSendBoot = (rLine + "\r\n").getBytes();
								curLine++;
								progressBar.setProgress(curLine);
								GlobalVars.sendSetting(4);
							}
						} 
						else // завершаем загрузку 
						{ 
							// Finishing shows the completed state, closes both streams and
							// notifies MainActivity with message 1000.
							progressBar.setProgress(cntLine);
							GlobalVars.BootMode = 4;
							reader.close();
							inputStream.close();
							MainActivity.handler2.sendEmptyMessage(1000);
						}
					}
					else
					{
						GlobalVars.sendSetting(4);		// повторно передаем пакет данных
					}
					break;
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
			};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity = this;
		bootLoaderText 	= (TextView) findViewById(R.id.textView4);
		statusText 		= (TextView) findViewById(R.id.t1);
		oldVersionText 	= (TextView) findViewById(R.id.textOldVer);
		newVersionText 	= (TextView) findViewById(R.id.textNewVer);
		stateText 		= (TextView) findViewById(R.id.textView3);
		btn_Start  		= (Button) findViewById(R.id.btn_Start);
		btn_Cancel 		= (Button) findViewById(R.id.btn_Cancel);
		progressBar		= (ProgressBar) findViewById(R.id.pb2);		
		UpdateControls();
	}

	
	@Override
	public void onResume() {
		// Records 6 as the current screen before the refresh.
		GlobalVars.currentActivity = 6;
		UpdateControls();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if(reader!=null) {
				reader.close();
				if(inputStream!=null)
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Leaving the screen resets BootMode to 0 and sends -100 to MainActivity.
		GlobalVars.BootMode = 0;
		MainActivity.handler2.sendEmptyMessage(-100);
	}

	
	/**
	 * Maps BootMode to the state text, colour and Start button: 0 asks for update mode and zeroes
	 * progress, 1 or 2 enables Start, 3 is in progress, 4 is done, and other values leave these
	 * views unchanged.
	 */
	public static void UpdateControls() {
		switch (GlobalVars.BootMode) {
		case 0:		// BOOT MODE NO 0
			stateText.setText("Переведите генератор в режим обновления ПО\nСделать Reset при нажатой кнопке включения");
			stateText.setTextColor(Color.RED);
			progressBar.setProgress(0);
			btn_Start.setEnabled(false);
			break;
		case 1:		// BOOT MODE NO 1
		case 2:		// BOOT MODE NO 2
			stateText.setText("Генератор готов к обновлению ПО");
			stateText.setTextColor(Color.YELLOW);
			btn_Start.setEnabled(true);
			break;
			
		case 3:		// BOOT MODE NO 3
			stateText.setText("Идет обновление ПО...");
			stateText.setTextColor(Color.YELLOW);
			btn_Start.setEnabled(false);
			break;
			
		case 4:		// BOOT MODE NO 4
			stateText.setText("Обновление ПО завершено");
			stateText.setTextColor(Color.GREEN);
			btn_Start.setEnabled(false);
			break;

		default:
			break;
		}
		// The old version shows only when BT_Address equals the address of BTDev.BT and about-item
		// 6 contains no "--"; it is item 6's value, then " от ", then item 7's value.
		String tmpStr = activity.getResources().getString(R.string.msg_NO_data);
		if(GlobalVars.BT_Address!=null)
		if(GlobalVars.BT_Address.equalsIgnoreCase(BTDev.BT.getAddress()))
		{
			HashMap<String, String> m = GlobalVars.arrAboutItem.get(6);
			if (!m.get("values").contains("--")) {
				tmpStr = m.get("values");
				m = GlobalVars.arrAboutItem.get(7);
				tmpStr += " от " + m.get("values");
			}
		}
		oldVersionText.setText(tmpStr);
		newVersionText.setText(GlobalVars.VersionHard + " от " + GlobalVars.VersionHardDate);
		// Only the first service message is shown, and the text and its colour are set only when
		// the text differs from what is already on screen.
		if(GlobalVars.servicesMsg.size()>0)
			if(!statusText.getText().equals(GlobalVars.servicesMsg.get(0))){
				statusText.setText(GlobalVars.servicesMsg.get(0));
				statusText.setBackgroundColor(GlobalVars.clr_servicesMsg.get(0));
			}	
		// VersionBootLoader is in hundredths: 123 shows as "F" followed by 1.23 formatted with
		// format00.
		if (GlobalVars.VersionBootLoader > 0) {
			bootLoaderText.setText(activity.getString(R.string.VersBootLoader) + " F"
					+ GlobalVars.format00.format(((float) GlobalVars.VersionBootLoader) / 100));
		} else {
			bootLoaderText.setText(activity.getString(R.string.VersBootLoader) + " --");
		}
	}


	/**
	 * Does nothing while BootMode is 3. The first pass only counts lines and uses up the reader,
	 * so the asset is opened again and message 2 starts sending from line one.
	 */
	public void btnStart_Click(View view) throws IOException {
		if(GlobalVars.BootMode != 3)
		{
			inputStream = getAssets().open(GlobalVars.Hardware);
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			cntLine = 0;
			try {
				while ((line = reader.readLine()) != null)
					cntLine++;
			} catch (IOException e) {
				e.printStackTrace();
			}
			progressBar.setMax(cntLine);
			curLine = 0;
			progressBar.setProgress(curLine);
			// Presetting the ack to ACK lets the first message 2 send line one instead of resending
			// an empty buffer.
			GlobalVars.getAck=GlobalVars.ACK;
			GlobalVars.BootMode = 3;
			reader.close();
			inputStream.close();
			inputStream = getAssets().open(GlobalVars.Hardware);
			reader = new BufferedReader(new InputStreamReader(inputStream));
			handler.sendEmptyMessage(2);
		}

	}
	
	/**
	 * Cancel sends MainActivity the same message 1000 that completion sends.
	 */
	public void btnCancel_Click(View view) {
		MainActivity.handler2.sendEmptyMessage(1000);
	}

	/**
	 * Opens the screen that lists the service messages.
	 */
	public void view_Click(View view) {
		Intent intent = new Intent(this, ProtocolActivity.class);
		startActivity(intent);
	}

}

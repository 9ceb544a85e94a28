/*
 * Main screen of the app: it loads saved settings and resource text into the shared GlobalVars
 * state, builds the header buttons, and starts a Bluetooth connection through BTDev. BTDev reports
 * connection events to the instance handler handler1 as integer codes. The static handler2 lets
 * code without an activity reference ask for a refresh, a retried disconnect or a reconnect. Value
 * edits and device choice come back through onActivityResult, which updates GlobalVars and sends
 * settings to the device. UpdateControls turns the latest service values into button text, alarm
 * messages and the battery image.
 */
package calratia.a11_g;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ParserError")
public class MainActivity extends Activity {
	/**
	 * Name of the preferences file that onCreate passes to GetShareSettings; SetShareSettings
	 * later writes back through the same SharedPreferences object.
	 */
	public static String MY_PREFS="MY_PREFS";		//share ключ для получения настроечных параметров программы

	/**
	 * Set from getBaseContext in onCreate; the static methods UpdateControls and UpdateMsg use it
	 * to load strings, so neither may run before onCreate has assigned it.
	 */
	static Context ctx; 	//контекст приложения
	/**
	 * Set to 1 by UpdateControls when service item 0 holds the charging text, else 0; UpdateBatt
	 * reads it to choose the charging image level.
	 */
	static byte isUSB=0;
	/**
	 * Assigned in GetShareSettings; SetShareSettings edits this same object, so settings cannot be
	 * saved before GetShareSettings has run.
	 */
	static SharedPreferences mySharedPreferences;
	static File extDir;		//внешнее хранилище (SD)

	/**
	 * These views are static so that handler2 and the static update methods can reach them without
	 * an activity instance; onCreate assigns them before any update runs.
	 */
	static ImageView ImageBatt;
	static TextView statusText;
	static ProgressBar bar;
	static Button btnFind, btnLev, btnFreq, btnState, btnLevBase, btnZ;
	/**
	 * The header button last tapped; btn_Click sets it before opening the number editor.
	 */
	static Button selectedButton;
	/**
	 * Статический обработчик обновления и отключения
	 */
	public static Handler handler2 = new Handler() {
		// handler2 has no link to an activity instance, so it only calls static methods; the codes
		// are chosen by its senders.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Code -100 does nothing itself and re-posts as 1001, so it takes the
				// disconnect-then-reconnect path.
				case -100:
					MainActivity.handler2.sendEmptyMessage(1001);
					break;
				case 100:								//обновить все
					UpdateAllValues();
					break;
				case 200:									//обновить информационное поле
					UpdateControls2();
					break;
				// While the get loop has not reported that it stopped (bStopRunGet false), it
				// waits 500 ms on this handler's thread and queues another 1000, at most while
				// cntStopRunGet is below 3. EndDisconnect runs in this pass whether or not a retry
				// was queued.
				case 1000:		//неудачное отключение
					if(!BTDev.bStopRunGet && BTDev.cntStopRunGet < 3){
						try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace();}
						BTDev.cntStopRunGet++;
						MainActivity.handler2.sendEmptyMessage(1000);
					}
					BTDev.EndDisconnect();
					break;
				// Same retry as 1000, but the retry it queues is 1000, not 1001; 2000 is posted
				// once, so StartPlay runs after this disconnect pass.
				case 1001:		//неудачное отключение
					if(!BTDev.bStopRunGet && BTDev.cntStopRunGet < 3){
						try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace();}
						BTDev.cntStopRunGet++;
						MainActivity.handler2.sendEmptyMessage(1000);
					}
					BTDev.EndDisconnect();
					MainActivity.handler2.sendEmptyMessage(2000);
					break;
				// StartPlay does nothing unless BTDev is neither on nor connecting.
				case 2000:		//Connect
					StartPlay();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Обработчик MainActivity
	 */
	public Handler handler1 = new Handler() {
		// Passed to BTDev.InitBT in onCreate; BTDev posts connection progress to it as integer
		// codes, and the dialog buttons post the close, search and connect codes.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:								//начать соединение
					// Connects only when not already connected, not searching for devices, and the
					// device flag is on.
					if (!BTDev.isConnectState && !BTDev.isFind && BTDev.bDeviceOn) {
						BTDev.StartConnect();
					}
					break;
				case 4:								//соединение установлено
					// Connected: the "--" reset makes UpdateControls ignore stale service values
					// until fresh replies arrive, and idxSend restarts at 0.
					if (BTDev.bDeviceOn) {							//если выставлен флаг запущенного соединения
						bar.setVisibility(View.GONE);				//прогрессбар невидимый
						GlobalVars.isFirst=true;
						for (short i=0; i<GlobalVars.services.length;i++) {	//заполнить arrServiceItem названиями
							GlobalVars.arrServiceItem.get(i).put("values", "--");
						}
						GlobalVars.idxSend = 0;
						// The connected device's address is stored in GlobalVars so that
						// SetShareSettings can save it for the next launch.
						GlobalVars.DEV_ADDR = BTDev.current_device.getAddress();
						UpdateControls();		//обновить кнопки заголовка
						ImageBatt.setVisibility(View.VISIBLE); //изображение батареи видимо

						// Settings are sent only after the address and header buttons are updated,
						// so the device gets the values shown on screen.
						GlobalVars.sendSetting(0);	//отправить нач.настроечные данные в устройство
						UpdateMsg(R.string.msg_connect, Color.GREEN);			//"Подключен."
						btnFind.setBackgroundColor(Color.GREEN);
					}
					break;
				case 2:	//соединение прервано
					// Connection lost: ignored when there is no current device, so the red state
					// appears only after a device has been chosen.
					if (BTDev.current_device!=null) {
						bar.setVisibility(View.GONE);				//прогрессбар невидимый
						ImageBatt.setVisibility(View.GONE);			//изображение батареи невидимо
						btnFind.setBackgroundColor(Color.RED);
						UpdateMsg(R.string.msg_disconnect, Color.RED);	//"Не подключен."
					}
					break;
				case 1:		//прогрессбар видимый "Подключение..."
					// Connecting: the progress bar replaces the battery image and the find button
					// turns yellow until code 4 or 2 arrives.
					if (BTDev.current_device!=null) {
						ImageBatt.setVisibility(View.GONE);			//изображение батареи невидимо
						bar.setVisibility(View.VISIBLE);
						btnFind.setBackgroundColor(Color.YELLOW);		//желтый цвет - подключение
						UpdateMsg(R.string.msg_connecting, Color.YELLOW);	//"Подключение."
					}
					break;
				case 12:								//btnFind с цветом
					btnFind.setBackgroundColor(Color.GRAY);	//серый
					break;
				case 11:						//BT Enable
					Toast.makeText(ctx, R.string.BT_Enable, Toast.LENGTH_LONG).show();
					UpdateMsg(R.string.BT_Enable, Color.RED);
					break;
				case 10:						//BT Disable
					Toast.makeText(ctx, R.string.BT_Disable, Toast.LENGTH_LONG).show();
					UpdateMsg(R.string.BT_Disable, Color.RED);
					break;
				case 100:
					UpdateAllValues();
					break;
				case 999:	//закрыть
					// Unlike 1000, this retry breaks out, so the close steps run only once the get
					// loop has stopped or three retries are used. Settings are saved before BT
					// resources are released and the activity finishes.
					if(!BTDev.bStopRunGet && BTDev.cntStopRunGet < 3){
						try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace();}
						BTDev.cntStopRunGet++;
						MainActivity.this.handler1.sendEmptyMessage(999);
						break;
					}
					BTDev.EndDisconnect();
					SetShareSettings();
					CloseA11();
					finish();
					break;
				case 1000:		//неудачное отключение
					// Interrupt from the dialog: retries like 999 but without a break, so
					// EndDisconnect and the settings save run on every pass, retries included.
					if(!BTDev.bStopRunGet && BTDev.cntStopRunGet < 3){
						try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace();}
						BTDev.cntStopRunGet++;
						MainActivity.this.handler1.sendEmptyMessage(1000);
					}
					BTDev.EndDisconnect();
					SetShareSettings();
					break;
				case 1002:		//Поиск доступных
					// Search: after the retries, the current address and name are kept as the
					// previous device before DiscoveredActivity opens, so they are still known if
					// no new device is picked.
					if(!BTDev.bStopRunGet && BTDev.cntStopRunGet < 3){
						try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace();}
						BTDev.cntStopRunGet++;
						MainActivity.this.handler1.sendEmptyMessage(1002);
						break;
					}
					BTDev.EndDisconnect();
					BTDev.prevDEV_ADDR = BTDev.DEV_ADDR;//запомнить адрес
					BTDev.prevDEV_NAME = BTDev.DEV_NAME;
					SetShareSettings();
					btnDiscoveredClick();		//переход на форму DiscoveredActivity
					break;
				case 1003:	//Connect
					// Posted by the Connect dialog button and after DiscoveredActivity returns.
					StartPlay();
					break;
				default:
					break;
			}
		}
	};

	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Portrait is fixed here, which keeps the activity from being rebuilt on rotation while
		// the static views are in use.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ctx=getBaseContext();
		GlobalVars.extDir = Environment.getExternalStorageDirectory();
		GlobalVars.DebugStrInit();
		extDir = Environment.getExternalStorageDirectory();

		// The separator is forced to '.' so numbers sent and shown do not depend on the locale;
		// 3.14159 through format00 gives "3.14".
		GlobalVars.decimalFormatSymbols = new DecimalFormatSymbols();
		GlobalVars.decimalFormatSymbols.setDecimalSeparator('.');
		GlobalVars.format0 = new DecimalFormat("0.0");
		GlobalVars.format0.setDecimalFormatSymbols(GlobalVars.decimalFormatSymbols);
		GlobalVars.format00 = new DecimalFormat("0.00");
		GlobalVars.format00.setDecimalFormatSymbols(GlobalVars.decimalFormatSymbols);
		GlobalVars.format000 = new DecimalFormat("0.000");
		GlobalVars.format000.setDecimalFormatSymbols(GlobalVars.decimalFormatSymbols);
		// format_i00 must be created before the GetArrayValues calls below, which use it to format
		// each entry.
		GlobalVars.format_i0000 = new DecimalFormat("0000");
		GlobalVars.format_i00 = new DecimalFormat("00");
		// Packet start and end markers come from string resources and are turned into bytes with
		// the platform default charset.
		GlobalVars.startPack = getString(R.string.START_PACK).getBytes();
		GlobalVars.endPack = getString(R.string.END_PACK).getBytes();

		GlobalVars.strLevel = getString(R.string.Level);
		GlobalVars.strLevel_Base = getString(R.string.Level_Base);
		GlobalVars.stateArray = getResources().getStringArray(R.array.stateArray);
		GlobalVars.metrikaArray = getResources().getStringArray(R.array.metrikaArray);
		// Each list of choices is built from a min and max pair taken from the Lmin and Lmax
		// tables at the matching metric index.
		GlobalVars.dBm_Array 		= GetArrayValues(GlobalVars.Lmin[GlobalVars.idx_dBm], GlobalVars.Lmax[GlobalVars.idx_dBm]);
		GlobalVars.dB_Array 		= GetArrayValues(GlobalVars.Lmin[GlobalVars.idx_dB], GlobalVars.Lmax[GlobalVars.idx_dB]);
		GlobalVars.dBm0_Array 	= GetArrayValues(GlobalVars.Lmin[GlobalVars.idx_dBm0], GlobalVars.Lmax[GlobalVars.idx_dBm0]);
		GlobalVars.LevReal_Array= GetArrayValues(GlobalVars.Lreal_min, GlobalVars.Lreal_max);
		GlobalVars.LevBase_Array = GetArrayValues(GlobalVars.Lbase_min, GlobalVars.Lbase_max);
		// Runs after ctx is set and overwrites GlobalVars defaults with saved values before any
		// button text is built.
		GetShareSettings(MY_PREFS);

		// Calibration table of nClb entries, all zero until filled.
		GlobalVars.Clb = new float[GlobalVars.nClb];

		// Each service row is a map with "name" and "values"; "--" marks a value not yet received,
		// and UpdateControls reads rows 0, 11 and 12 by position.
		GlobalVars.services = getResources().getStringArray(R.array.Service); 	//получить массив GlobalVars.services
		GlobalVars.arrServiceItem = new ArrayList<HashMap<String, String>>(); //Инициализация arrServiceItem
		for (int i=0; i<GlobalVars.services.length;i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", GlobalVars.services[i]);
			map.put("values", "--");
			GlobalVars.arrServiceItem.add(map);									//заполнить arrServiceItem названиями
		}

		GlobalVars.abouts = getResources().getStringArray(R.array.About); 	//получить массив GlobalVars.abouts
		GlobalVars.arrAboutItem = new ArrayList<HashMap<String, String>>(); //Инициализация arrAboutItem
		for (int i=0; i<GlobalVars.abouts.length;i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", GlobalVars.abouts[i]);
			// About entries 4 and 5 get the app's version and date; ResetValues restores them.
			if(i == 4)
				map.put("values", GlobalVars.Version);
			else if(i == 5)
				map.put("values", GlobalVars.VersionDate);
			else
				map.put("values", "--");
			GlobalVars.arrAboutItem.add(map);									//заполнить arrAboutItem названиями
		}

		bar = (ProgressBar)findViewById(R.id.progressBar1);
		btnFind = (Button) findViewById(R.id.button_Find);
		btnFind.setTextColor(Color.BLACK);
		// The find button starts red; handler1 turns it yellow while connecting and green once
		// connected.
		btnFind.setBackgroundColor(Color.RED);
		statusText = (TextView)findViewById(R.id.textView1);
		btnLev = (Button)findViewById(R.id.button_Level);
		btnFreq = (Button)findViewById(R.id.button_Freq);
		btnState = (Button)findViewById(R.id.button_state);
		btnLevBase = (Button)findViewById(R.id.button_Level_base);
		btnZ = (Button)findViewById(R.id.button_Z);

		ImageBatt = (ImageView)findViewById(R.id.imageView1);
		ImageBatt.setVisibility(View.GONE);	//ImageBatt невидимо до первого коннекта

		// Both lists must exist before the first UpdateMsg call below; UpdateControls2 reads
		// element 0 of each.
		GlobalVars.servicesMsg = new ArrayList<String>(); 	//инициализировать (вывод на экран)
		GlobalVars.clr_servicesMsg = new ArrayList<Integer>(); //инициализировать цвет

		// Must run before the options menu is prepared, because onPrepareOptionsMenu reads
		// TechCode.
		GetTechCode();	//проверка технологического кода

		UpdateMsg(R.string.msg_loading, Color.WHITE);
		// InitBT gets handler1 before StartPlay, so the connection events that StartPlay triggers
		// reach this activity.
		BTDev.InitBT(MainActivity.this, handler1);	//Инициализация BT (только создание ресурсов)
		StartPlay();
		GlobalVars.currentActivity = 0;
		UpdateMsg(R.string.msg_load_complete, Color.WHITE);
		UpdateControls();		//Обновление только кнопок заголовка
	}

	@Override
	public void onResume() {
		// currentActivity 0 makes UpdateAllValues refresh only this screen when no other screen is
		// marked active.
		GlobalVars.currentActivity = 0;	//Главное окно
		// A known device name is shown at 32 dip; without one the button asks for a search at 24
		// dip.
		if(BTDev.DEV_NAME.length() > 0) {
			btnFind.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
			btnFind.setText(BTDev.DEV_NAME);
		}
		else {
			btnFind.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			btnFind.setText(getString(R.string.title_activity_discovered)+"?");
		}
		UpdateControls();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is taken by position 3 in the settings menu resource, so reordering that menu
		// changes which item is hidden.
		MenuItem calibr = menu.getItem(3);	//Калибровка генератора
		calibr.setVisible(GlobalVars.TechCode);
		return true;
	}

	/**
	 * Обновление кнопок заголовка
	 */
	public static void UpdateControls() {
		// iState indexes stateArray; the checks below show only the fields that matter in the
		// current state.
		btnState.setText(GlobalVars.stateArray[GlobalVars.iState]);

		btnLevBase.setText(ctx.getString(R.string.Level_Base)+" = "+GlobalVars.Level_Base);
		// The base level is shown only for the idx_dBm0 metric in states 1 or 3.
		if ((GlobalVars.iMetrika == GlobalVars.idx_dBm0) && ((GlobalVars.iState == 1) || (GlobalVars.iState == 3)))
			btnLevBase.setVisibility(View.VISIBLE);
		else
			btnLevBase.setVisibility(View.GONE);

		btnZ.setText(ctx.getString(R.string.Z_Ohm)+" = "+GlobalVars.Z);
		// Impedance is shown only in states 2 or 3.
		if ((GlobalVars.iState == 2) || (GlobalVars.iState == 3))
			btnZ.setVisibility(View.VISIBLE);
		else
			btnZ.setVisibility(View.GONE);

		btnLev.setText(ctx.getString(R.string.Level)+", "+GlobalVars.metrikaArray[GlobalVars.iMetrika]+" = "+GlobalVars.Level);
		btnFreq.setText(ctx.getString(R.string.freq_kHz)+" = "+GlobalVars.Freq);
		// Level and frequency are shown only in states 1 or 3.
		if ((GlobalVars.iState == 1) || (GlobalVars.iState == 3))
		{
			btnLev.setVisibility(View.VISIBLE);
			btnFreq.setVisibility(View.VISIBLE);
		}
		else
		{
			btnLev.setVisibility(View.GONE);
			btnFreq.setVisibility(View.GONE);
		}
		// When data was received after a send, the button turns green and both flags clear; when a
		// send is still waiting for a reply, the button turns white.
		if(GlobalVars.isGet) {
			if(GlobalVars.isSend) {
				btnFind.setBackgroundColor(Color.GREEN);
				GlobalVars.UpdateMsg(ctx, R.string.msg_DataOk, Color.GREEN);
			}
			GlobalVars.isSend = false;
			GlobalVars.isGet = false;
		}
		if(GlobalVars.isSend)
			btnFind.setBackgroundColor(Color.WHITE);

		//вывод ошибок
		int alarm;
		// Rows 11 and 12 hold alarm bits as binary text; this block runs only after the row has
		// been filled with something other than "--".
		String tmpStr = GlobalVars.arrServiceItem.get(11).get("values");
		if(tmpStr != "--"){		//прием прошел
			if(GlobalVars.isGetDiag > 0)
				GlobalVars.isGetDiag--;
			// Row 11 fills the low 16 bits: "101" gives 5.
			alarm = Integer.parseInt(tmpStr, 2);
			tmpStr = GlobalVars.arrServiceItem.get(12).get("values");
			if(tmpStr != "--"){
				try {
					// Row 12 is shifted into the high half: "1" gives 65536, so with the 5 above
					// the alarm word is 65541; if row 12 cannot be parsed, only the low half is
					// kept.
					alarm |= Integer.parseInt(tmpStr, 2)<<16;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// Each set fault bit adds its own message plus a general alarm line; overheat bits add
			// a hot-unit line instead.
			if(alarm>0) {
				if((alarm & GlobalVars.Fault_V_BATT)>0){
					UpdateMsg(R.string.msg_V_Batt, Color.RED);
					UpdateMsg(R.string.msg_alarm, Color.RED);}
				if((alarm & GlobalVars.Fault_p3_3V_PRF)>0) {
					UpdateMsg(R.string.msg_p3_3V_PRF, Color.RED);
					UpdateMsg(R.string.msg_alarm, Color.RED);
				}
				if((alarm & GlobalVars.Fault_pm3_3V_OUT_AMPL)>0) {
					UpdateMsg(R.string.msg_pm3_3V_OUT_AMPL, Color.RED);
					UpdateMsg(R.string.msg_alarm, Color.RED);
				}
				if((alarm & GlobalVars.Fault_USB_5V)>0) {
					UpdateMsg(R.string.msg_USB_5V, Color.RED);
					UpdateMsg(R.string.msg_alarm, Color.RED);
				}
				if((alarm & GlobalVars.Fault_t1C)>0) {
					UpdateMsg(R.string.msg_low_temperature, Color.RED);
					UpdateMsg(R.string.msg_alarm, Color.RED);
				}
				if((alarm & GlobalVars.Fault_t2C)>0) {
					UpdateMsg(R.string.msg_low_temperature, Color.RED);
					UpdateMsg(R.string.msg_alarm, Color.RED);
				}
				if((alarm & GlobalVars.Fault_t3C)>0) {
					UpdateMsg(R.string.msg_low_temperature, Color.RED);
					UpdateMsg(R.string.msg_alarm, Color.RED);
				}
				if((alarm & GlobalVars.Overheat_t1C)>0) {
					UpdateMsg(R.string.msg_hot_R, Color.RED);
					UpdateMsg(R.string.msg_gen_blok_hot, Color.RED);
				}
				if((alarm & GlobalVars.Overheat_t2C)>0) {
					UpdateMsg(R.string.msg_hot_OUT, Color.RED);
					UpdateMsg(R.string.msg_gen_blok_hot, Color.RED);
				}
				if((alarm & GlobalVars.Overheat_t3C)>0) {
					UpdateMsg(R.string.msg_hot_air, Color.RED);
					UpdateMsg(R.string.msg_gen_blok_hot, Color.RED);
				}
				// The power-off bit is reported in gray, without an alarm line.
				if((alarm & GlobalVars.Power_Off)>0)
					UpdateMsg(R.string.msg_G11_off, Color.LTGRAY);
			}
			else {
				// With no alarm bits, row 0 holds either the charging text or a percentage such as
				// "45 %".
				String tmpStr1 = GlobalVars.arrServiceItem.get(0).get("values");

				if (!tmpStr1.equalsIgnoreCase("заряжается"))
				{
					// " %" is stripped before parsing: "45 %" gives 45; with iBAT_ATTENTION 50 and
					// iBAT_OFF 20 that shows a yellow warning, and below 20 a red one.
					if(Integer.parseInt(tmpStr1.replace(" %", "")) < GlobalVars.iBAT_ATTENTION)
					{
						if(Integer.parseInt(tmpStr1.replace(" %", "")) < GlobalVars.iBAT_OFF)
						{
							UpdateMsg(R.string.msg_V_Batt, Color.RED);
						}
						else
							UpdateMsg(R.string.msg_V_Batt, Color.YELLOW);
					}
					isUSB = 0;
				}
				else
				{
					isUSB = 1;
				}
				// In states 1 and 3 a charging unit gets a yellow message, otherwise the
				// generator-on message is shown.
				if ((GlobalVars.iState==1)||(GlobalVars.iState==3)) {	//если режим Настройка или Источник+калиб.
					if(isUSB==1)
						UpdateMsg(R.string.msg_gen_block_charging, Color.YELLOW);
					else {
						UpdateMsg(R.string.msg_gen_On, Color.GREEN);
						if(alarm != GlobalVars.iAlarm)
							UpdateMsg(R.string.msg_gen_On, Color.GREEN);
					}
				}
			}
			// Kept so the next pass can compare it with the new alarm word.
			GlobalVars.iAlarm = alarm;	//сохранение состояния ошибок

		}//if(tmpStr != "--")

		// Called on every pass, so the battery image follows isUSB as set just above.
		UpdateBatt();

		// Any non-zero BootMode disables all header value buttons so no settings can be edited
		// while it lasts.
		if (GlobalVars.BootMode > 0)
		{
			btnLev.setEnabled(false);
			btnFreq.setEnabled(false);
			btnState.setEnabled(false);
			btnLevBase.setEnabled(false);
			btnZ.setEnabled(false);
		}
		else
		{
			btnLev.setEnabled(true);
			btnFreq.setEnabled(true);
			btnState.setEnabled(true);
			btnLevBase.setEnabled(true);
			btnZ.setEnabled(true);
		}
		UpdateControls2();
	}

	/**
	 * Обновление информационного поля в MainForm
	 */
	public static void UpdateControls2() {
		// Only element 0 of the message list is shown; the view is rewritten only when its text
		// differs, and its background takes the color stored at the same index.
		if(GlobalVars.servicesMsg.size()>0)
			if (!statusText.getText().equals(GlobalVars.servicesMsg.get(0))) {
				statusText.setText(GlobalVars.servicesMsg.get(0));
				statusText.setBackgroundColor(GlobalVars.clr_servicesMsg.get(0));
			}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_about:
				Intent iAbout = new Intent(this, AboutActivity.class);
				startActivity(iAbout);
				break;
			case R.id.menu_service:
				Intent iService = new Intent(this, ServiceActivity.class);
				startActivity(iService);
				break;
			case R.id.menu_settings:
				Intent iSettings = new Intent(this, SettingActivity.class);
				startActivity(iSettings);
				break;
			case R.id.menu_calibr:
				Intent iCalibr = new Intent(this, CalibrateActivity.class);
				startActivity(iCalibr);
				break;
			case R.id.menu_load:
				Intent iLoad = new Intent(this, LoadActivity.class);
				startActivity(iLoad);
				break;
			case R.id.menu_help:
				// The help PDF is opened from a folder on external storage; the folder is created
				// if it is missing.
				File pdfDir = new File(extDir, "/CalraTia A11_G/");
				if (!pdfDir.exists())
					pdfDir.mkdir();
				File pdfFile = new File(extDir, "/CalraTia A11_G/" + GlobalVars.VersionPDF);

				// Copies the first PDF asset into that folder before the viewer opens VersionPDF
				// there.
				CopyAssets();
				Uri path = Uri.fromFile(pdfFile);
				Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
				pdfIntent.setDataAndType(path, "application/pdf");
				pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try
				{
					startActivity(pdfIntent);
				}
				catch(ActivityNotFoundException e)
				{
					// Shown when no installed app handles the PDF view intent.
					Toast.makeText(MainActivity.this, "Приложение для просмотра pdf не найдено!", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.menu_exit:
				// Closing goes through a confirmation dialog; its YES button posts 999 to
				// handler1.
				StartAlertDialog1(1);//закрыть
				break;
			default:
				return super.onOptionsItemSelected(item);
		}//switch (item.getItemId())
		return true;
	}

	/**
	 * Стартует диалоговые окна подтверждения
	 * @param idx номер диалога
	 */
	private void StartAlertDialog1(final int idx) {
		// idx 1 asks about closing; idx 2 offers search plus interrupt or connect, depending on
		// the connection state.
		String btn1_Caption = "ДА";
		String btn2_Caption = "НЕТ";
		String btn3_Caption = "ОТМЕНА";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Предупреждение");
		switch (idx) {
			case 1:
				builder.setMessage("Закрыть программу?");
				break;
			case 2:
				// The third button's caption depends on state: interrupt when the device flag is
				// on, connect when a device is known but not on, none otherwise.
				if(BTDev.bDeviceOn) {//если выставлен флаг запущенного соединения
					builder.setMessage("1)Выполнить поиск доступных устройств?\n2)Прервать соединение?");
					btn3_Caption = "ПРЕРВАТЬ";
				}
				else if (BTDev.current_device!=null) {		//в том числе и если потеряно соединение
					builder.setMessage("1)Выполнить поиск доступных устройств?\n2)Установить соединение (Connect)?");
					btn3_Caption = "Connect";
				}
				else
					builder.setMessage("Выполнить поиск доступных устройств?");
				btn2_Caption = "ОТМЕНА";
				btn1_Caption = "ПОИСК";
				break;
		}
		builder.setNeutralButton(btn1_Caption,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// YES on close sets the disconnect request and posts 999; SEARCH turns the
						// device flag off first and posts 1002, which waits for the get loop
						// before opening discovery.
						switch(idx)	//если Да
						{
							case 1://--------------------закрыть
								BTDev.isDisconnectCmd = true;					//запрос на отключение
								handler1.sendEmptyMessage(999);					//закрыть форму
								break;
							case 2://--------------------Поиск доступных
								BTDev.bDeviceOn = false;
								BTDev.isDisconnectCmd = true;					//запрос на отключение
								handler1.sendEmptyMessage(1002);
								break;
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(btn2_Caption,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// The third button is added only for idx 2, using the same two conditions that chose its
		// caption.
		if(idx == 2) {
			if(BTDev.bDeviceOn)//если выставлен флаг запущенного соединения
				builder.setPositiveButton(btn3_Caption,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								BTDev.bDeviceOn = false;
								BTDev.isDisconnectCmd = true;					//запрос на отключение
								// Interrupt turns the device flag off so later connection events
								// are ignored, then posts 1000 to finish the disconnect and save
								// settings.
								handler1.sendEmptyMessage(1000);
								dialog.dismiss();
							}
						});
			else if (BTDev.current_device!=null)		//в том числе и если потеряно соединение
				builder.setPositiveButton(btn3_Caption,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								handler1.sendEmptyMessage(1003);					//Connect
								dialog.dismiss();
							}
						});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Обработчик короткого нажатия на кнопку активити
	 * @param v - управляющий элемент
	 */
	public void btn_Click(View v) {
		// The tapped button's id is passed on as a string, and its current value is taken from the
		// text after " = ", so the editor opens with that value.
		int Id = v.getId();					//получаем какая "кнопка" нажата
		selectedButton=(Button)findViewById(Id);
		String val = GlobalVars.getValFromStr(selectedButton.getText().toString(), " = ");
		Intent i = new Intent(MainActivity.this, SetNumberActivity.class);
		i.putExtra("Id", Integer.toString(Id));
		i.putExtra("value", val);
		// The result comes back to onActivityResult under REQUEST_EDIT_VALUE together with the
		// same Id.
		startActivityForResult(i, GlobalVars.REQUEST_EDIT_VALUE);	//регистрирует обратный вызов (0 - 0-ой запрос вызова)
	}

	/**
	 * Запуск activity ServiceActivity
	 * @param v - управляющий элемент (кнопка)
	 */
	public void btn_ClickBatt(View v) {
		Intent intent = new Intent(MainActivity.this, ServiceActivity.class);
		startActivity(intent);
	}

	/**
	 * Вызывается при возврате в класс после выполнения действий на SetNumberActivity
	 * или DiscoveredActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	//сохранить информацию и передать на суперкласс
		String s_idx;
		switch(requestCode){
			case GlobalVars.REQUEST_EDIT_VALUE://0-ой запрос вызова.
				// Canceling returns a result other than RESULT_OK, which leaves every value
				// unchanged.
				if(resultCode==RESULT_OK){								//если установлено значение (кнопка назад не подходит)
					int tmpId;
					s_idx = data.getExtras().getString("Id");			//Id нажатой кнопки
					tmpId = Integer.parseInt(s_idx);					//Id как число
					switch (tmpId){
						case R.id.button_state:
							// The state comes back as text and is narrowed to a byte; a value of
							// "1" sets iState 1, and states 0 and 1 reset Z to "75".
							GlobalVars.iState = (byte)Integer.parseInt(data.getStringExtra("value"));
							if ((GlobalVars.iState==0)||(GlobalVars.iState==1))	//если ВЫКЛ или НАСТРОЙКА
								GlobalVars.Z = "75";							//устанавливаем Z в 75 Ом
							break;
						case R.id.button_Z:
							GlobalVars.Z = data.getStringExtra("value");
							break;
						case R.id.button_Level_base:
							GlobalVars.Level_Base = data.getStringExtra("value");
							break;
						case R.id.button_Level:
							GlobalVars.Level = data.getStringExtra("value");
							break;
						case R.id.button_Freq:
							GlobalVars.Freq = data.getStringExtra("value");
							break;
						default:
							break;
					}//switch
					// Buttons are redrawn from the new values first, then the whole settings set
					// is sent to the device.
					UpdateControls();
					GlobalVars.sendSetting(0);			//0-это передача
				}// if(resultCode==RESULT_OK)
				break;
			case GlobalVars.REQUEST_DISCOVERED://1-ый запрос вызова (DiscoveredActivity)
				// The chosen name and address replace BTDev's; the button shows the address until
				// onResume sets the name.
				if(resultCode==RESULT_OK){								//если установлено значение (кнопка назад не подходит)
					String tmpStr;
					tmpStr = data.getStringExtra("DEV_NAME");		//полученное имя устройства
					BTDev.DEV_NAME = tmpStr;
					tmpStr = data.getStringExtra("DEV_ADDR");		//полученный адрес
					BTDev.DEV_ADDR = tmpStr;
					btnFind.setText(tmpStr);
				}
				// A connect is posted even after a cancel, so StartPlay retries with whatever
				// address BTDev holds.
				handler1.sendEmptyMessage(1003);	//Connect
				break;
		}//switch(requestCode)
	}

	/*************************************************************************************************/
	/**
	 * Запускает подключение к устройству
	 */
	private static void StartPlay(){
		// Skips the call when already on or connecting; BootMode 4 is kept, every other value is
		// reset to 0 before connecting.
		bar.setVisibility(View.GONE);	//прогрессбар невидимый
		if (!BTDev.bDeviceOn && !BTDev.isConnectState ){		//Start
			if(GlobalVars.BootMode != 4)	//если не ручной
				GlobalVars.BootMode = 0;
			BTDev.Connect();

		}
	}
	/**
	 * Прерывает соединение с устройством
	 */
	private void StopPlay(){
		// Both flags must be set; the device flag is cleared before the disconnect starts.
		if (BTDev.bDeviceOn && BTDev.isConnectState) {     //Stop
			BTDev.bDeviceOn = false;
			BTDev.StartDisconnect();			//прервать соединение
		}
	}

	/**
	 * Обновление кнопок и форм
	 */
	static public void UpdateAllValues() {
		// This screen is always refreshed, then the screen marked in currentActivity gets message
		// 1, or 2 on the load screen when BootMode is 3.
		UpdateControls();
		switch(GlobalVars.currentActivity) {
			case 1:	//-----------settingactivity
				SettingActivity.handler.sendEmptyMessage(1);
				break;
			case 2:	//-------------aboutactivity
				AboutActivity.handler.sendEmptyMessage(1);
				break;
			case 3:	//------------serviceactivity
				ServiceActivity.handler.sendEmptyMessage(1);
				break;
			case 4:	//------------protocolactivity
				ProtocolActivity.handler.sendEmptyMessage(1);
				break;
			case 5:	//-------------calibrateactivity
				CalibrateActivity.handler.sendEmptyMessage(1);
				break;
			case 6:	//-------------loadactivity
				if(GlobalVars.BootMode!=3)			//не Boot
					LoadActivity.handler.sendEmptyMessage(1);
				else
					LoadActivity.handler.sendEmptyMessage(2);	//завершить Boot
				break;
			default:
				break;
		}
		// BootMode 1 moves to 2 once an update arrives while the load screen is not active.
		if(GlobalVars.currentActivity!=6 && GlobalVars.BootMode == 1)	//возврат в обычный режим
			GlobalVars.BootMode = 2;
	}


	public void CloseA11()	{
		// The flag is cleared before BT resources are released.
		BTDev.bDeviceOn = false;
		BTDev.CloseBT();
	}

	/**
	 *  Если выбрано Да - начинается Discovered
	 */
	public void btnDiscoveredClick() {
		// The service and about values are reset before discovery so the next device starts with
		// no stale readings.
		BTDev.CheckBTEnabled();	//проверить Bluetooth
		BTDev.bDeviceOn = false;
		ResetValues();	//сброс значений в строках
		UpdateMsg(R.string.msg_find, Color.LTGRAY);		//"Идет поиск."
		Intent i = new Intent(MainActivity.this, DiscoveredActivity.class);
		startActivityForResult(i, GlobalVars.REQUEST_DISCOVERED);			//1-ый запрос вызова
	}

	/**
	 * Обработчик короткого нажатия на кнопку btnFind в activity
	 * @param v - управляющий элемент (кнопка)
	 */
	public void btn_Click_Find(View v) {
		StartAlertDialog1(2);
	}

	/**
	 * Обновление изображения батареи
	 */
	static public void UpdateBatt() {
		// The image is shown again whenever the link is up, since handler1 hides it on disconnect.
		if (BTDev.isConnectState) {
			if (ImageBatt.getVisibility()!=View.VISIBLE)
				ImageBatt.setVisibility(View.VISIBLE);
		}
		// Level 150 selects the charging image; otherwise the level is the battery state from
		// GlobalVars.
		if (isUSB==0)
			ImageBatt.setImageLevel(GlobalVars.iBAT_STATE);
		else
			ImageBatt.setImageLevel(150);	//зарядка
	}

	/**
	 * Вывод информации в строку состояния (верхний список)
	 * @param idx_msg - сообщение, которое будет внесено
	 * @param clr - фоновый цвет выводимого сообщения
	 */
	static public void UpdateMsg(int idx_msg, int clr) {
		GlobalVars.UpdateMsg(ctx, idx_msg, clr);
	}

	/**
	 * Стартует новое активити
	 * @param v - управляющий элемент (кнопка)
	 */
	public void view_Click(View v) {
		Intent i = new Intent(MainActivity.this, ProtocolActivity.class);
		startActivity(i);
	}

	public void GetTechCode(){		//проверка технологического кода
		// TechCode becomes true only when the first line of this file matches the fixed code,
		// ignoring case; a missing file leaves TechCode unchanged, and an empty file gives false.
		File fWork = new File(extDir, "/CalraTia A11_G/technology.ini");	//путь = файл на sd
		BufferedReader reader = null;
		String line = "";
		if(fWork.exists()) {
			try {
				reader = new BufferedReader(new FileReader(fWork));
				line = reader.readLine();					//считать строку с кодом
				GlobalVars.TechCode = "0983C140118840D2A8F1306B83180774".equalsIgnoreCase(line);
			} catch (IOException e) {}
		}
	}

	private void CopyAssets() {	//копирует первый pdf из assets на SD
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			// All asset names at the root are listed; the loop below picks the first one whose
			// name contains ".pdf".
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		for(int i=0; i<files.length; i++) {
			if(files[i].contains(".pdf")){
				try {
					InputStream in = assetManager.open(files[i]);
					File tmpDir = new File(extDir, "/CalraTia A11_G/" + files[i]);
					OutputStream out = new FileOutputStream(tmpDir);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
					// Returns after the first PDF copied without error; if a copy fails, the next
					// PDF asset is tried.
					return;
				} catch(Exception e) {
					Log.e("tag", e.getMessage());
				}
			}
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	/**
	 * Получает параметры приложения при загрузке
	 * @param Share - ключ значений
	 */
	private static void GetShareSettings(String Share){
		// Each value falls back to its current GlobalVars value, so on first launch the built-in
		// defaults stay in place.
		mySharedPreferences = ctx.getSharedPreferences(Share, Activity.MODE_PRIVATE);
		// Stored as an int and narrowed back to a byte.
		GlobalVars.iState 	= (byte)mySharedPreferences.getInt("iState", GlobalVars.iState);
		GlobalVars.Level 		= mySharedPreferences.getString("Level", 		GlobalVars.Level);
		GlobalVars.Freq 		= mySharedPreferences.getString("Freq", 		GlobalVars.Freq);
		GlobalVars.Level_Base = mySharedPreferences.getString("Level_Base", GlobalVars.Level_Base);
		GlobalVars.Z 				= mySharedPreferences.getString("Z", 				GlobalVars.Z);
		GlobalVars.iMetrika   = (byte)mySharedPreferences.getInt("iMetrika", GlobalVars.iMetrika);
		GlobalVars.Delay_Off 	= mySharedPreferences.getString("Delay_Off",GlobalVars.Delay_Off);
		GlobalVars.BAT_ATTENTION = mySharedPreferences.getString("BAT_ATTENTION", GlobalVars.BAT_ATTENTION);
		GlobalVars.BAT_OFF  	= mySharedPreferences.getString("BAT_OFF", 	GlobalVars.BAT_OFF);
		GlobalVars.DEV_ADDR		= mySharedPreferences.getString("DEV_ADDR", GlobalVars.DEV_ADDR);
		// Copying the address to BTDev lets StartPlay in onCreate reconnect to the saved device.
		BTDev.DEV_ADDR = GlobalVars.DEV_ADDR;		//сохраненный генератор подключается при запуске
		GlobalVars.Lev1 		= mySharedPreferences.getString("Lev1", 		GlobalVars.Lev1);
		GlobalVars.LevReal1 = mySharedPreferences.getString("LevReal1", GlobalVars.LevReal1);
		GlobalVars.Freq1 		= mySharedPreferences.getString("Freq1", 		GlobalVars.Freq1);
		GlobalVars.Lev2 		= mySharedPreferences.getString("Lev2", 		GlobalVars.Lev2);
		GlobalVars.LevReal2 = mySharedPreferences.getString("LevReal2", GlobalVars.LevReal2);
		GlobalVars.Freq2 		= mySharedPreferences.getString("Freq2", 		GlobalVars.Freq2);
	}

	/**
	 * Записывает параметры приложения
	 */
	private static void SetShareSettings() {
		// The keys must match those read in GetShareSettings.
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt("iState",				GlobalVars.iState);
		editor.putString("Level", 			GlobalVars.Level);
		editor.putString("Freq", 				GlobalVars.Freq);
		editor.putString("Level_Base", 	GlobalVars.Level_Base);
		editor.putInt("iMetrika",  			GlobalVars.iMetrika);
		editor.putString("Delay_Off", 	GlobalVars.Delay_Off);
		editor.putString("BAT_ATTENTION", 		GlobalVars.BAT_ATTENTION);
		editor.putString("BAT_OFF", 		GlobalVars.BAT_OFF);
		editor.putString("Z", 					GlobalVars.Z);
		editor.putString("Lev1", 				GlobalVars.Lev1);
		editor.putString("LevReal1", GlobalVars.LevReal1);
		editor.putString("Freq1", 				GlobalVars.Freq1);
		editor.putString("Lev2", 				GlobalVars.Lev2);
		editor.putString("LevReal2", GlobalVars.LevReal2);
		editor.putString("Freq2", 				GlobalVars.Freq2);
		// With no current device the address is saved empty, so the next launch does not reconnect
		// automatically.
		if(BTDev.current_device!=null)
			editor.putString("DEV_ADDR", GlobalVars.DEV_ADDR);
		else
			editor.putString("DEV_ADDR", "");	//очистка при отсутствии устройства
		// commit writes synchronously, so the values are on disk before CloseA11 and finish run.
		editor.commit();
	}
	/**
	 * Сбрасывает значения служебных и информационных параметров на '--'
	 */
	private static void ResetValues() {
		int i;
		// Every service value becomes "--"; about rows 4 and 5 get the version and date again, as
		// in onCreate.
		for (i=0; i<GlobalVars.arrServiceItem.size(); i++) { //Сброс arrServiceItem
			HashMap<String, String> map = GlobalVars.arrServiceItem.get(i);
			map.put("values","--");
		}
		for (i=0; i<GlobalVars.arrAboutItem.size(); i++) { 	 //Сброс arrAboutItem
			HashMap<String, String> map = GlobalVars.arrAboutItem.get(i);
			if(i == 4)
				map.put("values", GlobalVars.Version);
			else if(i == 5)
				map.put("values", GlobalVars.VersionDate);
			else
				map.put("values", "--");
		}
	}

	/**
	 * Builds two-digit choices from min to max, with zero as two entries, "-00" and "00". For min
	 * -2 and max 2 the range is 5, and the result is -02, -01, -00, 00, 01, 02 in 6 slots.
	 */
	private static String[] GetArrayValues(int min, int max){
		int cntArr = 0;
		int range = max-min+1;
		// The extra slot holds the second zero entry.
		String[] Arr = new String[range+1];

		for (int i = 0; i < range; i++){
			if ((min+i)!=0)
			{
				Arr[cntArr]=GlobalVars.format_i00.format(min+i);
				cntArr++;
			}
			else
			{
				Arr[cntArr]="-00";
				cntArr++;
				Arr[cntArr]="00";
				cntArr++;
			}
		}
		return Arr;
	}
}

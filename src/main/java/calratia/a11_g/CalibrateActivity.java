/*
 * Lets the user edit calibration and device-info values and sends them through GlobalVars. Each
 * editable button or info row opens SetNumberActivity for a result, using the view id as the
 * request code. onActivityResult writes the returned value into GlobalVars, recomputes the level
 * difference and calls UpdateControls to redraw the form from that shared state. The views live in
 * static fields so that the static handler and UpdateControls can refresh the form from outside
 * the instance. RdWr_Click turns the read, save, clear and set buttons into GlobalVars.sendSetting
 * calls with different codes.
 */
package calratia.a11_g;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;

public class CalibrateActivity extends Activity {

    /**
     * Static so that UpdateControls and the handler can reach the views without an instance;
     * onCreate overwrites them with the newest activity's views.
     */
    static TabHost tabs;

    static Button btn_SaveClb, btn_ClearClb, btn_ReadClb,
            btn_ReadInfo, btn_SaveInfo;
    static Button btnLev1, btnLev2, btnFreq1, btnFreq2,
            btnLevReal1, btnLevReal2, setButton1, setButton2;
    static TextView statusText, levelDiffText1, levelDiffText2;

    static ListView infoList;
    /**
     * Records the button whose click last opened the number editor, or the calibration toggle
     * clicked last in RdWr_Click.
     */
    static Button selectedButton;
    /**
     * Used as the Context for intents, messages and the list adapter from static and listener
     * code; onCreate must set it before UpdateControls builds the adapter.
     */
    static Activity ctx;


    /**
     * Message code 1 redraws the whole form from GlobalVars, so other code can refresh this screen
     * by posting to it; any other code is ignored.
     */
    public static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //update form
                    UpdateControls();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caibrate);
        //lock the screen to portrait orientation
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        tabs = (TabHost) findViewById(R.id.tabhost);
        tabs.setup();

        TabHost.TabSpec spec1 = tabs.newTabSpec("Инфо");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator("Инфо");

        TabHost.TabSpec spec21 = tabs.newTabSpec("Калибровка по уровню");
        spec21.setIndicator("Калибровка по уровню");
        spec21.setContent(R.id.tab2);

        tabs.addTab(spec1);
        tabs.addTab(spec21);

        // Restores the tab that onSaveInstanceState stored, for example after the activity is
        // recreated.
        if (savedInstanceState != null) {
            tabs.setCurrentTab(savedInstanceState.getInt("CurrentTab"));
        }
        btnLev1 = (Button) findViewById(R.id.btn_Lev1);
        btnLev2 = (Button) findViewById(R.id.btn_Lev2);
        btnFreq1 = (Button) findViewById(R.id.btn_Freq1);
        btnFreq2 = (Button) findViewById(R.id.btn_Freq2);
        btnLevReal1 = (Button) findViewById(R.id.btn_LevReal1);
        btnLevReal2 = (Button) findViewById(R.id.btn_LevReal2);

        setButton1 = (Button) findViewById(R.id.btn_Set1);
        // The tag holds the toggle state as "0" (off) or "1" (on), and RdWr_Click reads it; both
        // toggles start off.
        setButton1.setTag("0");
        setButton2 = (Button) findViewById(R.id.btn_Set2);
        setButton2.setTag("0");

        btn_ReadClb = (Button) findViewById(R.id.btn_ReadClb);
        btn_ClearClb = (Button) findViewById(R.id.btn_ClearClb);
        btn_SaveClb = (Button) findViewById(R.id.btn_SaveClb);
        btn_ReadInfo = (Button) findViewById(R.id.btn_ReadInfo);
        btn_SaveInfo = (Button) findViewById(R.id.btn_SaveInfo);

        statusText = (TextView) findViewById(R.id.textView1);
        levelDiffText1 = (TextView) findViewById(R.id.textView_dl1);
        levelDiffText2 = (TextView) findViewById(R.id.textView_dl2);

        infoList = (ListView) findViewById(R.id.listView_Info);
        infoList.setClickable(true);
        infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String val = "";
                boolean Pr = false;
                // The row position indexes GlobalVars.arrAboutItem directly, so the list order
                // must match that array, which UpdateControls binds to the list.
                HashMap<String, String> map = GlobalVars.arrAboutItem.get(position);
                val = map.get("values");
                // Only rows 0 to 3 can be edited; for any other position Pr stays false and
                // nothing opens. A "--" placeholder is swapped for a default starting value.
                switch (position){
                    case 0:
                        if (val.contains("--"))
                            val = "029.0000";
                        // Row 0 is edited without its "029." prefix, which onActivityResult adds
                        // back; with the default "029.0000", the split uses "029." as its
                        // separator.
                        val = GlobalVars.getValFromStr(val, "029.");
                        Pr = true;
                        break;
                    case 1:
                    case 2:
                        if (val.contains("--"))
                            val = "0";
                        Pr = true;
                        break;
                    case 3:
                        if (val.contains("--"))
                            val = "1.00";
                        Pr = true;
                        break;
                }
                if (Pr) {
                    // The list's own id is the request code, so onActivityResult routes the answer
                    // to its listView_Info case. Info_Pos keeps the row, because the result
                    // carries only the value.
                    int Id = infoList.getId();
                    GlobalVars.Info_Pos = position;
                    Intent i = new Intent(ctx, SetNumberActivity.class);
                    i.putExtra("Id", Integer.toString(Id));
                    i.putExtra("value", val);
                    startActivityForResult(i, Id);
                }
            }
        });
        // Set after the listener is attached but before UpdateControls, which needs ctx to build
        // the list adapter.
        ctx = this;
        GlobalVars.iMetrika = GlobalVars.idx_dBm;
        GlobalVars.Z = "75";

        UpdateControls();
    }

    @Override
    public void onResume() {
        // Records which screen is in front in the shared GlobalVars state; this screen uses code
        // 5.
        GlobalVars.currentActivity = 5;
        // Redraws on every resume so changes made by other screens or services show up.
        UpdateControls();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CurrentTab", tabs.getCurrentTab());
    }

    /**
     * Shared click handler for the six value buttons. The starting value comes from the button's
     * text via GlobalVars.getValFromStr with the " = " separator, and the button's id is the
     * request code, so onActivityResult knows which field to update.
     */
    public void btn_Click(View v) {
        int Id = v.getId();
        selectedButton = (Button) findViewById(Id);
        String val = GlobalVars.getValFromStr(selectedButton.getText().toString(), " = ");
        Intent i = new Intent(this, SetNumberActivity.class);
        i.putExtra("Id", Integer.toString(Id));
        i.putExtra("value", val);
        startActivityForResult(i, Id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled edits leave GlobalVars untouched and skip the redraw.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case R.id.btn_Lev1:
                    GlobalVars.Lev1 = data.getStringExtra("value");
                    // The difference is real level minus set level, so it must be recomputed
                    // whenever either side changes. For example, LevReal1 "-10.5" and Lev1 "-10"
                    // give -0.5, formatted by GlobalVars.format00.
                    GlobalVars.dLevReal1 = GlobalVars.format00.format(((Float.parseFloat(GlobalVars.LevReal1)) - Float.parseFloat(GlobalVars.Lev1)));
                    break;
                case R.id.btn_Lev2:
                    GlobalVars.Lev2 = data.getStringExtra("value");
                    GlobalVars.dLevReal2 = GlobalVars.format00.format(((Float.parseFloat(GlobalVars.LevReal2)) - Float.parseFloat(GlobalVars.Lev2)));
                    break;
                case R.id.btn_Freq1:
                    GlobalVars.Freq1 = data.getStringExtra("value");
                    break;
                case R.id.btn_Freq2:
                    GlobalVars.Freq2 = data.getStringExtra("value");
                    break;
                case R.id.btn_LevReal1:
                    GlobalVars.LevReal1 = data.getStringExtra("value");
                    GlobalVars.dLevReal1 = GlobalVars.format00.format(((Float.parseFloat(GlobalVars.LevReal1)) - Float.parseFloat(GlobalVars.Lev1)));
                    break;
                case R.id.btn_LevReal2:
                    GlobalVars.LevReal2 = data.getStringExtra("value");
                    GlobalVars.dLevReal2 = GlobalVars.format00.format(((Float.parseFloat(GlobalVars.LevReal2)) - Float.parseFloat(GlobalVars.Lev2)));
                    break;
                case R.id.listView_Info:
                    String val = "";
                    HashMap<String, String> map = GlobalVars.arrAboutItem.get(GlobalVars.Info_Pos);
                    switch (GlobalVars.Info_Pos) {
                        case 0:
                            val = data.getStringExtra("value");
                            // Puts back the "029." prefix that was stripped before editing, so the
                            // row keeps its full form.
                            map.put("values", "029." + val);
                            break;
                        case 1:
                            val = data.getStringExtra("value");
                            map.put("values", val);
                            break;
                        case 2:
                            val = data.getStringExtra("value");
                            map.put("values", val);
                            break;
                        case 3:
                            val = data.getStringExtra("value");
                            map.put("values", val);
                            break;
                    }
                    break;
            }
            UpdateControls();
        }
    }

    /**
     * Rebuilds every control from GlobalVars, so it must run on the UI thread after onCreate has
     * set the views and ctx. The handler's message 1 calls it from elsewhere.
     */
    public static void UpdateControls() {
        btnLev1.setText(GlobalVars.Lev1);
        btnLev2.setText(GlobalVars.Lev2);
        btnFreq1.setText(GlobalVars.Freq1);
        btnFreq2.setText(GlobalVars.Freq2);
        btnLevReal1.setText(GlobalVars.LevReal1);
        btnLevReal2.setText(GlobalVars.LevReal2);
        levelDiffText1.setText(GlobalVars.dLevReal1);
        levelDiffText2.setText(GlobalVars.dLevReal2);
        // Shows only the first service message, with its colour from the matching index of
        // clr_servicesMsg. The text is rewritten only when it differs from what is shown.
        if (GlobalVars.servicesMsg.size() > 0 && !statusText.getText().equals(GlobalVars.servicesMsg.get(0))) {
            statusText.setText(GlobalVars.servicesMsg.get(0));
            statusText.setBackgroundColor(GlobalVars.clr_servicesMsg.get(0));
        }

        // A new adapter is made on each refresh, so edits made to the arrAboutItem maps appear.
        // The "name" and "values" keys fill R.id.name and R.id.values in each row.
        SimpleAdapter adapter = new SimpleAdapter(ctx, GlobalVars.arrAboutItem, R.layout.services,
                new String[]{"name", "values"},
                new int[]{R.id.name, R.id.values});
        infoList.setAdapter(adapter);
        // A BootMode above zero disables every editing and read/write control. Zero or below
        // enables them all again, so this method alone decides whether they are enabled.
        if (GlobalVars.BootMode > 0) {//lock menu
            btnLev1.setEnabled(false);
            btnLev2.setEnabled(false);
            btnFreq1.setEnabled(false);
            btnFreq2.setEnabled(false);
            btnLevReal1.setEnabled(false);
            btnLevReal2.setEnabled(false);
            setButton1.setEnabled(false);
            setButton2.setEnabled(false);
            infoList.setEnabled(false);
            btn_ReadClb.setEnabled(false);
            btn_ClearClb.setEnabled(false);
            btn_SaveClb.setEnabled(false);
            btn_ReadInfo.setEnabled(false);
            btn_SaveInfo.setEnabled(false);
        } else {
            btnLev1.setEnabled(true);
            btnLev2.setEnabled(true);
            btnFreq1.setEnabled(true);
            btnFreq2.setEnabled(true);
            btnLevReal1.setEnabled(true);
            btnLevReal2.setEnabled(true);
            setButton1.setEnabled(true);
            setButton2.setEnabled(true);
            infoList.setEnabled(true);
            btn_ReadClb.setEnabled(true);
            btn_ClearClb.setEnabled(true);
            btn_SaveClb.setEnabled(true);
            btn_ReadInfo.setEnabled(true);
            btn_SaveInfo.setEnabled(true);
        }
    }

    public void view_Click(View v) {
        Intent i = new Intent(this, ProtocolActivity.class);
        startActivity(i);
    }

    public void RdWr_Click(View v) {
        int Id = v.getId();
        switch (Id) {
            // Both read buttons take the same path, with isFirst set before sendSetting(1).
            case R.id.btn_ReadInfo:
            case R.id.btn_ReadClb:
                GlobalVars.UpdateMsg(ctx, R.string.msg_getInfo, Color.WHITE);
                GlobalVars.isFirst = true;
                GlobalVars.sendSetting(1);
                break;
            case R.id.btn_ClearClb:
                // Zeroes the first nClb calibration entries and resets CalibrState and iState
                // before sending with code 3.
                for (int i = 0; i < GlobalVars.nClb; i++)
                    GlobalVars.Clb[i] = 0;
                GlobalVars.CalibrState = 0;
                GlobalVars.iState = 0;
                GlobalVars.UpdateMsg(ctx, R.string.msg_setClb, Color.WHITE);
                GlobalVars.sendSetting(3);
                break;
            case R.id.btn_SaveClb:
                GlobalVars.UpdateMsg(ctx, R.string.msg_setClb, Color.WHITE);
                GlobalVars.CalibrState = 1;
                // Stores the two level differences as calibration values; dLevReal1 and dLevReal2
                // must parse as floats here.
                GlobalVars.Clb[0] = Float.parseFloat(GlobalVars.dLevReal1);
                GlobalVars.Clb[1] = Float.parseFloat(GlobalVars.dLevReal2);
                // Saving turns both calibration toggles off, matching iState 0 below.
                setButton1.setTag("0");
                setButton1.setBackgroundColor(Color.DKGRAY);
                setButton1.setText(R.string.btn_Off);
                setButton2.setTag("0");
                setButton2.setBackgroundColor(Color.DKGRAY);
                setButton2.setText(R.string.btn_Off);
                GlobalVars.iState = 0;
                GlobalVars.sendSetting(3);
                break;
            case R.id.btn_SaveInfo:
                GlobalVars.UpdateMsg(ctx, R.string.msg_setInfo, Color.WHITE);
                GlobalVars.sendSetting(2);
                break;
            case R.id.btn_Set1:
                // Set1 and Set2 exclude each other: clicking one always forces the other off, then
                // flips the clicked one by its tag.
                selectedButton = setButton1;
                setButton2.setTag("0");
                setButton2.setBackgroundColor(Color.DKGRAY);
                setButton2.setText(R.string.btn_Off);
                if (selectedButton.getTag().toString() == "0") {
                    selectedButton.setTag("1");
                    selectedButton.setBackgroundColor(Color.GREEN);
                    selectedButton.setText(R.string.btn_On);
                    GlobalVars.iState = 1;
                    // Level and Freq come from pair 1 whether the toggle turns on or off; only
                    // iState and the message differ.
                    GlobalVars.Level = GlobalVars.Lev1;
                    GlobalVars.Freq= GlobalVars.Freq1;
                    GlobalVars.UpdateMsg(ctx, R.string.msg_Calibr1_On, Color.WHITE);
                } else {
                    selectedButton.setTag("0");
                    selectedButton.setBackgroundColor(Color.DKGRAY);
                    selectedButton.setText(R.string.btn_Off);
                    GlobalVars.iState = 0;
                    GlobalVars.Level = GlobalVars.Lev1;
                    GlobalVars.Freq= GlobalVars.Freq1;
                    GlobalVars.UpdateMsg(ctx, R.string.msg_Calibr1_Off, Color.WHITE);
                }
                // Sent in both branches, so every toggle change is passed on with code 0.
                GlobalVars.sendSetting(0);
                break;

            case R.id.btn_Set2:
                selectedButton = setButton2;
                setButton1.setTag("0");
                setButton1.setBackgroundColor(Color.DKGRAY);
                setButton1.setText(R.string.btn_Off);
                if (selectedButton.getTag().toString() == "0") {
                    selectedButton.setTag("1");
                    selectedButton.setBackgroundColor(Color.GREEN);
                    selectedButton.setText(R.string.btn_On);
                    GlobalVars.iState = 1;
                    GlobalVars.Level = GlobalVars.Lev2;
                    GlobalVars.Freq= GlobalVars.Freq2;
                    GlobalVars.UpdateMsg(ctx, R.string.msg_Calibr2_On, Color.WHITE);
                } else {
                    selectedButton.setTag("0");
                    selectedButton.setBackgroundColor(Color.DKGRAY);
                    selectedButton.setText(R.string.btn_Off);
                    GlobalVars.iState = 0;
                    GlobalVars.Level = GlobalVars.Lev2;
                    GlobalVars.Freq= GlobalVars.Freq2;
                    GlobalVars.UpdateMsg(ctx, R.string.msg_Calibr2_Off, Color.WHITE);
                }
                GlobalVars.sendSetting(0);
                break;

        }
    }
}

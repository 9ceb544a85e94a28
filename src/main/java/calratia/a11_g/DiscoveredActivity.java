/*
 * Looks for nearby Bluetooth devices whose name contains "A11/G" and lets the user pick one. The
 * pick returns to the caller with RESULT_OK and the DEV_ADDR and DEV_NAME extras. onStart
 * registers the discovery receiver through setupListView and starts a scan, and onStop cancels the
 * scan and unregisters the receiver. While this screen is visible, BTDev.isFind is true.
 */
package calratia.a11_g;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

public class DiscoveredActivity extends Activity {

    private ListView list;
    private ProgressBar bar;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Runs alongside foundDevices_str: the same index holds the device and its displayed
     * "name\naddress" line, so a list click can map back to the device.
     */
    private ArrayList<BluetoothDevice> foundDevices;
    private ArrayList<String> foundDevices_str;
    private Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovered);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        bar = (ProgressBar) findViewById(R.id.progressBar2);
        ctx = this.getBaseContext();
        list = (ListView) findViewById(R.id.list_discovered);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Raised before the scan starts and cleared in onStop or when a device is picked.
        BTDev.isFind = true;
        setupListView();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (BTDev.BT != null)
            BTDev.BT.cancelDiscovery();
        BTDev.isFind = false;
        // Pairs with the registration in setupListView, which runs from onStart, so every
        // start/stop cycle registers and unregisters once.
        ctx.unregisterReceiver(discoveryResult);
    }

    @Override
    public void onResume() {
        GlobalVars.currentActivity = 7;
        super.onResume();
    }

    private void setupListView() {
        // Fresh lists on each start, so devices from an earlier scan are not kept.
        foundDevices = new ArrayList<BluetoothDevice>();
        foundDevices_str = new ArrayList<String>();
        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, foundDevices_str);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver handles both found-device and discovery-finished broadcasts; onReceive
        // tells them apart by action.
        registerReceiver(discoveryResult, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryResult, filter);

        list = (ListView) findViewById(R.id.list_discovered);
        list.setAdapter(deviceAdapter);
        list.setOnItemClickListener(new OnItemClickListener() {
          @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int index, long id) {
              // Stops the scan before returning, since the chosen device is about to be used.
              if (BTDev.BT != null)
                BTDev.BT.cancelDiscovery();
              bar.setVisibility(View.GONE);
              BTDev.isFind = false;
              Intent intent = new Intent();
              intent.putExtra("DEV_ADDR", foundDevices.get(index).getAddress());
              intent.putExtra("DEV_NAME", foundDevices.get(index).getName());
              setResult(RESULT_OK, intent);
              finish();
            }
          });
        // Starts discovery only if an adapter exists and is enabled; otherwise hides the progress
        // bar and shows a toast explaining why.
        if (BTDev.BT != null) {
            if (BTDev.BT.isEnabled()) {
                bar.setVisibility(View.VISIBLE);
                BTDev.BT.startDiscovery(); //Поиск устройств вокруг
            } else {
                bar.setVisibility(View.GONE);
                Toast.makeText(ctx, R.string.BT_Disable, Toast.LENGTH_LONG).show();
            }
        } else {
            bar.setVisibility(View.GONE);
            Toast.makeText(ctx, R.string.msg_BT_Lost, Toast.LENGTH_LONG).show();
        }
    }

    private final BroadcastReceiver discoveryResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String remoteDeviceName = "";
            String remoteDName = "";
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (remoteDevice != null) {
                    remoteDeviceName = remoteDevice.getName();
                    // Unnamed devices are skipped because the filter matches by name.
                    if (remoteDeviceName == null) return;
                    if (remoteDeviceName.contains("A11/G")) {
                        // A device reported more than once is listed only once; BluetoothDevice
                        // equality is by address.
                        if (!foundDevices.contains(remoteDevice)) {
                            foundDevices.add(remoteDevice);
                            remoteDName = remoteDeviceName + "\n" + remoteDevice.getAddress();
                            foundDevices_str.add(remoteDName);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Hides the progress bar when the scan ends; the list keeps what was found.
                bar.setVisibility(View.GONE);
            }
        }
    };
}

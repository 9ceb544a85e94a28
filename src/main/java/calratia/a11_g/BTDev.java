/*
 * Keeps a single static Bluetooth RFCOMM link to the device at DEV_ADDR and reports its progress
 * to a UI handler through message codes. InitBT stores the activity and handler, creates the send
 * queue, takes the default adapter and registers one receiver for adapter, connection and screen
 * events. Connect starts a background task that turns the adapter on, creates and connects a
 * socket, then PostConnect starts a listener thread. That thread sends queued messages and passes
 * incoming bytes to GlobalVars.DecodeParam. Disconnecting takes two steps: StartDisconnect stops
 * the listener loop, and EndDisconnect closes the sockets. InitBT must run before any other call,
 * since the queue and handler are only set there.
 */
package calratia.a11_g;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.UUID;

public final class BTDev {
	public static BluetoothAdapter BT = null;
	/**
	 * Size of the receive buffer, so a single read takes at most 1024 bytes.
	 */
	public static final int iGet_sz = 1024;

	public static BluetoothDevice prev_device;
	public static BluetoothDevice current_device;

	public static DecimalFormatSymbols decimalFormatSymbols;

	public static String DEV_ADDR = "";
	public static String DEV_NAME = "";
	public static String prevDEV_ADDR = "";
	public static String prevDEV_NAME =  "";
	public static String BT_Address;

	public static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public static Context ctx;
	public static Activity act;
	public static BroadcastReceiver bluetoothState;
	public static BluetoothSocketListener bsl;
	public static Thread messageListener;
	public static Handler handlerMsg;
	public static BluetoothSocket socketBT;
	public static boolean bStart;
	public static BluetoothServerSocket btserver;
	public static boolean bListen;
	public static Handler handler;
	
	/**
	 * These flags are read and written by the UI thread, the connect task, the listener thread and
	 * the receiver. The listener loop runs only while isConnectState is true and isDisconnectCmd
	 * is false.
	 */
	public static volatile boolean isConnectState = false;
	public static volatile boolean isDisconnectState = true; 
	public static volatile boolean isDisconnectCmd = false;
	
	private static OutputStream outStream;
	/**
	 * Outgoing messages in first-in, first-out order, guarded by locking the list itself. It is
	 * null until InitBT runs.
	 */
	private static ArrayList<byte[]> arrSendMsg;

	public static boolean bStopRunGet = true;
	public static int cntStopRunGet = 0;
	public static boolean isFind = false;
	public static byte idxSend = 0;
	public static byte idxGet = 0;
	public static boolean bDeviceOn = false;

	/**
	 * When true, the next attempt makes its socket through the reflective createRfcommSocket on
	 * channel 1; when false, it uses createRfcommSocketToServiceRecord. Each failed attempt flips
	 * it.
	 */
	public static boolean isConnectOldFinc = true;

	/**
	 * Clears the queue, removes the receiver, which drops all five of its registrations, and turns
	 * the adapter off if it is on.
	 */
	public static void CloseBT() {
		arrSendMsg.clear();
		if (null != bluetoothState) {
			ctx.unregisterReceiver(bluetoothState);
		}
		if (BT != null){
			BT.cancelDiscovery();
			
			if (BT.isEnabled()) {
				BT.disable();
			}
		}
	}

	/**
	 * Outside a connection the buffer is dropped. The list stores the array itself, so the caller
	 * must not change it before it is sent.
	 */
	public static void SendMsg(byte[] buffer, int sz) {
		if (isConnectState) {
			synchronized (arrSendMsg) {
				arrSendMsg.add(buffer);
			}
		}
	}

	public static class BluetoothSocketListener implements Runnable {
		private byte[] buffer;
		public int bufferSize;
		public int curSize;
		private InputStream inStream;
		private OutputStream bss_outStream;

		/**
		 * Rebinds the buffer and streams to the current socket. It has to run after connect and
		 * before the thread starts. If socketBT is null, the old streams are kept.
		 */
		public void UpdateStream() {
			try {
				if (socketBT != null) {
					bufferSize = iGet_sz;
					buffer = new byte[bufferSize];
					inStream = socketBT.getInputStream();
					bss_outStream = socketBT.getOutputStream();
					bss_outStream.flush();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void run() {
			try {
				if (inStream == null || bss_outStream == null)
					return;
				bStopRunGet = false;
				// Each pass sends at most one queued message and then reads whatever has already
				// arrived.
				while (!isDisconnectCmd && isConnectState) {
					synchronized (arrSendMsg) {
						if (arrSendMsg.size() > 0) {
							if (arrSendMsg.get(0) != null) {
								if (arrSendMsg.get(0).length > 0) {
									bss_outStream.write(arrSendMsg.get(0), 0,
											arrSendMsg.get(0).length);
								}
							}
							// The head entry is removed even when it is null or empty, so such
							// entries are skipped instead of blocking the queue.
							arrSendMsg.remove(0);
						}
					}

					// Checking available() first keeps read from blocking, so queued sends still
					// go out while the device is silent.
					int cnt = inStream.available();
					if (cnt > 0 && isConnectState) {
						cnt = inStream.read(buffer, 0, bufferSize);
						if (cnt > 0) {
							GlobalVars.DecodeParam(buffer, cnt);
							if (GlobalVars.isGet || GlobalVars.isGetDiag > 0) {
								handler.sendEmptyMessage(100);
							}
						}
					}
					// A send with no reply for over SendTimeout ms is retried in normal mode; in
					// boot mode the link is dropped instead and the UI gets message 999.
					if (GlobalVars.isSend
							&& System.currentTimeMillis() - GlobalVars.SendTime > GlobalVars.SendTimeout) {
						if (GlobalVars.BootMode == 0) {
							GlobalVars.sendSetting(GlobalVars.TypeSend);
						} else {
							GlobalVars.BootMode = 0;
							isDisconnectCmd = true;
							handler.sendEmptyMessage(999);
						}
					}
				}// while
				// messageListener is cleared only on a normal exit. After an IOException, only
				// bStopRunGet is reset.
				bStopRunGet = true;
				messageListener = null;
			} catch (IOException e) {
				bStopRunGet = true;
			}
		}
	}

	public static void InitBT(Activity act1, Handler _handler) {
		act = act1;
		ctx = act.getBaseContext();
		handler = _handler;

		arrSendMsg = new ArrayList<byte[]>();
		if (BT == null) {
			BT = BluetoothAdapter.getDefaultAdapter();
		}

		bluetoothState = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					final int state = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE, -1);

					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						break;
					}
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)
						|| Intent.ACTION_SCREEN_ON.equals(action)) {
					// While bListen is set, screen and connection events are ignored.
					if (bListen) {
						return;
					}
				} else {
					if (bListen) {
						return;
					}

					BluetoothDevice remoteDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (remoteDevice == null) {
						return;
					}
					// Events are ignored until StartConnect has chosen a device, and events for
					// any other address are ignored too.
					if (current_device == null) {
						return;
					}

					if (remoteDevice.getAddress().equals(
							current_device.getAddress())) {
						if (BluetoothDevice.ACTION_ACL_DISCONNECTED
								.equals(action)) {
							// A drop is reported only after Connect has set bDeviceOn and while
							// isFind is false. Clearing isConnectState also ends the listener
							// loop.
							if (!isFind && bDeviceOn) {
								isDisconnectCmd = false;
								isDisconnectState = true;
								isConnectState = false;
								handler.sendEmptyMessage(0);
							}
						} else if (BluetoothDevice.ACTION_ACL_CONNECTED
								.equals(action)) {
						}
					}
				}
			}
		};

		ctx.registerReceiver(bluetoothState, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
		ctx.registerReceiver(bluetoothState, new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED));
		ctx.registerReceiver(bluetoothState, new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED));
		ctx.registerReceiver(bluetoothState, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
		ctx.registerReceiver(bluetoothState, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
	}

	/**
	 * enable() returns before the adapter is on, so this waits a fixed 3 s without checking again.
	 * It runs inside the connect task, so the wait does not block the UI thread.
	 */
	public static void CheckBTEnabled() {
		if (BT != null) {
			if (!BT.isEnabled()) {
				BT.enable();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Message 1 is sent and current_device is resolved from DEV_ADDR on the calling thread before
	 * the task runs.
	 */
	public static void StartConnect() {
		bListen = false;
		AsyncTask<Void, Void, Boolean> connectTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				CheckBTEnabled();
				if (BT != null && BT.isEnabled()) {
					try {
						try {
							// The existing socket is reused only when it is still set and
							// current_device is the same object as the last one used.
							if (socketBT != null
									&& current_device == prev_device) {
							} else {
								prev_device = current_device;

								// Alternate between the reflected and the standard RFCOMM socket on each failed attempt
								if (isConnectOldFinc) {
									Method m;
									try {
										m = current_device.getClass()
												.getMethod(
														"createRfcommSocket",
														new Class[] { int.class });
										try {
											socketBT = (BluetoothSocket) m
													.invoke(current_device, 1);
										} catch (IllegalAccessException e) {
											e.printStackTrace();
										} catch (InvocationTargetException e) {
											e.printStackTrace();
										}
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									}
								} else {
									socketBT = current_device
											.createRfcommSocketToServiceRecord(uuid);
								}
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();

							isConnectOldFinc = !isConnectOldFinc;
							handler.sendEmptyMessage(0);
							return false;
						}

						// A reflective lookup or invoke that failed leaves socketBT null, which
						// counts as a failed attempt.
						if (socketBT == null)
							throw new IOException("no RFCOMM socket");
						// This call blocks until the link is up or fails, which is why it runs in
						// the background task.
						socketBT.connect();
						isConnectState = true;
						isDisconnectState = false;
						PostConnect();

						// Message 4 is sent only after the listener thread has started.
						handler.sendEmptyMessage(4);
						return true;
					} catch (IOException e) {
						// A socket that did not connect is closed and dropped, so the next attempt
						// makes a new one.
						try {
							if (socketBT != null)
								socketBT.close();
						} catch (IOException e1) {
						}
						socketBT = null;
						isConnectOldFinc = !isConnectOldFinc;
						handler.sendEmptyMessage(0);

						return false;
					}
				} else {
					// Reached when there is no adapter or it was still off after the 3 s wait.
					isConnectOldFinc = !isConnectOldFinc;
					handler.sendEmptyMessage(0);
					return false;
				}
			}
		};
		handler.sendEmptyMessage(1);

		current_device = BT.getRemoteDevice(DEV_ADDR);
		connectTask.execute();
	}

	/**
	 * A single listener object is reused across connections; UpdateStream points it at the new
	 * socket before a new thread is started for it.
	 */
	protected static void PostConnect() {
		bStopRunGet = true;
		BT_Address = BT.getAddress();	// адаптер, через который получены данные генератора
		if (bsl == null)
			bsl = new BluetoothSocketListener();
		bsl.UpdateStream();
		messageListener = new Thread(bsl);
		messageListener.start();
	}

	@SuppressLint("NewApi")
	public static void Connect() {
		isDisconnectCmd = false;
		if (!DEV_ADDR.isEmpty()) {
			bDeviceOn = true;
			StartConnect();
		} else {
			handler.sendEmptyMessage(12);
		}
	}

	/**
	 * Only signals the listener loop to stop; the socket stays open until EndDisconnect.
	 */
	public static void StartDisconnect() {
		isDisconnectCmd = true;
		handler.sendEmptyMessage(1000);
	}

	/**
	 * Closes the socket and then sleeps 3 s on the calling thread. It resets the state flags and
	 * sends message 2 even when there was no socket.
	 */
	public static void EndDisconnect() {
		if (socketBT != null) {
			try {
				socketBT.close();
				Thread.sleep(3000);
			} catch (IOException e) {
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (btserver != null) {
			try {
				btserver.close();
			} catch (IOException e) {

			}
		}
		isConnectState = false;
		isDisconnectState = true;
		cntStopRunGet = 0;
		bStopRunGet = true;
		handler.sendEmptyMessage(2);
	}

	/**
	 * Closes any server socket before opening the device list screen.
	 */
	public static void StartDiscovered() {
		if (btserver != null) {
			try {
				btserver.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			btserver = null;
		}

		Intent i = new Intent(act, DiscoveredActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(i);
	}

}

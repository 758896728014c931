package ec.com.ubicar.ubicargo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ec.com.ubicar.ubicargo.utils.MyLog;

/**
 * Implementation of a Bluetooth manager to control the states of bluetooth
 */
public class BluetoothManager extends BroadcastReceiver {

	private static final String TAG = BluetoothManager.class.getSimpleName();
	private Context context = null;
	private BluetoothHandler handler = null;
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Initialize a new instance of BluetoothManager
	 *
	 * @param context Context
	 *                The application context
	 *
	 * @param handler BluetoothHandler
	 */
	public BluetoothManager(Context context, BluetoothHandler handler) {
		this.context = context;
		this.handler = handler;
		// Null on devices without Bluetooth hardware; isOnline() treats that as offline.
		this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			MyLog.i(TAG, "Action " + action, MyLog.INFORMATION);
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				if (handler != null) {
					// Reads the adapter rather than the intent's state extra, so transitional
					// states such as turning on report as off.
					boolean state = isOnline();
					MyLog.i(TAG, "Bluetooth is " + ((state) ? "on" : "off"), MyLog.INFORMATION);
					this.handler.onBluetoothUpdate(state);
				}
			}
		}
	}

	/**
	 * Check if the bluetooth is online
	 *
	 * @return Boolean
	 *
	 *         True: bluetooth is online
	 */
	public boolean isOnline() {
		return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
	}

	/**
	 * Starts the manager
	 */
	public void start() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// onReceive acts only on adapter state changes; stop() removes this registration.
		context.registerReceiver(this, filter);
	}

	/**
	 * Stops the manager
	 */
	public void stop() {
		// Failures, such as unregistering a receiver that was never registered, are logged instead
		// of thrown.
		try {
			context.unregisterReceiver(this);
			mBluetoothAdapter.cancelDiscovery();
		} catch (Exception e) {
			MyLog.e(TAG, "Error 01: " + e.toString(), MyLog.INFORMATION);
		}
	}

	public BluetoothDevice getRemoteDevice(String address) {
		return mBluetoothAdapter.getRemoteDevice(address);
	}

	public interface BluetoothHandler {
		void onBluetoothUpdate(boolean state);
	}
}

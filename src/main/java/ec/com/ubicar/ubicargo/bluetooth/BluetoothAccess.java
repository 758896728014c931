/*
 * Callbacks that a listener implements to hear about a Bluetooth exchange: protocol and hardware
 * errors, list and file transfer progress, restore events and adapter on/off status.
 */
package ec.com.ubicar.ubicargo.bluetooth;

public interface BluetoothAccess {

	void OnProtocolTimeOut();

	void OnWrongID();

	void OnSensorFail();

	void OnSDCardFail();

	void OnListRequestItem();

	void OnListRequestEnd(String message);

	void OnListRequestError();

	void OnFileRequestEnd(String message);

	void OnFileWrongDataStructur();

	void OnFileReceivedLine(int percent);

	void OnRestoreByRES();

	void OnRestoreByBT();

	void OnStatusBluetooth(boolean status);
}

/*
 * Process-wide bridge between the native munsell-lib library and a BLE connection; native
 * startDiscoveryCallback and notificationCallback carry scanned devices and notification bytes to
 * the native side. Scanning runs in a BluetoothScannerAsyncTask given a DriverScanCallback bound
 * to this driver. Connect, write and read each run one task on a fresh single-thread executor,
 * block on its result, then turn the task's internal code into a small caller code. The shared
 * BluetoothWork, obtained in initBluetoothDevice, must exist before reads, writes or notification
 * settings take effect, and closeInstance drops it again.
 */
package com.epson.munselllib.ble;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <p>Driver that connects the native `munsell-lib` library with BLE devices</p>
 * <p>It is used for the following operations</p>
 * <ul>
 * <li>Scan for BLE devices</li>
 * <li>Connect to BLE device</li>
 * <li>Disconnect from BLE device</li>
 * <li>Writing to BLE device</li>
 * <li>Sending responses to callbacks</li>
 * </ul>
  */
@SuppressWarnings({"WeakerAccess", "JavadocReference"})
public class BluetoothDriver {
	@SuppressWarnings("unused")
	private static final String BLUETOOTH_DRIVER = "BluetoothDriver";

	// Only assigned inside the synchronized getInstance, so two threads cannot each create a
	// driver.
	private static BluetoothDriver sInstance = null;
	// Kept so scanBluetoothDevice can tell whether the previous scan is still running or has
	// finished before starting another.
	private BluetoothScannerAsyncTask mBluetoothScannerAsyncTask = null;
	// Volatile so an assignment made by initBluetoothDevice or closeInstance on one thread is seen
	// by others; null before the first connect and after closeInstance.
	volatile BluetoothWork mBluetoothWork = null;
	// Marks the single automatic connect retry so the recursive call does not retry again; reset
	// to false before the final return.
	private boolean isInitRetry = false;
	NotificationCallback mNotificationCallback = new DriverNotificationCallback(this);
	// Stored as given and handed to each new scan task.
	Context mContext = null;
	
	/**
	 * <p>Constructor</p>
	 * @param context App context
	 */
	private BluetoothDriver(Context context) {
		mContext = context;
	}

	static {
		// Runs once at class initialization, so the native methods are bound before any instance
		// exists; if the library cannot be loaded, class initialization fails.
		System.loadLibrary("munsell-lib");
	}

	/**
	 * <p>Instantiate this object, call this once in your lifetime</p>
	 * @param context App context
	 * @return BluetoothDriver instance
	 */
	public synchronized static BluetoothDriver getInstance(Context context) {
		// Later calls return the first instance and ignore their context argument.
		if (sInstance == null) {
			sInstance = new BluetoothDriver(context);
		}
		return sInstance;
	}

	/**
	 * <p>Disconnect from Bluetooth device, call this once in your lifetime</p>
	 */
	public void closeBluetoothDevice() {
		// Disconnects only when a connection object exists; the object itself stays until
		// closeInstance clears it.
		if (mBluetoothWork != null) {
			mBluetoothWork.disconnect(true);
		}
	}

	/**
	 * <p>Release BluetoothWork resource, call this once in your lifetime</p>
	 */
	public void closeInstance() {
		// Stops any scan, then drops the task and the connection object; afterwards reads and
		// writes return 100 until initBluetoothDevice runs again.
		stopScanBluetoothDevice();
		mBluetoothScannerAsyncTask = null;
		mBluetoothWork = null;
	}

	/**
	 * <p>Get response data from instrument from response queue in BluetoothWork.</p>
	 * @param length Number of bytes to take
	 * @return response data from the device, empty if not connected
	 */
	@SuppressWarnings({"SameParameterValue", "unused"})
	public byte[] getNotificationData(int length) {
		// With no connection an empty array, not null, is returned without waiting.
		if (mBluetoothWork == null) {
			return new byte[0];
		}
		return mBluetoothWork.readNotificationData(length);
	}

	/**
	 * <p>Connect to the selected Bluetooth device and put together the instrument connection information</p>
	 * @param bleDevice Bluetooth device
	 * @return 0=OK, 4=No device given, 100=Failed to connect
	 * @throws InterruptedException Thread error
	 * @throws ExecutionException Thread error
	 */
	public int initBluetoothDevice(BluetoothScannedDevice bleDevice) throws InterruptedException, ExecutionException {
		// A null device returns 4 before the shared BluetoothWork is touched.
		if (bleDevice == null) {
			return 4;
		}
		// Assigned before the connect attempt, so the connection object exists even if connecting
		// fails.
		mBluetoothWork = BluetoothWork.getInstance();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		int result;
		ConnectTask connectTask = new ConnectTask(this, bleDevice);
		Future<Integer> future = executor.submit(connectTask);
		// Blocks until the connect task finishes on its own thread; an exception inside the task
		// surfaces here as ExecutionException. The executor is shut down either way.
		Integer intResult;
		try {
			intResult = future.get();
		} finally {
			executor.shutdownNow();
		}
		// A null task result is treated as 2, the failure code, so it also qualifies for the retry
		// below.
		if (intResult != null) { result = intResult; }
		else				   { result = 2; }
		// 3 = connected, 2 = failed (retried once)
		if (result == 3) {
			// After a successful connect, any notification data queued earlier is discarded.
			releaseNotificationData();
		} else {
			// Only code 2 is retried, once, after 100 ms: the first failure sets isInitRetry and
			// recurses, and if the retry also gives 2 the flag is already true, so that call falls
			// through and returns 100. Other failure codes return 100 without a retry.
			if (!isInitRetry) {
				if (result == 2) {
					Thread.sleep(100);
					isInitRetry = true;
					return initBluetoothDevice(bleDevice);
				}
			}
		}
		// Reached by the last call of any retry chain, so the retry flag and command status are
		// always reset there.
		isInitRetry = false;
		mBluetoothWork.setCommandStatus(0);
		// Internal 3 becomes 0 for callers; every other result becomes 100.
		if (result == 3) return 0;
		return 100;
	}

	/**
	 * <p>NotCall: JNI call callback</p>
	 * @param data Data obtained from callback
	 */
	@SuppressWarnings("unused")
	public void notifyCallback(byte data) {
		// Hands the byte straight to the native side.
		notificationCallback(data);
	}
	
	/**
	 * <p>Get response data from API call from Bluetooth device</p>
	 * @param bleDevice Bluetooth device
	 * @param length Number of bytes to wait for
	 * @param timeoutSeconds Wait in seconds, multiplied by 1000 for the read task
	 * @return 0=OK, 3=Response wait timeout, 4=No device given, 5=Read failed, 100=Not connected
	 * @throws InterruptedException Thread error
	 * @throws ExecutionException Thread error
	 */
	public int readNotificationData(BluetoothScannedDevice bleDevice, int length, int timeoutSeconds) throws InterruptedException, ExecutionException {
		if (bleDevice == null) {
			return 4;
		}
		if (mBluetoothWork == null) {
			return 100;
		}
		ExecutorService executor = Executors.newSingleThreadExecutor();
		int result;
		int[] elapsedCounter = {0};
		// length is passed unchanged and timeoutSeconds is multiplied by 1000, e.g. 3 gives 3000;
		// elapsedCounter is a one-element array starting at 0, which gives the task a mutable
		// counter.
		ReadTask readTask = new ReadTask(this, length, elapsedCounter, timeoutSeconds * 1000);
		Future<Integer> future = executor.submit(readTask);
		Integer intResult;
		try {
			intResult = future.get();
		} finally {
			executor.shutdownNow();
		}
		// A null task result becomes 201, which ends up as code 5 below.
		if (intResult != null) { result = intResult; }
		else				   { result = 201; }
		// Internal 203 maps to 0 and 202 to 3; everything else, including 201, maps to 5.
		if (result == 203) return 0;
		if(result == 202) {
			return 3;
		}
		return 5;
	}

	/**
	 * <p>NotCall: Native response Queue Discard News</p>
	 */
	@SuppressWarnings("WeakerAccess")
	public void releaseNotificationData() {
		// Does nothing when there is no connection object.
		if (mBluetoothWork != null) {
			mBluetoothWork.releaseNotificationData();
		}
	}

	/**
	 * <p>Start scanning Bluetooth devices (output discoveredDevice to JNI)</p>
	 * @return 0=Search start success, 1=Search in progress, 100=Previous search not finished
	 */
	@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
	public int scanBluetoothDevice() {
		// A running scan returns 1, and an existing task that is neither running nor finished
		// returns 100; only with no task or a finished one is a new task created.
		if (mBluetoothScannerAsyncTask != null &&
				mBluetoothScannerAsyncTask.isStatusRunning()) {
			return 1;
		}
		if (mBluetoothScannerAsyncTask != null &&
				!mBluetoothScannerAsyncTask.isStatusFinished()) {
			return 100;
		}
		// A new task is built for every scan, initialized, then started; the method returns 0
		// without waiting for any result.
		mBluetoothScannerAsyncTask = new BluetoothScannerAsyncTask(mContext, new DriverScanCallback(this));
		mBluetoothScannerAsyncTask.init();
		mBluetoothScannerAsyncTask.execute();
		return 0;
	}

	/**
	 * <p>NotCall: JNI call</p>
	 * @param device Scanned Bluetooth device
	 */
	public void scanCallback(BluetoothScannedDevice device) {
		// Passes each scanned device on to native code.
		startDiscoveryCallback(device);
	}
	
	/**
	 * <p>Enable the notification function of the Bluetooth device</p>
	 * @param enable 1=Enable, 0=Invalid
	 */
	public void setEventNotificationMode(int enable) {
		// Ignored until a connection object exists.
		if (mBluetoothWork != null) {
			mBluetoothWork.setNotifyEventMode(enable);
		}
	}
	
	/**
	 * <p>Stop Bluetooth LE scan</p>
	 */
	@SuppressWarnings("WeakerAccess")
	public void stopScanBluetoothDevice() {
		// Does nothing when no scan task has been created.
		if (mBluetoothScannerAsyncTask != null) {
			mBluetoothScannerAsyncTask.stop();
		}
	}
	
	/**
	 * <p>Send API commands to instruments</p>
	 * @param bleDevice Bluetooth device
	 * @param apiCommand API command data to be sent
	 * @param timeoutSeconds Wait in seconds, multiplied by 1000 for the write task
	 * @return 0=OK, 4=No device given, 5=Write timeout, 100=Not connected or write failed
	 * @throws InterruptedException Thread error
	 * @throws ExecutionException Thread error
	 */
	public int writeBluetoothDevice(BluetoothScannedDevice bleDevice, byte[] apiCommand, int timeoutSeconds) throws InterruptedException, ExecutionException {
		if (bleDevice == null) {
			return 4;
		}
		if (mBluetoothWork == null) {
			return 100;
		}
		ExecutorService executor = Executors.newSingleThreadExecutor();
		int result;
		int[] elapsedCounter = {0};
		// Pending notification data is discarded before sending, so a following read sees only
		// data arriving after this command.
		releaseNotificationData();
		// timeoutSeconds is multiplied by 1000 before reaching WriteTask, e.g. 5 gives 5000.
		WriteTask writeTask = new WriteTask(this, bleDevice, apiCommand, elapsedCounter, timeoutSeconds * 1000);
		Future<Integer> future = executor.submit(writeTask);
		Integer intResult;
		try {
			intResult = future.get();
		} finally {
			executor.shutdownNow();
		}
		// A null task result becomes 102, which maps to 100 below.
		if (intResult != null) {
			result = intResult;
		} else {
			result = 102;
		}
		// The command status is reset to 0 after every write attempt, whatever its outcome.
		mBluetoothWork.setCommandStatus(0);
		// Internal 104 maps to 0, 103 to 5, and every other code to 100.
		if (result == 104) {
			return 0;
		} 
		if (result == 103) {
			return 5;
		} 
			return 100;
	}

	// Implemented in munsell-lib; receives each device passed on by scanCallback.
	public native void startDiscoveryCallback(BluetoothScannedDevice device);
	// Implemented in munsell-lib; receives the bytes forwarded by notifyCallback.
	public native void notificationCallback(byte parameter);
	
}

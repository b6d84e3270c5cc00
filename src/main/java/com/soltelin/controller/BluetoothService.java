package com.soltelin.controller;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.soltelin.lib.MyAlertBox;
import com.soltelin.lib.MyAlertBoxWithCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothService {
	private SharedPreferences mSharedPreferences;
	private Activity mActivity;
	private Handler mHandler;
	
	BluetoothAdapter mBluetoothAdapter;
	private App app;
	private static final UUID myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // SerialPortServiceClass_UUID
	BluetoothSocket mBluetoothSocket;
	private ConnectedThread mConnectedThread;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	final int sleepDisconnect = 1000; // sleep duration (ms) after disconnecting to allow completing disconnection
	final int sleepTimerThread = 1000; // sleep duration (ms) after timer thread is interrupted to allow completing
	long mConnectStartTime;
	ConnectBluetoothTimerThread mConnectBluetoothTimerThread;
	boolean flagConnecting = false;
	
	
	public BluetoothService (Activity tActivity, Handler tHandler) {

		this.app = (App) tActivity.getApplication();
		this.mActivity = tActivity;
		this.mHandler = tHandler;

		// open shared preferences
		this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		
		// instance of BluetoothAdapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		
	}
	
	
	// check if Bluetooth is available
	public boolean isBluetoothSupported () {
		if (mBluetoothAdapter == null) {
			Toast.makeText(mActivity.getApplicationContext(), 
					"Bluetooth is not available.", Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	
	// check Bluetooth Admin permission
	public boolean hasPermissionBluetoothAdmin () {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }
	
	public boolean hasPermissionBluetoothAdmin2 () { // alternative method of hasPermissionBluetoothAdmin ()
		return mActivity.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_ADMIN, mActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
	
	
	// verifies if bluetooth is enabled
	public boolean isBluetoothEnabled () {
		if (mBluetoothAdapter == null)
			return false;
		else
			if (!mBluetoothAdapter.isEnabled())
				return false;
		
		return true;
	}
	
	public void enableBluetooth () {
		// BluetoothAdapter.enable() returns before the adapter is on, so isBluetoothEnabled() can
		// still be false right after this call.
		if (isBluetoothEnabled())
		    return;
	    else {
	    	// Requires the activity passed to the constructor to be a MainActivity.
	    	if (((MainActivity) mActivity).hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) // if "Bluetooth Admin" permission is enabled
	    		mBluetoothAdapter.enable(); // force activation
	    }
		    
	}
	
	// Verifies if there is an active Bluetooth connection
	public boolean isBluetoothConnected () {
		if (mBluetoothSocket != null && mBluetoothSocket.isConnected())
			return true;
		else 
			return false;
	}
	
	// true while the connected thread is still running after the connection was lost
	public boolean isBluetoothDisconnecting () {
		// True while the reader thread has not yet finished after the socket stopped reporting
		// connected.
		if (!isBluetoothConnected() && mConnectedThread != null && mConnectedThread.isAlive())
			return true;
		else
			return false;
	}
	
	// get names of bonded (paired) bluetooth devices
		public ArrayList<String> getDeviceNames () {
			// The discover entry is always added last, so the list is never empty, even when
			// Bluetooth is off.
			ArrayList<String> deviceNames = new ArrayList<>();
			
			if (isBluetoothEnabled()) { // if bluetooth is enabled
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); // gets the list of paired devices
				
				// Unnamed devices are listed by address, and getMacFromName matches those entries
				// against the address, so every listed entry can be resolved back.
				for (BluetoothDevice bt: pairedDevices) // adds name to array list
					if (bt.getName() == null || bt.getName().equals("")) 
						deviceNames.add(bt.getAddress());
					else
						deviceNames.add(bt.getName());
			}
				
			deviceNames.add(mActivity.getString(R.string.discoverBluetoothDevices)); // add the string to discover other devices
			
			return deviceNames; // returns the array list
		}
		
		// get Mac Address from name of bonded (paired) bluetooth device
		public String getMacFromName (String tName) {		
			// Two different placeholder addresses are returned: one when Bluetooth is off and one
			// when no paired device matches, so callers can tell the cases apart.
			if (!isBluetoothEnabled()) 
				return "00:00:00:00:00:00";
			
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); // gets the list of paired devices

			for (BluetoothDevice bt: pairedDevices) // looks for the given name
				if (bt.getName() == null || bt.getName().equals("")) { // if device without name compare the mac address
					if (bt.getAddress().equals(tName))
						return bt.getAddress();
				}
				else
					if (bt.getName().equals(tName))
						return bt.getAddress();   		

			return "00:00:00:00:00:99";
		}
		
		// check if the Mac Address belongs to a bonded (paired) bluetooth device
		public boolean checkMac (String tMac) {
			if (!isBluetoothEnabled()) 
				return false;
			
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); // gets the list of paired devices

			for (BluetoothDevice bt: pairedDevices) // looks for the given mac address
					if (bt.getAddress().equals(tMac))
						return true;    		

			return false;
		}
	

		
    // disconnecting Bluetooth connections
	public void disconnectBluetooth () {

		// interrupt() alone does not unblock the read in ConnectedThread. Closing the socket
		// afterwards makes the pending read throw IOException, which ends that loop.
		if (mConnectedThread != null) 
			mConnectedThread.interrupt(); // stops the ConnectedThread loop
		
		// close the connection
		if (mBluetoothSocket != null) // if the mBluetoothSocket object had been initialized 
			try {
				mBluetoothSocket.close();
			} catch (IOException e) {
				if (K.DEBUG)
					new MyAlertBox("Error", "Error while disconnecting bluetooth: " + e.getMessage() + ".", mActivity);
			}
		
		// pause to allow completing disconnection
		SystemClock.sleep(sleepDisconnect);
		
		MainActivity.mLogSystem.write("BluetoothService.disconnectBluetooth()", mActivity);
	}
	
	//Sends data via Bluetooth
	public void sendData (String tData) {
		if (isBluetoothConnected()) {// if device is connected
			// get the output steam to be able to send data
			try {
				mOutputStream = mBluetoothSocket.getOutputStream();
			} catch (IOException e) {
				if (K.DEBUG)
					new MyAlertBox("Error", "Error #1 while sending data: " + e.getMessage() + ".", mActivity);
			}

			// convert data to bytes to be able to send
			byte[] tByte = tData.getBytes();

			try { // send bytes
				mOutputStream.write(tByte);

				if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugToast", false))
					Toast.makeText(mActivity.getApplicationContext(), "Sending: "+ tData, Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				if (K.DEBUG)
					new MyAlertBox("Error", "Error #2 while sending data: " + e.getMessage() + ".", mActivity);
			}
		} else {
			Toast.makeText(mActivity.getApplicationContext(), "Device not connected.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void sendDataThread (String tData) {
		if (isBluetoothConnected()) {// if device is connected
			mConnectedThread.sendData(tData);
		} else {
			mHandler.obtainMessage(K.MESSAGE_TOAST, 0, 0, "Device not connected.").sendToTarget();
		}
	}
	

	
	// Async task (executed in a separate thread) that sends data, messages are shown afterwards on the UI thread
	public class SendDataAsync extends AsyncTask<String, Void, String []> {

		@Override
		protected String [] doInBackground(String... params) {
			String tData = params[0];
			// Both slots start null, so onPostExecute shows only what was set.
			String result [] = new String [2];
			
			if (isBluetoothConnected()) {// if device is connected
				// get the output steam to be able to send data
				try {
					mOutputStream = mBluetoothSocket.getOutputStream();
				} catch (IOException e) {
					result [0] = "Error #1 while sending data: " + e.getMessage() + ".";
				}

				// convert data to bytes to be able to send
				byte[] tByte = tData.getBytes();

				try { // send bytes
					mOutputStream.write(tByte);

					if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugToast", false))
						result [1] = "Sending: "+ tData;
						
				} catch (IOException e) {
					result [0] = "Error #2 while sending data: " + e.getMessage() + ".";
				}
			} else {
				result [1] = "Device not connected.";
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result [])
		{
			if (result[0] != null && K.DEBUG)
				new MyAlertBox("Error", result[0], mActivity);
			
			if (result[1]  != null)
				Toast.makeText(mActivity.getApplicationContext(), result[1] , Toast.LENGTH_SHORT).show();
		}
	}
	
	// Thread that disconnects the Bluetooth connection
		class DisconnectBluetoothThread extends Thread
		{
			
			public DisconnectBluetoothThread () {
			}
			
			public void run () {
				disconnectBluetooth();
			}
		}
		
		// Async task that connects to the Bluetooth device
		public class ConnectBluetoothAsync extends AsyncTask<String, Void, String>
		{
			String error = "";
			String log = ""; // string with the partial success + the final error
			BluetoothSocket socket;
			BluetoothSocket socketReflection;	
			
			@Override
			protected void onPreExecute() {
				MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothAsync() - begin", mActivity);
				
				if (!isBluetoothEnabled()) {// if bluetooth is disabled
					error = "BT not enabled";
					// Cancelling in onPreExecute means doInBackground does not run and onCancelled
					// runs instead of onPostExecute. That still resets flagConnecting and the
					// menu.
					cancel(true); // force Cancel
				}
				else { // if bluetooth enabled finish the async process
					
					// gives a warning to user
                    Toast.makeText(mActivity.getApplicationContext(), "Connecting to " + mSharedPreferences.getString("pref_deviceBt", "") + "...", Toast.LENGTH_LONG).show();
					
                    flagConnecting = true;
                    mActivity.invalidateOptionsMenu(); // triggers the creation/modification of menu
                    
				}
			}
			
			@Override
			protected String doInBackground(String... params) {
				BluetoothDevice mBluetoothDevice;
				// params[0] is the device address; params[1] is "auto", "true" or "false". Any
				// other text parses as false.
				String Mac = params[0];
				String reflect = params[1];
				
				if (isBluetoothConnected()) { // if bluetooth is connected, disconnect
					
					MainActivity.mLogSystem.write("BluetoothService() - disconnectBluetooth() called by ConnectBluetoothAsync()", mActivity);
					
					if (K.DEBUG) 
						mHandler.obtainMessage(K.MESSAGE_WARNING, 0, 0, "disconnectBluetooth() called by ConnectBluetoothAsync().").sendToTarget();
					
					disconnectBluetooth();
				}
						
					// get the remote device with the given address
					mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(Mac);
					 
					
					// report if bluetooth discovery is in progress
					if (mBluetoothAdapter.isDiscovering()) 
						if (K.DEBUG)
							mHandler.obtainMessage(K.MESSAGE_WARNING, 0, 0, "Bluetooth discovery in progress.").sendToTarget();
				 
					
					// "auto" tries the standard socket first and falls back to reflection. The
					// mode that worked is stored as "true" or "false", so later attempts go
					// straight to it. If both fail, error holds both messages.
					if (reflect.equals("auto")) { // try both connect versions
						// first tries the standard connect
						if (!connect(mBluetoothDevice, false)) {
							// then tries the reflection connect
							if (!connect(mBluetoothDevice, true))
								// returns "Ko" if cannot connect
								return "Ko";
							reflect = "true"; // updates reflect for visualization in log
						}
						else
							reflect = "false"; // updates reflect for visualization in log
						
						// updates the reflection option parameter saved (auto)
						mSharedPreferences.edit().putString("pref_hiddenConnectBtReflection", Boolean.toString(Boolean.parseBoolean(reflect))).commit();
						
						log = log + "Reflection set to " + reflect + "\n";
					}
					else { // connect (standard or reflection version)
						if (!connect(mBluetoothDevice, Boolean.parseBoolean(reflect)))
							return "Ko";
					}
					
				
				// if the ConnectedThread() was not started yet, start it
				if (mConnectedThread != null && mConnectedThread.isAlive()) {
					MainActivity.mLogSystem.write("Error - BluetoothService.doInBackground() - attempt to start ConnectedThread() more than once", mActivity);
					
					if (K.DEBUG) 
						mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Attempt to start ConnectedThread() more than once").sendToTarget();
				}
				else {					
					mConnectedThread = new ConnectedThread();
					mConnectedThread.start();
				}
				
				log = log + "Connected";
				return "Ok";
			}
			
			
			@Override
			protected void onPostExecute(String result)
			{
				// Cleared before the menu is rebuilt so the menu no longer shows the connecting
				// state.
				flagConnecting = false;
				
				mActivity.invalidateOptionsMenu(); // triggers the creation/modification of menu
				
				if (result.equals("Ok")) {
					mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "Printer connected.").sendToTarget();
					MainActivity.mLogPrinter.write("Printer connected.");
				} else {
					new MyAlertBoxWithCallback("Connection error",
                            "Cannot connect to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ".\n\nTip: if the problem persists, try turning Device Bluetooth or Printer OFF/ON.",
                            new String[]{"Cancel", "Try again", "Select another device"}, mActivity.getFragmentManager(), K.switchOnDialogClick.CONNECT_BT.toString());
					
					if (K.DEBUG)
						new MyAlertBox("Error", error, mActivity);
					
					MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothAsync()\n" + log + error, mActivity);
				}
				
				if (K.DEBUG)
					new MyAlertBox("Log", log, mActivity);
				
				MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothAsync() - end", mActivity);
			}
			
			@Override
			protected void onCancelled (String result) {
				flagConnecting = false;
				
				mActivity.invalidateOptionsMenu(); // triggers the creation/modification of menu
			}
			
			protected boolean connect (BluetoothDevice tBluetoothDevice, boolean tReflection) {
				// warn if bluetooth discovery is in progress
				if (mBluetoothAdapter.isDiscovering()) 
					if (K.DEBUG)
						new MyAlertBox("Warning", "Bluetooth discovery in progress.", mActivity);
						
						
				log = log + "Connecting with reflection = " + tReflection + "\n";
				
				try {
						// The new socket replaces mBluetoothSocket right away, so
						// isBluetoothConnected() and the timer thread watch this attempt's socket.
						if (!tReflection) {
							// standard way: creates the socket from the service record
                            mBluetoothSocket = tBluetoothDevice.createRfcommSocketToServiceRecord(myUUID);
						}
						else {
							// reflection way: creates the socket on channel 1 through the hidden createRfcommSocket method
							Method m;
							// Uses the hidden createRfcommSocket(int) method and opens RFCOMM
							// channel 1 directly instead of looking up the service record.
							m = tBluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
							mBluetoothSocket = (BluetoothSocket) m.invoke(tBluetoothDevice, 1);
						}

					} catch (Exception eSocket) {					
						error = error + "Error #1 while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ": " + eSocket.getMessage() + ".\n";
						return false;
					}	
					
					//if the ConnectBluetoothTimerThread() was not started yet, start it
					if (mConnectBluetoothTimerThread != null && mConnectBluetoothTimerThread.isAlive()) {
						MainActivity.mLogSystem.write("Error - BluetoothService.connect() - attempt to start ConnectBluetoothTimerThread() more than once", mActivity);
						
						if (K.DEBUG) 
							mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Attempt to start ConnectBluetoothTimerThread() more than once").sendToTarget();
					}
					else { // will force disconnection after the timeout expires
						// The preference holds whole seconds as text and is converted to ms: the
						// default "20" gives 20000 ms. A non-numeric value makes Long.valueOf
						// throw.
						mConnectBluetoothTimerThread = new ConnectBluetoothTimerThread(Long.valueOf(mSharedPreferences.getString("pref_hiddenConnectBtTimeout", "20")) * 1000);
						mConnectBluetoothTimerThread.start();
					}	
					
					try { // attemps to estabilish the connection
                        mBluetoothSocket.connect();
						
						// logs if debug enabled
						if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false))
							mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "connect() finished: " + (System.currentTimeMillis() - mConnectStartTime) + " ms - isBluetoothConnected()=" + isBluetoothConnected()).sendToTarget();

					} catch (IOException eConnect) {
						
                        // generates log if debug enabled
                        if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false))
                            mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "connect() IOException: " + (System.currentTimeMillis() - mConnectStartTime) + " ms - isBluetoothConnected()=" + isBluetoothConnected()).sendToTarget();

                        if (mConnectBluetoothTimerThread != null)
							mConnectBluetoothTimerThread.interrupt(); // force interruption of thread
						MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothTimerThread().interrupt() connection error", mActivity);

						// SystemClock.sleep ignores interrupts, so the timer thread only sees the
						// interrupt at its next loop check, up to sleepTimerThread later. Waiting
						// 1100 ms lets it finish, so its error field is final before it is read
						// below.
						SystemClock.sleep(sleepTimerThread + 100); // waits to synchronize with the thread mConnectBluetoothTimerThread
						
						// A non-empty timer error means the timeout closed the socket and caused
						// this IOException; its message replaces the generic one.
						if (mConnectBluetoothTimerThread.error.equals(""))
							error = error + "Error #2 (reflection=" + tReflection + ") while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ": " + eConnect.getMessage() + ".\n";
						else
							error = error + mConnectBluetoothTimerThread.error + "\n";

						// The socket is closed so the next attempt, such as the reflection
						// fallback, starts from a fresh socket.
						try { // closes the socket to allow new connection attempt
							mBluetoothSocket.close();
						} catch (IOException eClose) {
							error = error + "Error #3 while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ": " + eClose.getMessage() + ".\n";
						}

						return false;
					}	
					
					// check if the connection was estabilished
					if (!mBluetoothSocket.isConnected()) {
						error = error + "Error #4 (reflection=" + tReflection + ") while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ".\n";
						return false;
					}
					
					   if (mConnectBluetoothTimerThread != null)
						   mConnectBluetoothTimerThread.interrupt(); // force interruption of thread
					      MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothTimerThread().interrupt() connection OK (reflection=" + tReflection  + ")", mActivity);

					MainActivity.mLogSystem.write("isConnected() = " + mBluetoothSocket.isConnected(), mActivity);
					MainActivity.mLogSystem.write("reflection = " + tReflection, mActivity);

						// Same 1100 ms wait as on failure, so the interrupted timer thread has
						// ended before the task reports success.
						SystemClock.sleep(sleepDisconnect + 100); // waits to synchronize with the thread mConnectBluetoothTimerThread
					return true;
			}
		}
		
		// Read and store the commands received via Bluetooth
		class ConnectedThread extends Thread {
			
			/**
			 * Streams are taken from the socket current at construction, so a reader thread is
			 * tied to one connection.
			 */
			public ConnectedThread () {
				// Get the input and output streams of connected socket
				try {
					mInputStream = mBluetoothSocket.getInputStream();
					mOutputStream = mBluetoothSocket.getOutputStream();					
				} catch (IOException e) {
					if (K.DEBUG) 
						mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while receiving/sending data: " + e.getMessage() + ".").sendToTarget();
				}
			}
			
			public void run () {
				MainActivity.mLogSystem.write("BluetoothService.ConnectedThread run() - begin", this);

				byte[] buffer = new byte[1024]; // buffer store for the stream
				int bytes; // bytes returned from read()
				String tRead;
				String tRemaining = "";
				String [] split;

				// Keep listening to the InputStream until an exception occurs
				while (!isInterrupted()) {
					try {
						// read from the InputStream
						bytes = mInputStream.read(buffer);
						tRead = new String(buffer, 0, bytes);

						// read until finish line and then queue (split on \n keeping the separator)
						split = tRead.split("(?<=\n)");

						for (int i=0; i<= split.length-1; i++)	{	

							// True only for the last piece of a read that does not end in "\n";
							// that piece is the unfinished tail. Every other piece completes a
							// line, so any held tail is prefixed to it and then cleared.
							if (!(i<= split.length-2 | tRead.endsWith("\n")))  { // last line
								tRemaining += split[split.length-1];

							} else { // queue line finished
								mHandler.obtainMessage(K.MESSAGE_READ, 0, 0, tRemaining + split[i]).sendToTarget();
								tRemaining = "";
							} 			
						}
					} catch (IOException e) {
						mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();

						if (K.DEBUG && !MainActivity.flagDisconnectedByUser) 
							mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while reading data: " + e.getMessage() + ".").sendToTarget();
						
						// After a read failure the loop ends and the final message is posted to
						// the handler below.
						break;
					}
				}
				
				MainActivity.mLogSystem.write("BluetoothService.ConnectedThread run() - end", this);
				
				mHandler.obtainMessage(K.MESSAGE_INVALIDATE_OPTIONS_MENU, 50, 0, "").sendToTarget();
			}

			// Send data
			public void sendData(String tData) {
				// Each line is trimmed and gets exactly one "\n": "G1 X0  \nM105" is sent as "G1
				// X0\n" then "M105\n".
				String split [] = tData.split("(?<=\n)");
				
				for (int i=0; i<= split.length-1; i++)	{
					byte[] tByte = (split[i].trim() + "\n").getBytes();  // remove leading and trailing spaces
					
					try { // send bytes
						// printQueue, receiveQueueLog and printQueueMax are shared with other
						// threads, so they are only changed under MainActivity.lockQueue. Each
						// sent line adds one count and one mode entry.
						synchronized (MainActivity.lockQueue) {							
							MainActivity.printQueue++;
							
						    // Mode 0 is stored while printing or uploading, or when the untrimmed
						    // line ends in three spaces plus "\n"; otherwise 1. The check runs
						    // before trimming, so those spaces still count.
						    MainActivity.receiveQueueLog.add(MainActivity.flagPrint || MainActivity.flagUpload || split[i].endsWith("   \n") ? 0 : 1); // store the mode
						    
						    MainActivity.printQueueMax = Math.max(MainActivity.printQueueMax, MainActivity.printQueue); // updates max queue size
						    
						    // Only a debug warning; lines are still sent when the queue holds 10
						    // or more.
						    if (MainActivity.printQueue >= K.QUEUE_MAX_SIZE && K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminalMaxQueueWarning", true))
						    	mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Queue size reached its limit: " + MainActivity.printQueue + "\n\n" + split[i].trim() + "\n").sendToTarget(); // max size of queue is 10 by default
						}
						
				        // The line is echoed before it is written, so it is echoed even if the
				        // write then fails.
				        mHandler.obtainMessage(K.MESSAGE_WRITE, 0, 0, "-> " + split [i]).sendToTarget();
						mOutputStream.write(tByte);

					} catch (IOException e) {
						mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
						
						if (K.DEBUG && !MainActivity.flagDisconnectedByUser)
							mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while sending data: " + e.getMessage() + ".").sendToTarget();
					} 
				}
			}
			
		}
		
		// thread that disconnects if the connection is not established within the timeout
		class ConnectBluetoothTimerThread extends Thread {
			private long mTimeout;
			private String error = "";
			private static final long mTimeoutMax = 60000; // max timeout (60s) to avoid continuous reconnections
			
			public ConnectBluetoothTimerThread (long tTimeout) {			
				mTimeout = tTimeout;
			}


			public void run () {
				MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothTimerThread run() - begin", this);
				
				// connect() measures its debug timings from this value, so they count from when
				// the timer thread starts.
				mConnectStartTime = System.currentTimeMillis();				

				// The loop also ends at mTimeoutMax, so a configured timeout above 60 s never
				// reaches the disconnect branch. It also ends as soon as the socket reports
				// connected, so a successful connect is never cut off.
				while (!isInterrupted() && System.currentTimeMillis() - mConnectStartTime < mTimeoutMax && !isBluetoothConnected()) {
					if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false))
						mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "Connecting...: " + (System.currentTimeMillis() - mConnectStartTime) + " ms - isBluetoothConnected()=" + isBluetoothConnected()).sendToTarget();
					
					if (System.currentTimeMillis() - mConnectStartTime >= mTimeout) { // if the timeout expires
						error = "Timeout " + mTimeout/1000 + " s reached while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ".";
						
						if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false))
							mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "disconnectBluetooth() due to timeout: " + (System.currentTimeMillis() - mConnectStartTime) + " ms - isBluetoothConnected()=" + isBluetoothConnected()).sendToTarget();
						
						// Closing the socket makes the blocking connect() in the connect task
						// throw IOException; that is how the timeout takes effect.
						disconnectBluetooth(); // will cause the connection attempt to fail
						
						break;
					}
					else
					    SystemClock.sleep(sleepTimerThread);
				}
				
				MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothTimerThread run() - end", this);
			}
		}
		
		public void myTest () {
			
		}
		
}

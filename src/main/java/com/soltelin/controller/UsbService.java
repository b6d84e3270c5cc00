package com.soltelin.controller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.soltelin.lib.MyAlertBox;
import com.soltelin.lib.MyAlertBoxWithCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class UsbService {
	/**
	 * USB Management functions for 3D Printer Controller app 
	 */
	
	// Fields
    private Activity mActivity;
    private SharedPreferences mSharedPreferences;
    private Handler mHandler;
    private UsbManager mUsbManager;    
    public UsbDevice mUsbDevice;
    private UsbDeviceConnection mUsbDeviceConnection;    
    public UsbSerialDevice mUsbSerialDevice;        
    // Following fields are set only if mUsbLib is 'Paolo' 
    private UsbInterface mUsbInterface;
    private UsbEndpoint mUsbEndpointIn, mUsbEndpointOut;    
	private ConnectedThread mConnectedThread;  
    private static final int CDCACM_USB_TIMEOUT = 2000;
	private static final int CDCACM_SET_LINE_CODING = 0x20;
	private static final int CDCACM_SET_CONTROL_LINE_STATE = 0x22;
	private static final int CDCACM_SEND_BREAK = 0x23;
    private static final int CDCACM_GET_LINE_CODING = 0x21;    
    private int USB_READ_TIMEOUT = 2500; 
	private int USB_WRITE_TIMEOUT = 2000;
	private App app;
    public String mUsbLib;
	   
    public UsbService(Activity activity, Handler handler) {
        
        app = (App) activity.getApplication();
    	mActivity = activity;
        mHandler = handler;
        
        // Get preferences
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);      
        // Get the UsbManager instance
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
                
        // Get mode from pref
        mUsbLib = mSharedPreferences.getString("pref_hiddenUsbLib", "UsbSerialSync"); 
        
        // Get serial read timeout
        String s = mSharedPreferences.getString("pref_hiddenRefreshTime", "2");
        USB_READ_TIMEOUT = Integer.valueOf(s)*1000+500;
        
    } // constructor
    
    
	public void myTest(){
		
		mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
						
		if (mUsbDeviceConnection != null) mUsbDeviceConnection.close();
		mUsbDeviceConnection = null;		
		
	}
    
	public void displayDeviceList() {

		String usbDeviceListMsg = "USB device list:\n";
		try {
			// Get the list of attached devices
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			// Iterate through list
			for (UsbDevice usbDevice : deviceList.values()) {
	            usbDeviceListMsg += ("" + usbDevice + "\n" +
	            					"Name=" + usbDevice.getDeviceName() +
	            					", DeviceId=#"	+ usbDevice.getDeviceId() +
	            					", VendorId=#" + Integer.toHexString(usbDevice.getVendorId()) + "\n" +
	            					"ProductId=#" + Integer.toHexString(usbDevice.getProductId()) + "\n" +
	            					"Class=#" + Integer.toHexString(usbDevice.getDeviceClass()) +
	            					", Subclass=#" + Integer.toHexString(usbDevice.getDeviceSubclass()) +
	            					", Protocol=#" + Integer.toHexString(usbDevice.getDeviceProtocol()) + "\n\n");				
			}
		
			// Show list of detected USB devices
			new MyAlertBox("Info", usbDeviceListMsg, mActivity);
			
		HashMap<String, UsbDevice> deviceList2 = mUsbManager.getDeviceList();
		new MyAlertBox("Info", deviceList2.toString(), mActivity);
		
		} catch (Exception e) {
		} // try-catch
		return;
	}
	
	public void displayConnectionInfo() {
		if (mUsbDevice == null) {
			// objects that needs to be filled are not initialized yet
			return;
		}

		String connInfoMessage = "";
		// Display the UsbSerialDevice family 
		if (mUsbSerialDevice != null) {
			// get the simple class name
			connInfoMessage = connInfoMessage + "Device family = "
					+ mUsbSerialDevice.getClass().getSimpleName() + "\n";
		}
		connInfoMessage = connInfoMessage + "mUsbLib = " + mUsbLib + "\n";
		connInfoMessage = connInfoMessage + "UsbSerialDevice.mr1Version = "
				+ UsbSerialDevice.mr1Version + "\n\n";
		connInfoMessage = connInfoMessage + "USB device info:\n";
		connInfoMessage = connInfoMessage + "Name="
				+ mUsbDevice+"\n";
		// Loop for every interface
		for (int interfaceIndex = 0; interfaceIndex < mUsbDevice
				.getInterfaceCount(); interfaceIndex++) {
			connInfoMessage = connInfoMessage + "\n" + "Interface"
					+ interfaceIndex + "="
					+ mUsbDevice.getInterface(interfaceIndex) + "\n";
			// Loop for every endpoint
			for (int endpointIndex = 0; endpointIndex < mUsbDevice
					.getInterface(interfaceIndex).getEndpointCount(); endpointIndex++) {
				connInfoMessage = connInfoMessage
						+ "Endopoint"
						+ endpointIndex
						+ "="
						+ mUsbDevice.getInterface(interfaceIndex).getEndpoint(
								endpointIndex)
						+ "\n"
						+ "Type="
						+ mUsbDevice.getInterface(interfaceIndex)
								.getEndpoint(endpointIndex).getType()
						+ ", Direction="
						+ mUsbDevice.getInterface(interfaceIndex)
								.getEndpoint(endpointIndex).getDirection()
						+ "\n";
			}
		}
		connInfoMessage = connInfoMessage + "\n" + "Interface = "
				+ mUsbInterface + "\n";
		connInfoMessage = connInfoMessage + "EndpointIn = " + mUsbEndpointIn
				+ "\n";
		connInfoMessage = connInfoMessage + "EndpointOut = " + mUsbEndpointOut
				+ "\n";
		connInfoMessage = connInfoMessage + "Connection = "
				+ mUsbDeviceConnection + "\n";
		// Show configurations
		new MyAlertBox("Info", connInfoMessage, mActivity);
	}
	
	public  boolean isUsbSupported() {
		boolean usbHostSupported = mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
		if (!usbHostSupported) {
			Toast.makeText(mActivity.getApplicationContext(),
					"USB OTG is not available.", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	public boolean isUsbConnected() {
		if (mUsbDeviceConnection == null)
			return false;
		else
			return true;
	}
	
	public  boolean isUsbDisconnecting() {
		if (!isUsbConnected() && mConnectedThread != null
				&& mConnectedThread.isAlive())
			return true;
		else
			return false;
	}
	
	public  ArrayList<String> getDeviceNames() {
			
		ArrayList<String> printerNameList = new ArrayList<String>();
		try {
			// Get the list of attached devices
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			// Iterate through list and collect "vendorId:productId" names
			for (UsbDevice usbDevice : deviceList.values()) {
				String c = String.format("0x%04x",usbDevice.getVendorId())+ ":" + String.format("0x%04x",usbDevice.getProductId());
				printerNameList.add(c);
			}
		} catch (Exception e) {} // try-catch
		return printerNameList;
	}
	
	public  UsbDevice getDeviceFromName(String mUsbDeviceName) {
				
		if (mUsbDeviceName.equals("")) {
			// String is empty
			return null;
		}
		try {
			// Get the list of attached devices
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			// Iterate through list and find the device with the given name
			for (UsbDevice usbDevice : deviceList.values()) {
				String c = String.format("0x%04x",usbDevice.getVendorId())+ ":" + String.format("0x%04x",usbDevice.getProductId());
				if (mUsbDeviceName.equals(c)) {
					return usbDevice;
				}
			}
		} catch (Exception e) {} // try-catch
		return null;
	}
	
	/**
	 * Method called when you want to connect to device. It asks the user
	 * for permission through a popup window.
	 */
	public  void permissionUsb(UsbDevice usbDevice){
		if (usbDevice == null) {
			return;
		}
		PendingIntent pi = PendingIntent.getBroadcast(mActivity, 0, 
				new Intent(K.ACTION_USB_PERMISSION), 0);
		// Request permission (popup); the result is broadcast with the intent above
		mUsbManager.requestPermission(usbDevice, pi);	
	}
	
    public boolean isUsbDeviceSupported (String deviceName) {
    	return true;
    }
	
	public  boolean connectUsb(UsbDevice usbDevice, int baudrate) {
				
        // Close any existing connection first
		if (isUsbConnected()) {
			MainActivity.mLogSystem.write("UsbService() - disconnectUsb() called by connectUsb()", mActivity);
	        if (K.DEBUG) {
	            new MyAlertBox("Warning", "disconnectUsb() called by connectUsb().", mActivity);
	        }
			disconnectUsb();
		} 
		
		int error = connectUsb2(usbDevice, baudrate);
				
		if (error > 0) {
			
			// disconnect
			disconnectUsb();
			
			// 14: device not supported by the serial library
			if (error == 14) {
				new MyAlertBoxWithCallback(
						"Connection error",
						"Device " + mSharedPreferences.getString("pref_deviceUsb", "") + " is not yet supported.",
						new String[] {
								"Cancel",
								"Ask to support this device",
								"Select another device"
						}, mActivity.getFragmentManager(),
						K.switchOnDialogClick.CONNECT_USB_EMAIL.toString());
			} else {
				new MyAlertBoxWithCallback(
						"Connection error",
						"Cannot connect to USB device " + mSharedPreferences.getString("pref_deviceUsb", "") + " - "+error+".\n\n",
						new String[] {
								"Cancel",
								"Try again",
								"Select another device"
						}, mActivity.getFragmentManager(),
						K.switchOnDialogClick.CONNECT_USB.toString());
			}
	        if (K.DEBUG) {
	            new MyAlertBox("Error", "Error #"+error+" while connecting USB.", mActivity);
	        }
			return false;
			
		} else if (error == 0) {
					        
			// show a message on log window
			mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "Printer connected.").sendToTarget();
	        MainActivity.mLogPrinter.write("Printer connected at "+mSharedPreferences.getString("pref_baudrateUsb", "")+
	        		" bps - "+mSharedPreferences.getString("pref_deviceUsb", "")+
	        		(mUsbLib.equals(K.usbLib.UsbSerialSync.toString())|mUsbLib.equals(K.usbLib.UsbSerialAsync.toString()) ? 
	        				" - "+mUsbSerialDevice.getClass().getSimpleName() :
	        				""));
	        mActivity.sendBroadcast(new Intent(K.ACTION_USB_CONNECTED));
			
		}
		return error == 0;
	}
	
	// Connect to USB
	public  int connectUsb2(UsbDevice usbDevice, int baudrate) {		
			
		if (usbDevice == null) {
			return 1;
		}
		
		if (!mUsbManager.hasPermission(usbDevice)) {
			// Try to get again
			permissionUsb(usbDevice);
			return -1;
		}
		
		mUsbDevice = usbDevice;
	
        mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);        
            
		if (mUsbDeviceConnection == null) {
			// could not open connection
			return 2;
		}

		if (mUsbLib.equals(K.usbLib.UsbSerialSync.toString())|mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
		        
			// With UsbSerialDevice, we call mUsbSerialDevice.write() to send, but we also
			// must call mUsbSerialDevice.read(mCallback); to receive data

			// Create UsbSerialDevice class		
			mUsbSerialDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice, mUsbDeviceConnection);
			
			// Check if device is supported
			if (mUsbSerialDevice == null) {				
				// Error message
				return 14;			
			}
			
			boolean usbportresult = false;
			if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
				usbportresult = mUsbSerialDevice.open();
			} else {
				usbportresult = mUsbSerialDevice.syncOpen();
			}
		
			if (usbportresult == false) {
				// Error message
				return 13;
			}
		
			// Set serial connection parameters
			mUsbSerialDevice.setBaudRate(baudrate);
	        mUsbSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
	        mUsbSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
	        mUsbSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);  
	        mUsbSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
			
		} else if (mUsbLib.equals(K.usbLib.Paolo.toString())) {
			
			// For this '... .Paolo' solution we call mUsbDeviceConnection.bulkTransfer() to send, 
			// and we call mUsbDeviceConnection.bulkTransfer() to receive

			/* endpoint.getType() gives the transfer type:
			 * Control (0), Isochronous (1), Bulk (2) or Interrupt (3).
			 */
	        if (mUsbDevice.getInterfaceCount() >= 2 ) {
	        	mUsbInterface = mUsbDevice.getInterface(1);
	        }
	        // Check that the interface has been found 
			if (mUsbInterface == null) { 
				return 3;				
			}
			
			boolean res;
			res = mUsbDeviceConnection.claimInterface(mUsbInterface, true);
	        if (res == false) {
	        	// Could not claim the USB interface
				return 4;
	        }
	        
	        // Arduino Serial Setup
	        sendControlMessage(CDCACM_SET_CONTROL_LINE_STATE, 0x000, null);
	        sendControlMessage(CDCACM_SET_LINE_CODING, 0x0000, getLineEncoding(baudrate));

	        // Parse endpoints of the USB interface
	        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
	            if (mUsbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
	            	// 2 is bulk endpoint
	                if (mUsbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
	                	mUsbEndpointIn = mUsbInterface.getEndpoint(i);
	                } else{
	                	mUsbEndpointOut = mUsbInterface.getEndpoint(i);
	                }
	            }
	        } // end of for

	        if ((mUsbEndpointIn == null) | (mUsbEndpointOut == null)) {
	        	// Not all endpoint found
	    		return 5;
	        }
		
		} else {
			
			MainActivity.mLogSystem.write("Error - UsbService.connectUsb2() - Case '"+mUsbLib+"' not handled", mActivity);
            if (K.DEBUG) {
                new MyAlertBox("Error", "Case '"+mUsbLib+"' not handled in UsbService.connectUsb2().", 0, mActivity);
            }
	        return 100;
			
		} // if

        if ((mConnectedThread != null) && (mConnectedThread.isAlive())) {
        	MainActivity.mLogSystem.write("Error - UsbService.connectUsb2() - attempt to start ConnectedThread() more than once", mActivity);
            if (K.DEBUG) {
                new MyAlertBox("Info", "Attempt to start ConnectedThread() more than once.", mActivity);
            }
        } else {
        	// Start background thread that reads data from the device
    		mConnectedThread = new ConnectedThread();
    		mConnectedThread.start();
        }

        return 0;

	} // connectUsb
	
	public  void disconnectUsb() {
		
		// Stop the reading thread
		if (mConnectedThread != null) mConnectedThread.interrupt();
			
		if (mUsbDeviceConnection != null)  {
			
			if (mUsbSerialDevice != null) {
	
				// Close USB device
				if (mUsbLib.equals(K.usbLib.UsbSerialSync.toString())) {
					mUsbSerialDevice.syncClose();
					mUsbSerialDevice = null;
				}
				if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
					mUsbSerialDevice.close();
					mUsbSerialDevice = null;
				}
				
			}
			
	        // Release interface and close connection
			if (mUsbInterface != null) {
				mUsbDeviceConnection.releaseInterface(mUsbInterface);
			}
			mUsbDeviceConnection.close();
			
			mUsbDeviceConnection = null;
			mActivity.sendBroadcast(new Intent(K.ACTION_USB_DISCONNECTED));
		}
		
		MainActivity.mLogSystem.write("UsbService.disconnectUsb()", mActivity);
	} // disconnectUsb()

	/*
	 * sendDataBackground - send the characters through the connected thread
	 */
	public void sendDataBackground(String data) {
		
		if (isUsbConnected()) {
			mConnectedThread.sendData(data);
		} else {
			mHandler.obtainMessage(K.MESSAGE_TOAST, 0, 0, "Device not connected.").sendToTarget();
		}
		
	}
	   
	/**
     * Sends a control message to the device
     */
    private int sendControlMessage(int request, int value, byte[] buf) {
        return mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, request, value, 0, buf,
                buf != null ? buf.length : 0, CDCACM_USB_TIMEOUT);
    }
    
 
    /**
     * This generates a line coding byte array to be sent as a packet header to the arduino board
     * for serial communication establishment
     */
  private byte[] getLineEncoding(int baudRate) {
      final byte[] lineCoding = new byte[]{0, 0, 0, 0, 0, 0, 8};
      for (int i = 0; i <= 3; i++) {
          final int offset = i * 8;
          lineCoding[i] = (byte) ((baudRate >> offset) & 0xff);
      }
      return lineCoding;
  }
	
	//********* CONNECTED THREAD *********/
	// Data receiver class														
	class ConnectedThread extends Thread {
		
		String mBuffer = "";
		Object lockBuffer = new Object();
		// the device this thread reads, still in hand after disconnectUsb() has cleared the fields
		UsbSerialDevice mmUsbSerialDevice = mUsbSerialDevice;
		UsbDeviceConnection mmUsbDeviceConnection = mUsbDeviceConnection;
    
		public ConnectedThread() {
		}
    
		// Callback to receive serial data
		private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
		
			@Override
			public void onReceivedData(byte[] message) {

				synchronized (lockBuffer) {
					// append data to buffer
					mBuffer = mBuffer + new String(message);
				} // synchronized
			}
		};        
                  
        @Override
        public void run() {
        	
        	MainActivity.mLogSystem.write("UsbService.ConnectedThread run() - begin", this);
        	
        	if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
        		mmUsbSerialDevice.read(mCallback);
        	}
        	
        	byte[] buffer = null;
        	if (K.DEBUG) {
        		USB_READ_TIMEOUT = Integer.valueOf(PreferenceManager
						.getDefaultSharedPreferences(mActivity)
						.getString("pref_hiddentestUsbTimeout", "0"));
        	}
        		
        	buffer = new byte[16384];    
            int bytes = -1;
            String tempResponse = "";
            // Incomplete line kept until the rest of it is received
            String rest = "";
            
            while (!isInterrupted()) {
            	
            	if (mUsbLib.equals(K.usbLib.UsbSerialSync.toString())) {
            		bytes = mmUsbSerialDevice.syncRead(buffer, USB_READ_TIMEOUT);
            	} else if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
            		synchronized (lockBuffer) {
	            		if (!mBuffer.isEmpty()) {
	            			byte[] data = mBuffer.getBytes();
	            			bytes = data.length;
	            			if (bytes > buffer.length) buffer = new byte[bytes];
	            			System.arraycopy( data, 0, buffer, 0, bytes);
	                        mBuffer = "";
	            		} else {
	            			bytes = 0;
	            		}
            		}
            	} else {
            		bytes = mmUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, buffer, buffer.length, USB_READ_TIMEOUT);
            	}

            	if (bytes > 0) {
            		
                	tempResponse = new String(buffer, 0, bytes);

            		String[] gcodeCommands = tempResponse.split("(?<=\n)");

            		for (int i=0; i <= gcodeCommands.length-1; i++) {
            			// at least one \n or end of last command without \n
            			if ((i<gcodeCommands.length-1) | (tempResponse.endsWith("\n"))) {
                			// Send message to handler for log the data and show Toast if enabled
                            mHandler.obtainMessage(K.MESSAGE_READ, 0, 0, rest + gcodeCommands[i]).sendToTarget();
                            rest = "";
            			} else {
            				rest = rest + gcodeCommands[gcodeCommands.length-1];
            			}
            		}

				} // end of if bytes

			} // end of while

            MainActivity.mLogSystem.write("UsbService.ConnectedThread run() - end", this);
            mHandler.obtainMessage(K.MESSAGE_INVALIDATE_OPTIONS_MENU, 50, 0, "").sendToTarget();

        } // end of run()
        
        public void sendData(String data) {
        	
        	String[] tabCommands = data.split("(?<=\n)");

        	for (int i=0; i <= tabCommands.length-1; i++) {

        		// Remove leading or trailing white space and end with a newline 
        		byte[] b = (tabCommands[i].trim()+"\n").getBytes();

        		synchronized (MainActivity.lockQueue) {
        			MainActivity.printQueue++;
        			MainActivity.receiveQueueLog.add((!MainActivity.flagPrint & !MainActivity.flagUpload & !tabCommands[i].endsWith("   \n")) ? 1 : 0);
        			MainActivity.printQueueMax = Math.max(MainActivity.printQueueMax, MainActivity.printQueue);
        			if ((MainActivity.printQueue >= K.QUEUE_MAX_SIZE) && K.DEBUG) {
        				if (mSharedPreferences.getBoolean("pref_debugTerminalMaxQueueWarning", true)) {
        					mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Queue size reached its limit: " + MainActivity.printQueue + "\n\n" + tabCommands[i].trim() + "\n").sendToTarget();
        				}
        			}
        		}

				int amtWritten = -1;
				if (mUsbLib.equals(K.usbLib.UsbSerialSync.toString())) {
					amtWritten = mUsbSerialDevice.syncWrite(b, USB_WRITE_TIMEOUT);
				} else if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
					mUsbSerialDevice.write(b);
					amtWritten = b.length;
				} else {
					amtWritten = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, b, b.length, USB_WRITE_TIMEOUT);
				}
				if (amtWritten == b.length) {
					mHandler.obtainMessage(K.MESSAGE_WRITE, 0, 0, "-> "+tabCommands[i]).sendToTarget();
				} else {
					mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
					// communication error
					if (K.DEBUG && !MainActivity.flagDisconnectedByUser) {
						mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while sending data.").sendToTarget();
					}
				} // if (amtWritten == b.length) {

			} // for

    	}
	} // ConnectedThread


} // end of class

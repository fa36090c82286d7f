/*
 * Keeps one open USB connection to a recognised device and exposes its file descriptor through
 * static state, so callers without an instance can read it with getFd. Constructing an instance
 * stores the system USB manager and registers a receiver. Attach events and permission results
 * open a connection, detach events close it, and updateFd rescans the attached devices. Every open
 * closes the previous connection first, and every close resets the descriptor to -1.
 */
package ru.talrevo.fr_drv_ng.android_util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;

public class UsbCdcAcmHelper {
    /**
     * Descriptor of the current connection, or -1 when none is open. setFd overwrites it without
     * touching the connection.
     */
    private static int g_fd = -1;
    private static UsbDeviceConnection g_connection = null;
    /**
     * Static but assigned in each constructor, so the latest instance's manager is used by all
     * static methods, and updateFd does nothing before any construction.
     */
    private static UsbManager mUsbManager = null;
    private Context m_context = null;
    private static final String ACTION_USB_PERMISSION = "ru.talrevo.fr_drv_ng.USB_PERMISSION";

    private PendingIntent mPermissionIntent = null;
    private boolean m_registered = false;

    public UsbCdcAcmHelper(Context context){
        m_context = context;
        mUsbManager = (UsbManager) context.getSystemService(android.content.Context.USB_SERVICE);
        // API level 31 and above need an explicit mutability flag on pending intents; older levels
        // get no flags.
        if(Build.VERSION.SDK_INT >= 31) {
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
        }else{
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        }
        register();
    }

    public static int getFd(){
        return g_fd;
    }

    public static void setFd(int fd){
        g_fd = fd;
    }

    private static void closeConnection(){
        if(g_connection != null){
            g_connection.close();
            g_connection = null;
        }
        // Reset even when no connection was open, so getFd reads -1 after any close.
        g_fd = -1;
    }

    private static void openConnection(UsbDevice usbDevice){
        if(g_connection != null){
            closeConnection();
        }
        // If openDevice returns null, g_fd stays unchanged: -1 after the close above, or whatever
        // setFd stored if nothing was open.
        g_connection = mUsbManager.openDevice(usbDevice);
        if(g_connection != null){
            g_fd = g_connection.getFileDescriptor();
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object, not the helper, so it only serialises this receiver's
                // permission handling.
                synchronized (this) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        Log.d("USB_BroadcastReceiver", "Permission granted");
                        UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (usbDevice != null) {
                            // A granted device that fails the check is ignored, and any existing
                            // connection stays open.
                            if(!isShtrihDevice(usbDevice)){
                                Log.d("USB_BroadcastReceiver","unknown device, skipping");
                                return;
                            }
                            openConnection(usbDevice);
                        }
                    } else {
                        Log.d("USB_BroadcastReceiver", "permission denied for device " );
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d("USB_BroadcastReceiver", "USB Connected");
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(usbDevice == null){
                    return;
                }
                Log.d("USB_BroadcastReceiver",String.format("attached device=%04X:%04X",usbDevice.getVendorId(),usbDevice.getProductId()));
                if(!isShtrihDevice(usbDevice)){
                    Log.d("USB_BroadcastReceiver","unknown device, skipping");
                    return;
                }
                // Without existing permission, the attach opens nothing; a later permission
                // broadcast or updateFd must open it.
                if(mUsbManager.hasPermission(usbDevice)){
                    openConnection(usbDevice);
                }
            }else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A detach with no device extra is treated as the tracked device leaving;
                // detaching any unrecognised device keeps the connection.
                if(usbDevice == null || isShtrihDevice(usbDevice)){
                    closeConnection();
                }
                Log.d("USB_BroadcastReceiver", "USB Disconnected");
            }
        }
    };

    public synchronized void register(){
        // The flag keeps the same receiver from being registered twice and lets unregister skip a
        // receiver that isn't registered, which would throw.
        if(m_registered){
            return;
        }

        final IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        m_context.registerReceiver(mUsbReceiver, usbFilter);
        m_registered = true;
    }
    public synchronized void unregister(){
        if(!m_registered){
            return;
        }
        m_context.unregisterReceiver(mUsbReceiver);
        m_registered = false;
    }

    // Known vendor/product pairs with the miscellaneous device class (0xEF)
    public static boolean isShtrihDevice(UsbDevice device){
        // Vendor, product and class must all match; a known ID pair reporting another class is
        // rejected.
        return (device.getVendorId() == 0x1FC9  && device.getProductId() == 0x0083 && device.getDeviceClass() == 0xEF) ||
                (device.getVendorId() == 0x04D9 && device.getProductId() == 0xB534 && device.getDeviceClass() == 0xEF);
    }

    public static void updateFd(){
        if(mUsbManager == null){
            return;
        }
        Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();

        // Closed before scanning, so if no permitted matching device exists the descriptor ends at
        // -1.
        closeConnection();
        while(deviceIterator.hasNext()){
            UsbDevice usbDevice = deviceIterator.next();

            if(mUsbManager.hasPermission(usbDevice)){
                if(isShtrihDevice(usbDevice)){
                    // Each later match closes the earlier one, so with two matching devices only
                    // the last one iterated stays open.
                    openConnection(usbDevice);
                }
            }
        }
    }
}

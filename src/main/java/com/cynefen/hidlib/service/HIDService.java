/*
 * Android service that finds a USB HID device through ScanHIDDevice and streams its input reports
 * to an app-supplied HIDOpenListener on a background thread. The app binds and calls
 * MyBind.findDevice with its listener. If permission is still needed, the permission broadcast
 * later restarts the search with that same listener. A reader thread keeps reading only while the
 * connection held in MyBind is still the one it started with, so replacing or clearing that field
 * ends reading.
 */
package com.cynefen.hidlib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.IBinder;

import com.cynefen.hidlib.callback.HIDOpenListener;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class HIDService extends Service {
    private final MyBind myBind = new MyBind();
    private ScanHIDDevice mScanHIDDevice;
    private HIDOpenListener mHIDOpenListener;

    // 权限申请结果，用户同意后重新查找设备
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                mScanHIDDevice.setRequestPermission(false);
                mScanHIDDevice.findDevice(myBind, mHIDOpenListener);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mScanHIDDevice = new ScanHIDDevice(this);
        registerReceiver(mUsbReceiver, new IntentFilter("ACTION_USB_PERMISSION"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBind;
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps a late permission broadcast from starting another search on a
        // destroyed service.
        unregisterReceiver(mUsbReceiver);
        mScanHIDDevice.setConnected(false);
        mScanHIDDevice.close();
        super.onDestroy();
    }

    public class MyBind extends Binder {
        /**
         * Volatile because the reader thread compares it on each loop to tell whether its
         * connection is still current.
         */
        private volatile UsbDeviceConnection mDeviceConnection;

        // 绑定后由应用调用，开始查找设备
        public void findDevice(HIDOpenListener hidOpenListener) {
            mHIDOpenListener = hidOpenListener;
            mScanHIDDevice.findDevice(this, hidOpenListener);
        }

        public void setmDeviceConnection(UsbDeviceConnection deviceConnection) {
            mDeviceConnection = deviceConnection;
        }

        // 子线程循环读取中断 IN 端点，连接关闭或清空后停止
        public void readHIDData(UsbEndpoint epOut, final UsbEndpoint epIn) {
            final UsbDeviceConnection connection = mDeviceConnection;
            final UsbRequest request = new UsbRequest();
            request.initialize(connection, epIn);
            // openSuccess runs on the caller's thread before the reader thread starts, so it comes
            // before any onDataReceived.
            mHIDOpenListener.openSuccess();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ByteBuffer buffer = ByteBuffer.allocate(epIn.getMaxPacketSize());
                    while (request.queue(buffer) && connection.requestWait() == request
                            && mDeviceConnection == connection) {
                        // position() is the number of bytes the completed request wrote; an 8-byte
                        // report copies 8 bytes. The copy lets the buffer be cleared and queued
                        // again.
                        mHIDOpenListener.onDataReceived(Arrays.copyOf(buffer.array(), buffer.position()));
                        buffer.clear();
                    }
                    request.close();
                }
            }).start();
        }
    }
}

/*
 * Finds an attached USB device with a fixed vendor and product id, then polls on a background
 * Timer until it can open that device's HID interface, claim it and check its two interrupt
 * endpoints. findDevice picks the device and starts the timer; each tick calls findIntfAndEpt,
 * which either asks the user for permission or goes on to openUSBDevice and getEndpoint. On
 * success the connection and endpoints are handed to the bound HIDService through myBind and
 * isCommunicate is set, so later findDevice calls do nothing. The connected and requestPermission
 * flags, set from outside, stop the polling.
 */
package com.cynefen.hidlib.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Log;

import com.cynefen.hidlib.callback.HIDOpenListener;
import com.cynefen.hidlib.util.BleLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class ScanHIDDevice {
    static final String TAG = "ScanHIDDevice_tag";
    private Context mContext;
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbInterface mInterface;
    private UsbDeviceConnection mDeviceConnection;
    private UsbEndpoint epOut;
    private UsbEndpoint epIn;
    /**
     * Set true only in getEndpoint once a bound service has received the connection; while true,
     * findDevice returns at once without rescanning.
     */
    public boolean isCommunicate;
    private HIDOpenListener mHIDOpenListener;
    private HIDService.MyBind myBind;
    private String TAG_UsbPermission = "ACTION_USB_PERMISSION";
    /**
     * Last result code from findIntfAndEpt, written on the Timer thread and reset to 0 before each
     * new poll starts.
     */
    private int retCode;
    private Timer timer;
    /**
     * True once findDevice matches a device; clearing it through setConnected makes the next tick
     * cancel the timer and makes findIntfAndEpt skip the permission and open steps.
     */
    private boolean connected;
    /**
     * Set after a permission dialog is requested, which stops the polling; setRequestPermission
     * lets it be cleared again.
     */
    private boolean requestPermission;

    public ScanHIDDevice(Context context) {
        this.mContext = context;
    }

    /**
     * The listener is stored before the isCommunicate check, so it is replaced even when the call
     * returns early.
     */
    public void findDevice(HIDService.MyBind bind, HIDOpenListener hidOpenListener) {
        this.mHIDOpenListener = hidOpenListener;
        if (isCommunicate)
            return;

        myBind = bind;

        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // USB管理器，管理USB设备，如枚举设备、查询已连接设备信息、获取权限
        if (mUsbManager == null) {
            // Without a UsbManager nothing is scanned and no timer is started.
            return;
        }
        //获取连接到接口的USB设备(已知的)
        HashMap<String, UsbDevice> map = mUsbManager.getDeviceList();
        //转化为Iterator
        Iterator<UsbDevice> iterator = map.values().iterator();
        // iterator.hasNext()判断容器中是否还有下一个元素
        while (iterator.hasNext()) {
            //拿到有效的USB设备
            UsbDevice temp = iterator.next();
            BleLog.d(TAG, "找到设备 getVendorId:  " + temp.getVendorId() + "getProductId: " + temp.getProductId());
            // Only the first device matching both ids starts polling; the loop stops there.
            if ((temp.getVendorId() == 8138 && temp.getProductId() == 23208)) {
                mUsbDevice = temp;// 找到usb设备
                connected = true;
                // 取消上一次仍在轮询的定时器，每个任务只取消自己的定时器
                if (this.timer != null) {
                    this.timer.cancel();
                }
                final Timer timer = this.timer = new Timer();
                retCode = 0;
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        BleLog.d(TAG, "0s delay 2s period " + " findIntfAndEpt");
                        retCode = findIntfAndEpt();
                        // Polling stops when the device opened (200), when connected was cleared,
                        // or once a permission request is pending; a 100 or 300 result keeps it
                        // running. Example: if openDevice returns null on the tick at 0 s, the
                        // task runs again at 2 s, 4 s and so on until one tick returns 200.
                        if (retCode == 200 || !connected || requestPermission) {
                            //取消，后续不再schedule
                            timer.cancel();
                        }
                    }
                };

                //0s后启动timerTask，每2s再次启动
                timer.schedule(timerTask, 0, 2000);
                break;
            }
        }
    }

    // 返回码：100 未就绪，200 成功，300 没有设备
    private int findIntfAndEpt() {
        if (mUsbDevice == null) {
            BleLog.d(TAG, "没有找到设备");
            return 300;
        }
        // Every interface is scanned, so if several are HID with subclass and protocol 0 the last
        // one wins. mInterface is not reset here, so an interface found on an earlier tick stays
        // in place.
        int interfaceCnt = mUsbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCnt; i++) {
            UsbInterface itf = mUsbDevice.getInterface(i);
            int intfcls = itf.getInterfaceClass();
            int intfsubcls = itf.getInterfaceSubclass();
            int intfproc = itf.getInterfaceProtocol();
            BleLog.d(TAG, "interface" + i + "   interfaceClass==>" + intfcls + "   interfaceSubclass==>" + intfsubcls + "    interfaceProtocol==>" + intfproc);
            if ((intfcls == UsbConstants.USB_CLASS_HID) && (intfsubcls == 0x00) && (intfproc == 0x00))
            {
                mInterface = itf;
            }
        }

        if (mInterface != null) {
            boolean hasPermission = mUsbManager.hasPermission(mUsbDevice);
            if (connected) {
                if (hasPermission) {
                    return openUSBDevice();
                } else {
                    // 没有权限时弹框向用户申请，结果通过广播返回
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(TAG_UsbPermission), 0);
                    mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
                    // Once set, the current timer cancels itself after this tick, so no further
                    // dialogs are requested until the flag is cleared.
                    requestPermission = true;
                }
            }

        } else {
            BleLog.d(TAG, "没有找到接口");
        }
        // 100 covers a missing interface, a pending permission request and the disconnected case
        // alike.
        return 100;
    }

    // 通过反射取得 IUsbManager 实例，并打印应用信息
    public static boolean grantAutomaticPermission(Context context, UsbDevice usbDevice) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo aInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Class<?> serviceManagerClz = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClz.getDeclaredMethod("getService", String.class);
            getServiceMethod.setAccessible(true);
            IBinder usbBinder = (IBinder) getServiceMethod.invoke(null, "usb"); //android.hardware.usb.IUsbManager
            Class.forName("android.hardware.usb.IUsbManager");
            Class<?> iUsbManagerStub = Class.forName("android.hardware.usb.IUsbManager$Stub");
            Method asInterfaceMethod = iUsbManagerStub.getDeclaredMethod("asInterface", IBinder.class);
            asInterfaceMethod.setAccessible(true);
            Object iUsbServiceInstance = asInterfaceMethod.invoke(null, usbBinder);
            System.out.println("UID : " + aInfo.uid + " " + aInfo.processName + " " + aInfo.permission);
            System.out.println("Method OK : " + usbBinder + "  " + iUsbServiceInstance);

            // True only means every reflective lookup succeeded; any exception from them,
            // including an unknown package name, lands in the catch and yields false.
            return true;
        } catch (Exception e) {
            System.err.println("Error trying to assing automatic usb permission : ");
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Opens the device and claims mInterface with force set, which detaches any kernel driver
     * bound to it. Returns 100 if opening or claiming fails, otherwise getEndpoint's code. Needs
     * mUsbManager, mUsbDevice and mInterface already set by findDevice and findIntfAndEpt, and
     * runs on the Timer thread when reached from polling.
     */
    public int openUSBDevice() {
        UsbDeviceConnection connection = mUsbManager.openDevice(mUsbDevice);

        if (connection == null) {
            return 100;
        }
        if (connection.claimInterface(mInterface, true)) {
            // Stored before getEndpoint runs, because getEndpoint hands mDeviceConnection to the
            // service.
            mDeviceConnection = connection;
            // 端点信息获取，记录下IN、OUT端点，方便后面数据传输
            int tmpRet = getEndpoint(mInterface);
            if (tmpRet != 200) {
                // 端点不符，关闭连接，下次轮询重新打开
                connection.close();
                mDeviceConnection = null;
            }
            return tmpRet;
        } else {
            // A failed claim closes the connection so none is left open; the next tick tries
            // again.
            connection.close();
        }
        return 100;
    }

    // 返回码：200 成功，400 端点类型或方向不符
    private int getEndpoint(UsbInterface mInterface) {
        // Endpoint 0 is expected to be an interrupt IN endpoint and endpoint 1 an interrupt OUT
        // endpoint; either mismatch yields 400 and openUSBDevice closes the connection.
        if (mInterface.getEndpointCount() > 0) {
            if (mInterface.getEndpoint(0) != null) {
                epIn = mInterface.getEndpoint(0);
                if (epIn.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                    Log.e(TAG, "epIn endpoint 1 is not bulk type");
                    return 400;
                }
                if (epIn.getDirection() != UsbConstants.USB_DIR_IN) {
                    Log.e(TAG, "epIn endpoint 0 is not an input endpoint");
                    return 400;
                }
            }
        }
        // With only one endpoint this block is skipped and epOut keeps whatever it held before;
        // with no endpoints both checks are skipped and 200 is still returned.
        if (mInterface.getEndpointCount() > 1) {
            if (mInterface.getEndpoint(1) != null) {
                epOut = mInterface.getEndpoint(1);
                if (epOut.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
                    BleLog.d(TAG, "endpoint epOut is not bulk type");
                    return 400;
                }
                if (epOut.getDirection() != UsbConstants.USB_DIR_OUT) {
                    BleLog.d(TAG, "endpoint epOut is not an output endpoint");
                    return 400;
                }
            }
        }

        // Without a bound service the endpoints are still checked and 200 returned, but
        // isCommunicate stays false and no reading is started.
        if (myBind != null) {
            isCommunicate = true;
            // The service receives the connection before readHIDData is called with the OUT and IN
            // endpoints.
            myBind.setmDeviceConnection(mDeviceConnection);
            myBind.readHIDData(epOut, epIn);
        }

        return 200;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setRequestPermission(boolean requestPermission) {
        this.requestPermission = requestPermission;
    }

    /**
     * Closes and forgets the open connection and passes null on to the service; does nothing when
     * no connection is open.
     */
    public void close() {
        if (mDeviceConnection != null) {
            mDeviceConnection.close();
            mDeviceConnection = null;
            myBind.setmDeviceConnection(mDeviceConnection);
        }
    }


}

/*
 * Robolectric tests for HIDService's device selection, permission handling, report delivery and
 * shutdown. Each test adds shadow USB devices, then creates the service and calls
 * MyBind.findDevice through bindAndFind. It then watches the Recorder: its latch for opening, its
 * counter for repeated opens and its queue for reports. Negative cases wait only 500 ms before
 * deciding nothing happened, while positive cases allow 5 s, because callbacks arrive from other
 * threads.
 */
package com.cynefen.hidlib;

import static com.cynefen.hidlib.TestDevice.EP_IN;
import static com.cynefen.hidlib.TestDevice.EP_OUT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cynefen.hidlib.service.HIDService;
import com.cynefen.hidlib.service.ScanHIDDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HIDServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private ServiceController<HIDService> controller;
    private HIDService.MyBind bind;
    private TestDevice.Recorder listener;

    // 插入设备，像应用一样启动并绑定服务，开始查找
    private void bindAndFind(boolean hasPermission, UsbDevice... devices) {
        // Devices are added before the service is created, so they are present when finding
        // starts; the same permission flag applies to every device.
        for (UsbDevice device : devices) {
            shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        }
        controller = Robolectric.buildService(HIDService.class).create();
        bind = (HIDService.MyBind) controller.get().onBind(new Intent());
        listener = new TestDevice.Recorder();
        bind.findDevice(listener);
    }

    private void sendPermissionResult(boolean granted) {
        context.sendBroadcast(new Intent("ACTION_USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set controller to null, so it is not destroyed
        // twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void opensPermittedDeviceAndDeliversReportsInOrder() throws Exception {
        bindAndFind(true, TestDevice.hid("/dev/bus/usb/001/002"));
        assertTrue(listener.opened.await(5, SECONDS));
        byte[] first = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] second = {8, 7, 6, 5, 4, 3, 2, 1};
        TestDevice.connection(bind).writeIncomingData(first);
        TestDevice.connection(bind).writeIncomingData(second);
        // poll returns null after 5 s, which would fail assertArrayEquals, so this checks both
        // arrival and order.
        assertArrayEquals(first, listener.reports.poll(5, SECONDS));
        assertArrayEquals(second, listener.reports.poll(5, SECONDS));
    }

    @Test
    public void opensOnlyAfterPermissionIsGranted() throws Exception {
        UsbDevice device = TestDevice.hid("/dev/bus/usb/001/002");
        bindAndFind(false, device);
        // No open happens until a permission broadcast arrives.
        assertFalse(listener.opened.await(500, MILLISECONDS));
        // 即使管理器已有权限，拒绝的结果也不打开
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        sendPermissionResult(false);
        assertFalse(listener.opened.await(500, MILLISECONDS));
        sendPermissionResult(true);
        assertTrue(listener.opened.await(5, SECONDS));
    }

    @Test
    public void deliversNoReportAfterDestroy() throws Exception {
        bindAndFind(true, TestDevice.hid("/dev/bus/usb/001/002"));
        assertTrue(listener.opened.await(5, SECONDS));
        // The connection is captured before destroy so data can still be written to it afterwards.
        ShadowUsbDeviceConnection connection = TestDevice.connection(bind);
        controller.destroy();
        controller = null;
        connection.writeIncomingData(new byte[TestDevice.REPORT_SIZE]);
        // null after 500 ms means the write after destroy produced no callback.
        assertNull(listener.reports.poll(500, MILLISECONDS));
    }

    @Test
    public void neverOpensUnsuitableDevices() throws Exception {
        UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, TestDevice.REPORT_SIZE, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, TestDevice.REPORT_SIZE, 0);
        // Each entry differs from TestDevice.hid in exactly one property: vendor 8139, product
        // 23209, interface class 0x08, or an endpoint with the wrong transfer type or direction.
        UsbDevice[] devices = {
                TestDevice.device("其他厂商", 8139, 23208, 0x03, EP_IN, EP_OUT),
                TestDevice.device("其他产品", 8138, 23209, 0x03, EP_IN, EP_OUT),
                TestDevice.device("没有 3/0/0 接口", 8138, 23208, 0x08, EP_IN, EP_OUT),
                TestDevice.device("端点 0 不是中断", 8138, 23208, 0x03, bulkIn, EP_OUT),
                TestDevice.device("端点 0 不是 IN", 8138, 23208, 0x03, EP_OUT, EP_OUT),
                TestDevice.device("端点 1 不是中断", 8138, 23208, 0x03, EP_IN, bulkOut),
                TestDevice.device("端点 1 不是 OUT", 8138, 23208, 0x03, EP_IN, EP_IN),
        };
        for (UsbDevice device : devices) {
            // Each iteration builds a fresh service with only this device plugged in, and removes
            // the device at the end so the next one is found alone.
            bindAndFind(true, device);
            assertFalse(device.getDeviceName(), listener.opened.await(500, MILLISECONDS));
            // 端点不符时连接已关闭，不留给下次轮询覆盖
            Object scan = ReflectionHelpers.getField(controller.get(), "mScanHIDDevice");
            assertNull(device.getDeviceName(), ReflectionHelpers.getField(scan, "mDeviceConnection"));
            controller.destroy();
            controller = null;
            shadowOf(usbManager).removeUsbDevice(device);
        }
    }

    @Test
    public void opensOnlyFirstOfTwoMatchingDevices() throws Exception {
        bindAndFind(true, TestDevice.hid("/dev/bus/usb/001/002"), TestDevice.hid("/dev/bus/usb/001/003"));
        assertTrue(listener.opened.await(5, SECONDS));
        // 等过 2s 的轮询周期
        Thread.sleep(2500);
        assertEquals(1, listener.openCount.get());
    }

    @Test
    public void grantAutomaticPermissionNeedsOwnPackage() {
        UsbDevice device = TestDevice.hid("/dev/bus/usb/001/002");
        // Automatic permission succeeds for the test's own package name and fails for a wrapper
        // that reports an unknown one.
        assertTrue(ScanHIDDevice.grantAutomaticPermission(context, device));
        Context unknown = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.cynefen.unknown";
            }
        };
        assertFalse(ScanHIDDevice.grantAutomaticPermission(unknown, device));
    }
}

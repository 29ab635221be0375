/*
 * Builds USB device descriptions for the tests and the example, reads the service's live
 * connection as a Robolectric shadow, and records listener callbacks in thread-safe holders the
 * tests can wait on.
 */
package com.cynefen.hidlib;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Binder;

import com.cynefen.hidlib.callback.HIDOpenListener;
import com.cynefen.hidlib.service.HIDService;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

// 测试与示例共用的设备描述：Robolectric 的 USB shadow 代替 USB 主机和设备
public class TestDevice {
    public static final int REPORT_SIZE = 8;
    /**
     * Address 0x81 is endpoint 1 with the IN direction bit set and 0x02 is endpoint 2 OUT. Both
     * are interrupt endpoints with an 8-byte max packet, so the reader's buffer holds 8 bytes.
     */
    public static final UsbEndpoint EP_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 10);
    public static final UsbEndpoint EP_OUT = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 10);

    // 8138/23208，接口 3/0/0，端点 0 中断 IN，端点 1 中断 OUT
    public static UsbDevice hid(String name) {
        return device(name, 8138, 23208, 0x03, EP_IN, EP_OUT);
    }

    public static UsbDevice device(String name, int vendorId, int productId, int interfaceClass, UsbEndpoint... endpoints) {
        // One interface, number 0 and alternate setting 0, with subclass and protocol 0. Endpoints
        // keep the order given, so the first endpoint argument becomes endpoint index 0.
        UsbInterface itf = new UsbInterface(0, 0, "hid", interfaceClass, 0, 0);
        itf.setEndpoints(endpoints);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{itf});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{config}, null, false, false, false, false, false)
                .build(IUsbSerialReader.Stub.asInterface(new Binder()));
    }

    // 服务当前的连接，设备发来的报告写到这里
    public static ShadowUsbDeviceConnection connection(HIDService.MyBind bind) {
        // Reads MyBind's private connection field by reflection, so call it after the device has
        // opened.
        return Shadows.shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(bind, "mDeviceConnection"));
    }

    // 记录回调
    public static class Recorder implements HIDOpenListener {
        /**
         * A latch of one releases waiters on the first openSuccess; openCount keeps counting, so
         * duplicate opens show.
         */
        public final CountDownLatch opened = new CountDownLatch(1);
        public final AtomicInteger openCount = new AtomicInteger();
        /**
         * An unbounded concurrent queue, because reports arrive on the service's reader thread
         * while the test polls.
         */
        public final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();

        @Override
        public void openSuccess() {
            openCount.incrementAndGet();
            opened.countDown();
        }

        @Override
        public void onDataReceived(byte[] data) {
            reports.add(data);
        }
    }
}

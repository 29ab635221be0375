/*
 * Walks the app-side flow under Robolectric's USB shadows: plug in a HID device without
 * permission, bind, start finding, simulate the user granting permission, then feed two input
 * reports and print each callback. The Recorder's latch and queue let the test wait for callbacks
 * that arrive from the reader thread.
 */
package com.cynefen.hidlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cynefen.hidlib.service.HIDService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

// 示例：像应用一样绑定 HIDService，设备由 Robolectric 的 USB shadow 代替
// 运行：mvn -B test -Dtest=HIDServiceExample
@RunWith(RobolectricTestRunner.class)
public class HIDServiceExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ServiceController<HIDService> controller = Robolectric.buildService(HIDService.class).create();

        // 插入设备，尚无权限
        final UsbDevice device = TestDevice.hid("/dev/bus/usb/001/002");
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);

        // onBind is called directly instead of bindService, which yields the same MyBind the app
        // would receive.
        HIDService.MyBind bind = (HIDService.MyBind) controller.get().onBind(new Intent());
        TestDevice.Recorder listener = new TestDevice.Recorder() {
            @Override
            public void openSuccess() {
                System.out.println("设备已打开: " + device.getDeviceName() + " " + device.getVendorId() + "/" + device.getProductId());
                super.openSuccess();
            }

            @Override
            public void onDataReceived(byte[] data) {
                System.out.println("收到报告: " + Arrays.toString(data));
                super.onDataReceived(data);
            }
        };
        bind.findDevice(listener);

        // 用户同意权限，系统发回广播
        usbManager.grantPermission(device);
        context.sendBroadcast(new Intent("ACTION_USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Idling the main looper delivers the broadcast, so the receiver's search runs before the
        // wait below.
        shadowOf(Looper.getMainLooper()).idle();
        if (!listener.opened.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("设备没有打开");
        }

        // 设备发来两个输入报告
        TestDevice.connection(bind).writeIncomingData(new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
        TestDevice.connection(bind).writeIncomingData(new byte[]{2, 0, 0, 0, 0, 0, 0, 0});
        // The results are not checked; the polls only wait up to 5 s for each printed report.
        listener.reports.poll(5, TimeUnit.SECONDS);
        listener.reports.poll(5, TimeUnit.SECONDS);

        controller.destroy();
    }
}

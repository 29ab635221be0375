package com.cynefen.hidlib.callback;

// 由使用本库的应用实现
public interface HIDOpenListener {
    // 设备已打开并交给 MyBind
    void openSuccess();

    // 每读到一个输入报告回调一次
    void onDataReceived(byte[] data);
}

/*
 * Keeps one process-wide Bluetooth channel in static state. initDevice registers a broadcast
 * receiver on the application context, reports "connecting", then opens a BtChannel on a
 * background thread. On success it publishes the channel into channel and sets connectState. The
 * receiver updates connectState from ACL connect and disconnect events and from the adapter
 * turning off. sendBytes writes through the published channel. disConnectBtDevice unregisters the
 * receiver and destroys the channel. Listener callbacks are always posted to the main looper.
 */
package com.vallerex.local.ble.abt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.vallerex.local.ble.abt.listener.DeviceConStatusListen;
import com.vallerex.local.ble.abt.listener.SiecomChannel;
import com.vallerex.utils.LogUtils;

import java.io.IOException;
import java.util.Set;

/**
 * 蓝牙连接类
 *
 */
public class ChannelInstance {
    public final static String TAG = "ChannelInstance";
    /**
     * 重连次数
     */
    public static int retryCount = 5;
    /**
     * 连接状态 -1：断开连接 0：连接成功
     */
    public volatile static int connectState = -1;
    /**
     * 蓝牙通道对象
     */
    public static SiecomChannel channel;
    /**
     * This is the currently registered receiver. It is set to null by disConnectBtDevice and
     * created again by the next initDevice.
     */
    public static BluetoothReciever receiver;
    /**
     * The application context is kept so that disConnectBtDevice can later unregister the receiver
     * from the same context.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * Posting through this main-looper handler delivers listener callbacks on the UI thread, even
     * when they come from the connect thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Returns the byte count from channel.write, -10004 when no channel has been published, or
     * -10005 when the write throws.
     */
    public static int sendBytes(byte[] sendData, int timeout) {
        if (channel == null) {
            return -10004;
        }
        // Bytes already waiting in the channel are read and discarded before sending, so a later
        // read sees only what follows this write. An IOException during this drain is ignored and
        // the write still goes ahead. When nothing is waiting, len is 0 and the read is skipped.
        try {
            int len = channel.available();
            byte[] buf = new byte[len];
            if (len > 0) {
                channel.read(buf, 0, len);
            }
        } catch (IOException e) {
        }
        try {
            return channel.write(sendData, timeout);
        } catch (Exception e) {
            return -10005;
        }
    }

    /**
     * 初始化蓝牙通道+注册蓝牙广播
     *
     * @param bluetoothDevice 蓝牙设备
     * @param activity        上下文
     * @param listener        蓝牙状态监听
     */
    public static synchronized void initDevice(BluetoothDevice bluetoothDevice, Context activity, DeviceConStatusListen listener) {
        appContext = activity.getApplicationContext();
        // A receiver left from an earlier call is unregistered before registering again, so
        // repeated initDevice calls do not register the same instance twice. The existing instance
        // is then reused.
        if (appContext != null && receiver != null) {
            appContext.unregisterReceiver(receiver);
        }
        if (receiver == null) {
            receiver = new BluetoothReciever();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //连接和断开
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        //连接状态改变
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
        filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");
        if (appContext != null) {
            // On API 34 and above, registering a runtime receiver requires an explicit export
            // flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                appContext.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.getApplicationContext().registerReceiver(receiver, filter);
            }
        }
        // This is posted before the connect thread starts. Because all callbacks go through the
        // same handler, connecting() always runs before connected() or onDisconnect().
        mainHandler.post(() -> {
            if (listener != null) {
                listener.connecting();
            }
        });
        //开启子线程，连接蓝牙设备
        BtChannel btChannel = new BtChannel();
        btChannel.setDevice(bluetoothDevice);
        // initChannel blocks, so it runs on a new thread. A return value of 0 means success.
        new Thread(() -> {
            if (btChannel.initChannel() == 0) {
                // Success resets the failure budget to 5 and publishes the new channel for
                // sendBytes to use.
                retryCount = 5;
                connectState = 0;
                SiecomChannel oldChannel = channel;
                channel = btChannel;
                if (oldChannel != null && oldChannel != btChannel) {
                    oldChannel.destroy();
                }
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.connected();
                    }
                });
            } else {
                // Failure notifies the listener; it decrements retryCount only while it is above
                // 0. Nothing retries automatically. Starting from 5, five failures in a row each
                // report onDisconnect and bring the count to 0. A sixth failure still reports
                // onDisconnect but leaves channel and connectState untouched.
                if (retryCount > 0) {
                    retryCount--;
                    connectState = -1;
                    channel = null;
                    mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onDisconnect();
                        }
                    });
                } else if (listener != null) {
                    mainHandler.post(listener::onDisconnect);
                }
            }
        }).start();
    }

    /**
     * 蓝牙广播接收器
     */
    @SuppressLint("MissingPermission")
    public static class BluetoothReciever extends BroadcastReceiver {
        @SuppressLint("CheckResult")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            @SuppressLint("MissingPermission") BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Any broadcast that carries a device with a name is logged with that name and
            // address, whatever the action.
            if (device != null && device.getName() != null) {
                LogUtils.INSTANCE.e(TAG,"action found 1 ---- name == " + device.getName() + " ---- address == " + device.getAddress());
            }
            switch (action) {
                case BluetoothDevice.ACTION_FOUND://发现设备
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED://绑定状态
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // If the extra is missing, the default of 0 matches none of the cases, and the
                    // state is left as it was.
                    @SuppressLint("MissingPermission") int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON:
                            break;
                        case BluetoothAdapter.STATE_OFF://蓝牙关闭
                            // Turning off or off only marks the state as disconnected. The channel
                            // object is not destroyed here.
                            connectState = -1;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF://蓝牙正在关闭
                            connectState = -1;
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED://搜索结束
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED://蓝牙连接状态改变

                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED://蓝牙连接上
                    // The ACL events do not check which device they come from, so any device
                    // connecting or disconnecting changes connectState. A connection also stops
                    // any discovery in progress.
                    connectState = 0;
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED://蓝牙断开
                    connectState = -1;
                    break;
            }
        }
    }

    // 根据蓝牙名称找对应设备
    @SuppressLint("MissingPermission")
    public static BluetoothDevice findDeviceByName(String deviceName) {
        // 取本地蓝牙适配器
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // 如果有能用的蓝牙适配器，取已经配对的蓝牙设备
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            // Matching uses substring containment on the bonded device's name. The first match in
            // the set's iteration order is returned, and null is returned when nothing matches or
            // no adapter exists.
            if (bondedDevices.isEmpty()) {
                return null;
            }
            for (BluetoothDevice device : bondedDevices) {
                String name = device.getName();
                if (name != null && name.contains(deviceName)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * 判断蓝牙连接状态
     *
     * @return true：连接状态；false：断开连接
     */
    public static boolean isConnected() {
        // This reflects only connectState. It does not check whether channel has been assigned.
        return connectState == 0;
    }

    /**
     * 断开连接
     */
    public static void disConnectBtDevice() {
        // The state is cleared first. The receiver is unregistered and set to null so that the
        // next initDevice builds a new one. destroy is called on the channel, but the field keeps
        // its reference until a later successful initDevice replaces it.
        connectState = -1;
        if (null != appContext && null != receiver) {
            appContext.unregisterReceiver(receiver);
            receiver = null;
        }
        if (channel != null) {
            channel.destroy();
        }
    }

    public static void resetChannel() {
        // This does nothing when no channel has been published; otherwise it delegates to the
        // channel's own reset.
        if (channel != null) {
            channel.reset();
        }
    }
}

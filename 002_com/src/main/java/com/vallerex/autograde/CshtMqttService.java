/*
 * Keeps an MQTT connection alive from an Android Service, subscribes to per-device topics, and
 * routes arriving messages to upgrade handling, log-file upload, SDK reconfiguration or a switch
 * that streams app logs back over MQTT. onStartCommand either resubscribes an already connected
 * client or tears it down and connects again, using host and port read from SpManager. All retries
 * go through the main-looper handler: message 10 reconnects after 30 s, 11 resubscribes after 5 s,
 * 12 repeats the heartbeat every 3 minutes, and 13 ends online logging after 3 minutes. Publishing
 * runs on the executor's threads, which is why the client field is volatile.
 */
package com.vallerex.autograde;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallerex.bean.SDKConfigBean;
import com.vallerex.cache.MmkvManager;
import com.vallerex.cache.SpManager;
import com.vallerex.constants.Constant;
import com.vallerex.enums.DecodeImageType;
import com.vallerex.listener.LogcatListener;
import com.vallerex.net.HttpManager;
import com.vallerex.readcard.ReadCardManager;
import com.vallerex.readcard.ReadSettingBuilder;
import com.vallerex.utils.JsonUtils;
import com.vallerex.utils.LogUtils;

import autoupgrade.init.AutoGradeReader;
import app.card.ContextHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The LogcatListener role is used only while online logging is on: each log line is then
 * republished to the server.
 */
public class CshtMqttService extends Service implements LogcatListener {

    private static final String TAG = "MqttService";

    public String host;
    public int port;
    /**
     * Created together with a new client in connect, then reused by reconnect for every later
     * attempt on that client.
     */
    public MqttConnectOptions connectOptions;
    public volatile MqttAndroidClient mqttClient;
    /**
     * The pool has one core thread and no practical upper limit, and idle extra threads end after
     * 60 s. The SynchronousQueue hands each task straight to a thread, starting a new one when all
     * are busy. onCreate and onStartCommand rebuild the pool if it is missing or shut down,
     * because onDestroy shuts it down.
     */
    public ExecutorService executor;
    /**
     * Handler 消息常量：
     * 10  — 重新连接 MQTT 服务器
     * 11  — 重新订阅主题
     * 12  — 发送心跳包并重置心跳定时器（间隔 3 分钟）
     * 13  — 解除在线日志 LogListener（3 分钟超时）
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                reconnect();
            } else if (msg.what == 11) {
                subscribeTopics();
            } else if (msg.what == 12) {
                sendHeartbeat();
            } else if (msg.what == 13) {
                // This is the timeout path of message 13: once the listener is removed, onLog
                // stops being called, so log lines are no longer published.
                LogUtils.INSTANCE.removeOnLogListener(CshtMqttService.this);
            }
        }
    };

    /**
     * MQTT 连接监听器
     */
    public final IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Clears any queued reconnect so that a pending message 10 does not act on a
            // connection that is already up.
            handler.removeMessages(10);
            LogUtils.INSTANCE.i(TAG, "===mqtt onConnectionSuccessful  推送服务已连接 ");
            // The heartbeat starts its own 3-minute loop. Subscriptions are made again on each
            // connect, because clean sessions mean the broker keeps none from before.
            sendHeartbeat();
            subscribeTopics();
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            LogUtils.INSTANCE.i(TAG, "===mqtt推送服务连接失败 " + exception.getMessage());
            // Removing before sending keeps at most one reconnect pending.
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(10, 30000);
        }
    };

    /**
     * MQTT 订阅监听器
     */
    public final IMqttActionListener subscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken token) {
            // Each subscribe call in subscribeTopics passes a single topic, so index 0 names it.
            LogUtils.INSTANCE.i(TAG, "订阅成功：" + token.getTopics()[0].toString());
            handler.removeMessages(11);
        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            // Retries only while connected; after a drop, the reconnect path resubscribes through
            // connectListener.onSuccess instead.
            if (mqttClient != null && mqttClient.isConnected()) {
                handler.removeMessages(11);
                String msg = "";
                if (exception != null) {
                    msg = exception.getMessage();
                }
                LogUtils.INSTANCE.e(TAG, "asyncActionToken," + msg);
                handler.sendEmptyMessageDelayed(11, 5000);
            }
        }
    };

    /**
     * MQTT 消息回调
     */
    public final MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            LogUtils.INSTANCE.e(TAG, "connectionLost：");
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(10, 30000);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
                String msg = new String(message.getPayload());
                if (!TextUtils.isEmpty(msg)) {
                    dispatchMessage(topic, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.INSTANCE.i(TAG, "run-> ===mqtt onCreate");
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Pending reconnect and resubscribe retries are dropped, because the branch below decides
        // the connection state afresh.
        handler.removeMessages(10);
        handler.removeMessages(11);
        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        // When Constant.INSTANCE.isMqtt() is false, nothing connects, although the executor is
        // still ensured above.
        if (Constant.INSTANCE.isMqtt()) {
            MmkvManager.INSTANCE.init(getApplicationContext(), false);
            if (mqttClient != null && mqttClient.isConnected()) {
                subscribeTopics();
            } else {
                // disconnect sets mqttClient to null, so connect builds a new client from the host
                // and port read now instead of reusing the old URL.
                disconnect();
                host = SpManager.INSTANCE.getMqttIp();
                port = SpManager.INSTANCE.getMqttPort();
                // With an empty host, no connection is attempted and no retry is queued.
                if (!TextUtils.isEmpty(host)) {
                    connect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 分发收到的 MQTT 消息到对应处理逻辑：
     * <ul>
     *   <li>{@code csht/readcard/autograde/} — 分发给 AutoGradeReader</li>
     *   <li>{@code csht/device/uploadLogFile/} — 上传日志文件到服务器</li>
     *   <li>{@code csht/android/readcard/config/} — 解析并应用 SDK 配置参数</li>
     *   <li>{@code csht/android/readcard/onlineLogConfig/} — 开关在线日志推送（3 分钟自动关闭）</li>
     * </ul>
     * 每条消息的处理都包裹在独立的 try-catch 中，避免单条消息异常影响后续消息。
     */
    public void dispatchMessage(String topic, String msg) {
        // 配置消息含应用密钥，不写入日志
        boolean isConfig = topic != null && topic.startsWith(Constant.MQTT_SDK_CONFIG);
        // Configuration payloads are masked as "***" here.
        LogUtils.INSTANCE.d(TAG, "topic:" + topic + "," + (isConfig ? "***" : msg));
        try {
            // The emptiness check is repeated because dispatchMessage is public and can be called
            // without going through messageArrived.
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            // Topics are matched by prefix in this order, and the first match returns. Subscribed
            // topics are one of these prefixes followed by the hardware SN or the device id.
            if (topic.startsWith(Constant.MQTT_AUTO_GRADE_TOPIC)) {
                AutoGradeReader.ReaderRegistry.getInstance().handlePushMessage(getBaseContext(), msg);
                return;
            }
            if (topic.startsWith(Constant.MQTT_DEVICE_UPLOAD_LOG_FILE)) {
                // The upload callback returns null, so the upload result is ignored.
                HttpManager.Companion.getInit().uploadLogFile(
                        "http://upload.example:8089/Visitor/webapi/file/uploadFile",
                        (code, msg1) -> null);
                return;
            }
            if (topic.startsWith(Constant.MQTT_SDK_CONFIG)) {
                applyConfig(msg);
                return;
            }
            if (topic.startsWith(Constant.MQTT_ONLINE_LOG)) {
                // Any payload containing the substring "true", such as {"enable":true}, turns
                // logging on; every other payload turns it off.
                if (msg.contains("true")) {
                    handler.removeMessages(13);
                    // Each enable restarts the window: 3 * 60 * 1000 = 180000 ms before message 13
                    // removes the listener.
                    handler.sendEmptyMessageDelayed(13, 3 * 60 * 1000L);
                    LogUtils.INSTANCE.setOnLogListener(this);
                } else {
                    LogUtils.INSTANCE.removeOnLogListener(this);
                }
            }
        } catch (Exception e) {
            // This also catches a NullPointerException when the topic is null and the message is
            // not empty, since topic.startsWith is called above.
            LogUtils.INSTANCE.e(TAG, "MQTT_WHOA_Arrive异常：" + e.getMessage());
        }
    }


    /**
     * Filled lazily on the first onLog call and kept from then on.
     */
    public String logDeviceId = "";

    @Override
    public void onLog(@NonNull String level, @NonNull String msg) {
        // Log lines produced while disconnected are dropped, not buffered.
        if (mqttClient == null || !mqttClient.isConnected()) {
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (TextUtils.isEmpty(logDeviceId)) {
            logDeviceId = SpManager.INSTANCE.getDeviceId();
        }
        // Published with QoS 0 and not retained, so a line that fails to deliver is not retried.
        publish(Constant.MQTT_ONLINE_LOG_PUSH + logDeviceId, msg, 0, false);
    }

    @Override
    public void onDestroy() {
        // The order matters. The log listener is removed first so no more publishes are queued,
        // and handler messages are cleared so no reconnect or heartbeat fires after disconnect.
        // Then the executor is stopped and the client closed.
        try {
            LogUtils.INSTANCE.removeOnLogListener(this);
            handler.removeCallbacksAndMessages(null);
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
            disconnect();
            LogUtils.INSTANCE.i(TAG, "===mqtt onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The shared card reader is stopped and then released. Its exceptions are ignored so
            // that super.onDestroy still runs.
            if (ContextHolder.cardReader != null) {
                ContextHolder.cardReader.readCardStop();
                ContextHolder.cardReader.readCardReleaseDestory();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * An existing client is reused as it is; a new one is built only when mqttClient is null, with
     * the device id as client id. A connect call that throws schedules message 10 after 30 s,
     * while asynchronous failures arrive in connectListener.onFailure.
     */
    public final synchronized void connect() {
        if (mqttClient == null) {
            String url = "tcp://" + host + ":" + port;
            LogUtils.INSTANCE.i(TAG, "===开始连接mqtt :" + url);
            mqttClient = new MqttAndroidClient(getApplicationContext(), url, SpManager.INSTANCE.getDeviceId());
            mqttClient.setCallback(mqttCallback);
            connectOptions = new MqttConnectOptions();
            // Clean session, a 10 s connection timeout and a 20 s keep-alive.
            connectOptions.setCleanSession(true);
            connectOptions.setConnectionTimeout(10);
            connectOptions.setKeepAliveInterval(20);
            connectOptions.setUserName("admin");
            connectOptions.setPassword("password".toCharArray());
        }
        try {
            mqttClient.connect(connectOptions, null, connectListener);
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "连接mqtt异常：" + e.getMessage());
            handler.sendEmptyMessageDelayed(10, 30000);
        }
    }

    public final void subscribeTopics() {
        try {
            // The hardware SN takes precedence. With it, the service subscribes to the auto-grade,
            // upload-log and config topics. Without it, but with a device id, it subscribes to the
            // upload-log, online-log and config topics. If both are empty, nothing is subscribed
            // and no retry is queued. All subscriptions use QoS 2.
            String hardwareSN = SpManager.INSTANCE.getHardwareNumber();
            String devicePublicKey = SpManager.INSTANCE.getDeviceId();
            if (!TextUtils.isEmpty(hardwareSN)) {
                mqttClient.subscribe(Constant.MQTT_AUTO_GRADE_TOPIC + hardwareSN, 2, null, subscribeListener);
                mqttClient.subscribe(Constant.MQTT_DEVICE_UPLOAD_LOG_FILE + hardwareSN, 2, null, subscribeListener);
                mqttClient.subscribe(Constant.MQTT_SDK_CONFIG + hardwareSN, 2, null, subscribeListener);
            } else if (!TextUtils.isEmpty(devicePublicKey)) {
                mqttClient.subscribe(Constant.MQTT_DEVICE_UPLOAD_LOG_FILE + devicePublicKey, 2, null, subscribeListener);
                mqttClient.subscribe(Constant.MQTT_ONLINE_LOG + devicePublicKey, 2, null, subscribeListener);
                mqttClient.subscribe(Constant.MQTT_SDK_CONFIG + devicePublicKey, 2, null, subscribeListener);
            }
        } catch (Exception e) {
            // A retry is queued only when the client is connected; a null client throws here and
            // gets no retry.
            if (mqttClient != null && mqttClient.isConnected()) {
                handler.removeMessages(11);
                handler.sendEmptyMessageDelayed(11, 5000);
            }
            LogUtils.INSTANCE.e(TAG, "订阅异常：" + e.getMessage());
        }
    }

    /**
     * There are three cases: a connected client resubscribes, a disconnected one reconnects with
     * the stored options, and a null one is rebuilt through connect.
     */
    private void reconnect() {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                subscribeTopics();
            } else if (mqttClient != null && !mqttClient.isConnected()) {
                mqttClient.connect(connectOptions, null, connectListener);
            } else if (mqttClient == null) {
                connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void applyConfig(String msg) {
        try {
            // 配置内容含应用密钥，不写入日志
            LogUtils.INSTANCE.i(TAG, "收到SDK配置");
            SDKConfigBean config = JsonUtils.INSTANCE.getGson().fromJson(msg, SDKConfigBean.class);
            // Payloads that do not parse to an object with a non-empty appid are ignored.
            if (config == null || TextUtils.isEmpty(config.getAppid())) {
                return;
            }
            ReadSettingBuilder builder = ReadCardManager.builder(getBaseContext())
                    .buildOpenSound(config.getOpenSound())
                    .buildOpenLog(config.getOpenLog(), config.getPath())
                    .buildAppId(config.getAppid(), config.getAppkey(), config.getAppsecret())
                    .buildIpAndPort(config.getIp(), config.getPort())
                    .buildStandbyIpAndPort(config.getStandbyIp(), config.getStandbyPort())
                    .buildSerialPort(config.getDeviceFilePath(), config.getBaudrate())
                    .buildOpenLocalCache(config.getOpenLocalCache())
                    .buildNeedIdCardPhoto(config.isNeedIdCardPhoto())
                    .buildNeedPassportPhoto(config.isPassportPhoto())
                    .buildIsNeedMoveCard(config.isNeedMoveCard())
                    .buildIsAsynApiResult(config.isAsynApiResult())
                    .buildIsOpenAllSector(config.isOneReadAllCardData())
                    .buildDelIdCardPhotoWhiteBg(config.isDelPhotoWhiteBg())
                    .buildReBootGatTime(config.getGatTime());
            // Compares the numeric code with each DecodeImageType and applies the first match;
            // with no match, the decode type is left unset.
            for (DecodeImageType item : DecodeImageType.values()) {
                if (item.getCodeType() == config.getDecodeImageType()) {
                    builder.buildDecodeImageType(item);
                    break;
                }
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e(TAG, "解析异常：" + e.getMessage());
        }
    }

    /**
     * 心跳包发送（间隔 3 分钟）。
     * 走专用分支移除旧消息 + 重新延迟发送。
     */
    private void sendHeartbeat() {
        // When not connected, message 12 is not rescheduled, so the heartbeat loop stops until
        // connectListener.onSuccess starts it again.
        if (mqttClient != null && mqttClient.isConnected()) {
            handler.removeMessages(12);
            // 3 * 60 * 1000 = 180000 ms. The payload is the device id, sent on the heartbeat
            // prefix plus that same id.
            handler.sendEmptyMessageDelayed(12, 3 * 60 * 1000);
            String deviceId = SpManager.INSTANCE.getDeviceId();
            publish(Constant.MQTT_HEARTBEAT_TOPIC + deviceId, deviceId, 0, false);
        }
    }

    public final void publish(String topic, String msg, int qos, boolean retained) {
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                // Publishing is handed to the pool so that callers on the main thread do not
                // block, and the publish result is discarded. After shutdownNow, execute throws,
                // and the outer catch logs it.
                executor.execute(() -> {
                    try {
                        mqttClient.publish(topic, msg.getBytes(), qos, retained, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            }
                        });
                    } catch (Exception e) {
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.INSTANCE.e("MQTT发布消息异常：" + topic + "-->" + e.getMessage());
        }
    }

    /**
     * 断开并关闭 MQTT 客户端，释放资源。
     */
    public final void disconnect() {
        if (mqttClient != null) {
            try {
                // Only a connected client is disconnected, but close runs either way.
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The field is cleared even when close throws, so the next connect always builds a
                // new client.
                mqttClient = null;
                LogUtils.INSTANCE.i(TAG, "===mqtt disconnect and close");
            }
        }
    }

}

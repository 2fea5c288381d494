/*
 * Runs a repeating connectivity check for as long as the service lives. If pinging is enabled in
 * Constant, onCreate creates a cached thread pool and calls schedulePing. Each schedulePing hands
 * one pass over SocketManager.INSTANCE.getIpPool() to the pool, pinging every usable IP through
 * NetUtils.pingNet. It then posts message 1003 to the main-looper handler after getPingNetGapTime,
 * and handling that message calls schedulePing again. onDestroy removes the pending message and
 * stops the pool, which ends the loop.
 */
package com.vallerex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;

import com.vallerex.bean.IpPoolBean;
import com.vallerex.constants.Constant;
import com.vallerex.utils.NetUtils;

import app.idcard.socket.SocketManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PingService extends Service {

    /**
     * Stays null when pinging is disabled, and schedulePing is reached only after onCreate has
     * created it.
     */
    public ExecutorService pingExecutor;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 连通信息交互 handler，消息 1003 触发下一次检测
     */
    public final Handler pingHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1003) {
                schedulePing();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Constant.INSTANCE.getPingNetIsOpen()) {
            pingExecutor = Executors.newCachedThreadPool();
            schedulePing();
        }
    }

    @Override
    public void onDestroy() {
        // Removed before shutdown, so a queued 1003 cannot call schedulePing on a stopped
        // executor, which would reject the task.
        pingHandler.removeMessages(1003);
        if (pingExecutor != null) {
            if (!pingExecutor.isShutdown()) {
                pingExecutor.shutdownNow();
            }
        }
        super.onDestroy();
    }

    /**
     * 检测 ip 连通性
     */
    public final void schedulePing() {
        pingExecutor.execute(() -> {
            try {
                SocketManager socketManager = SocketManager.INSTANCE;
                for (IpPoolBean sc : SocketManager.INSTANCE.getIpPool()) {
                    if (sc.isCanUse()) {
                        NetUtils.pingNet(sc.getIp());
                    }
                }
            } catch (Exception ignore) {}
        });
        // 按间隔时间再次检测
        pingHandler.removeMessages(1003);
        // Clearing any pending 1003 first keeps at most one pass scheduled; the delay counts from
        // submission, so slow pings can overlap in the cached pool.
        pingHandler.sendEmptyMessageDelayed(1003, Constant.INSTANCE.getPingNetGapTime());
    }
}

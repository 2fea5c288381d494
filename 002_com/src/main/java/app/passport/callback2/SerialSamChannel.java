/*
 * Wraps a serial helper to send commands and block until a reply arrives. Incoming chunks go to
 * receiveCallback, which each waiting method replaces with its own closure, and to rawCallback.
 * The waiting methods are synchronized, so one exchange owns receiveCallback at a time. Each
 * exchange sends, then waits on a semaphore that is released by its closure or by timeout.
 * transceiveApdu frames an APDU, collects the whole reply through receiveUntilLength and returns
 * its payload. The port must be opened with openPort first, or every exchange returns null.
 */
package app.passport.callback2;

import android_serialport_api.CSHTComBean;
import android_serialport_api.CSHTSerialHelper;
import android_serialport_api.CSHTSerialPortFinder;

import card.serial.io.ApduCodec;
import com.vallerex.serial.MessageDef;
import com.vallerex.utils.BytesUtils;
import com.vallerex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 串口收发封装：发送指令并等待 SAM 回包。
 */
@SuppressWarnings("unused")
public class SerialSamChannel {

    /**
     * 数据接收回调接口
     */
    public interface ReceiveCallback {
        void OnReceiverData(String name, byte[] bRec);
    }


    // 串口端口名称
    public String portName;
    // 串口工具类
    public CSHTSerialHelper serialHelper;
    // 收发等待期间使用的接收回调
    public ReceiveCallback receiveCallback;
    // 额外的原始数据接收回调
    public ReceiveCallback rawCallback;

    public SerialSamChannel(){
        new MessageDef();
        new CSHTSerialPortFinder();
        serialHelper = new CSHTSerialHelper() {
            @Override
            public void onDataReceived(final CSHTComBean ComRecData) {
                if(SerialSamChannel.this.receiveCallback != null) {
                    SerialSamChannel.this.receiveCallback.OnReceiverData(SerialSamChannel.this.portName, ComRecData.bRec);
                }
                if(SerialSamChannel.this.rawCallback != null) {
                    SerialSamChannel.this.rawCallback.OnReceiverData(SerialSamChannel.this.portName, ComRecData.bRec);
                }
            }
        };
    }

    /**
     * 发送单片机指令，并等待单片机返回指令数据
     * @param validCmd 指令数据
     * @param lengthResp 等待超时时间（毫秒）
     * @return 返回数据
     */
    public synchronized byte[] sendAndWaitReply(byte[] validCmd, int lengthResp) {
        if (!serialHelper.isOpen()) {
            return null;
        }

        // A single-element array lets the anonymous callback store the reply that the waiting
        // thread reads afterwards.
        final byte[][] protocolResp = {null};
        final Semaphore semaphore = new Semaphore(0);

        // 设置局部回调处理逻辑
        this.receiveCallback = new ReceiveCallback() {
            @Override
            public void OnReceiverData(String comName, byte[] response) {
                if (response != null) {
                    protocolResp[0] = response;
                } else {
                    protocolResp[0] = null;
                }
                semaphore.release(); // 释放信号量，通知等待的线程继续
            }
        };

        // 发送数据
        sendBytes(validCmd);
        try {
            // 阻塞等待，直到有数据返回或超时
            semaphore.tryAcquire(lengthResp, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return protocolResp[0];
    }

    /**
     * 将 APDU 封装成帧发送，并根据帧头中的长度判断数据是否返回完整。
     */
    public synchronized byte[] transceiveApdu(byte[] apduCommand, int timeoutMs) {
        if (!serialHelper.isOpen()) {
            return null;
        }
        try {
            byte[] request = ApduCodec.encode(apduCommand);
            byte[] response = receiveUntilLength(request, timeoutMs);
            if (response == null) {
                return null;
            }
            // The reply needs at least eight bytes, because the five marker bytes and two length
            // bytes must be readable.
            if (response.length <= 7) {
                return null;
            }
            if (response[0] != (byte) 0xAA
                    || response[1] != (byte) 0xAA
                    || response[2] != (byte) 0xAA
                    || response[3] != (byte) 0x96
                    || response[4] != 0x69) {
                return null;
            }
            // The two length bytes, turned to hex text and parsed base 16, form a big-endian count
            // of the bytes after the 7-byte header. For 0x00 0x0C the count is 12, so the frame
            // must be exactly 19 bytes.
            int headerInt = Integer.parseInt(BytesUtils.bytesToHexString(new byte[]{response[5], response[6]}), 16);
            if (response.length != headerInt + 7) {
                return null;
            }
            // This drops the first ten bytes and the last byte, so a 19-byte frame returns bytes
            // 10 to 17, which is eight bytes. Counts of 1 to 3 put the start past the end, and the
            // resulting exception is caught and returned as null.
            return Arrays.copyOfRange(response, 10, response.length - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends validCmd and accumulates chunks until the total announced in the frame header has
     * arrived or lengthResp milliseconds pass.
     */
    public synchronized byte[] receiveUntilLength(byte[] validCmd, int lengthResp) {
        if (!serialHelper.isOpen()) {
            return null;
        }

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final Semaphore semaphore = new Semaphore(0);
        // Zero means the expected total is still unknown. It is parsed once seven bytes are
        // buffered, and the parse is retried on every later chunk while the markers do not match.
        final int[] waitLength = {0};

        this.receiveCallback = new ReceiveCallback() {
            @Override
            public void OnReceiverData(String comName, byte[] response) {
                if (response == null) {
                    return;
                }

                try {
                    // 1. 先存起来
                    buffer.write(response);

                    // 2. 获取当前总长度
                    int currentLen = buffer.size();

                    // 3. 只有当收到的数据足够解析头部时（头部7个字节），才尝试解析
                    if (currentLen >= 7) {

                        // 4. 只有当还没算出期望长度时，才去尝试解析
                        if (waitLength[0] == 0) {
                            byte[] currentArr = buffer.toByteArray();

                            if (currentArr[0] == (byte) 0xAA && currentArr[1] == (byte) 0xAA &&
                                    currentArr[2] == (byte) 0xAA && currentArr[3] == (byte) 0x96 && currentArr[4] == 0x69) {
                                int headerInt = Integer.parseInt(BytesUtils.bytesToHexString(new byte[]{currentArr[5], currentArr[6]}), 16);
                                waitLength[0] = headerInt + 7;
                            }
                            LogUtils.INSTANCE.i("待接收数据总长度：" + waitLength[0]);
                        }
                    }

                    LogUtils.INSTANCE.i("已接收长度：" + buffer.size());

                    // 5. 核心判断：只有当 "已存总长" >= "期望长度" 时才返回
                    if (waitLength[0] > 0 && buffer.size() >= waitLength[0]) {
                        semaphore.release();
                    }

                } catch (Exception e) {
                    semaphore.release(); // 异常时立即结束等待
                }
            }
        };

        sendBytes(validCmd);

        try {
            semaphore.tryAcquire(lengthResp, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A short buffer yields null. If no valid header was seen, the expected total stays zero,
        // and whatever was buffered, possibly nothing, is returned after the full wait.
        if (buffer.size() < waitLength[0]) {
            return null;
        }

        LogUtils.INSTANCE.i("SAM返回数据：" +  BytesUtils.bytesToHexString(buffer.toByteArray()));
        return buffer.toByteArray();
    }

    /**
     * 发送数据
     * @param validCmd 需要发送的数据
     * @return 串口发送结果，数据为空时返回 -1
     */
    public int sendBytes(byte[] validCmd) {
        // -1 means nothing was sent because validCmd was null; otherwise the helper's send result
        // is returned.
        int result = -1;
        if (validCmd != null) {
            String tipCon = "串口\"" + serialHelper.getPort() + "\"发送数据：" + BytesUtils.bytesToHexString(validCmd);
            result = serialHelper.send(validCmd);
        }
        return result;
    }

    /**
     * 等待一次串口数据，最多拷贝 lengthResp 字节到 readData，返回实际拷贝字节数，无数据返回 -1
     */
    public int readResponse(byte[] readData, int lengthResp, int timeOutMs) {
        try {
            // Passing null sends nothing, so this call only waits up to timeOutMs for the next
            // chunk. For example, 20 received bytes with lengthResp 16 copies and returns 16, and
            // readData must hold that many bytes.
            byte[] response = this.sendAndWaitReply(null, timeOutMs);
            if (response == null) {
                return -1;
            }
            if (response.length == 0) {
                return 0;
            }
            int n = Math.min(response.length, lengthResp);
            System.arraycopy(response, 0, readData, 0, n);
            return n;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 打开串口
     * @return true:成功，false:失败
     */
    public boolean openPort(String portName,String baudSring) {
        // The baud rate and port are set before open2 is called. A null argument or an exception
        // from open2 yields false.
        if (portName != null && baudSring != null) {
            serialHelper.setBaudRate(baudSring);
            serialHelper.setPort(portName);
            try {
                serialHelper.open2();
                String tipCon = "打开串口\"" + portName + "\"成功！";
                return true;
            } catch (Exception e) {
                String tipCon = "打开串口\"" + portName + "\"失败！";
                return false;
            }
        }
        return false;
    }

    /**
     * 关闭串口
     */
    public void closePort() {
        if (serialHelper.isOpen()) {
            serialHelper.close();
        }
    }

}

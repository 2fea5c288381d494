/*
 * Builds reader commands and exchanges them with a card reader over USB HID, a second USB HID
 * device, Bluetooth or a serial port, then checks the replies. socketCmd wraps reader bytes into
 * JSON socket requests. Each localCmd* function sends one command and reads its reply with its own
 * retry limits, using localMsg to accept or reject the reply's status bytes. An index picks the
 * command step: on step 0 with localTime 1 pending input is discarded first, localTime counts
 * validation attempts and reCount counts read retries. idCardPhoto hands identity card data to
 * asynchronous photo generation.
 */
package com.vallerex.utils

import android.os.SystemClock
import app.card.ContextHolder
import app.idcard.socket.ReaderRequestBuilder
import app.passport.apdu.ApduConstants
import com.vallerex.bean.IdCardData
import com.vallerex.cache.MmkvManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.jni.IotUtils
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ

object ReadCardUtils {

    /**
     * 按比例放大  宽度放大39.6，高度放大25.2
     */
    fun scaleConversion(left: Float, top: Float): Pair<Float, Float> {
        val widthScale = 39.6f
        val heightScale = 25.2f
        val widthSource = 85.6f
        val heightSource = 54.0f
        val muliple = 10f
        // Each coordinate is taken as a fraction of 85.6 by 54.0 and mapped onto 396 by 252; for
        // example left 42.8 and top 27.0 give (198.0, 126.0).
        val widthNew = (left / widthSource) * widthScale * muliple
        val heightNew = (top / heightSource) * heightScale * muliple
        return Pair(widthNew, heightNew)
    }

    /**
     * Turns reader bytes into a JSON request whose layout depends on index: -1 and 0 wrap data
     * between header and footer, 1 builds the internal authentication command, 3 to 8 prefix or
     * pass bytes under a fixed tag.
     */
    fun socketCmd(index: Int, usbReadMsg: ByteArray): String? {
        val cmdData: ByteArray
        when (index) {
            -1 -> {
                // The fingerprint header variant is chosen whenever the current decode type name
                // contains "Finger".
                cmdData = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
                    LocalCmd.CMD_DnHeader_ZhiWen + usbReadMsg + LocalCmd.CMD_DnFooter
                } else {
                    LocalCmd.CMD_DnHeader + usbReadMsg + LocalCmd.CMD_DnFooter
                }
                return ReaderRequestBuilder.encodeDataToJson(
                    cmdData,
                    Constant.decodeImageType.codeTypeName
                )
            }
            0 -> {
                // Takes the 32 bytes at offsets 2 to 33, so the message must hold at least 34
                // bytes or copyOfRange throws.
                val temp = usbReadMsg.copyOfRange(2, 34)
                cmdData = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
                    LocalCmd.CMD_DnHeader_ZhiWen + temp + LocalCmd.CMD_DnFooter
                } else {
                    LocalCmd.CMD_DnHeader + temp + LocalCmd.CMD_DnFooter
                }

                return ReaderRequestBuilder.encodeDataToJson(
                    cmdData,
                    Constant.decodeImageType.codeTypeName
                )
            }
            1 -> {// 卡片内部认证
                // Two 8-byte pieces from offsets 2 and 10 are placed around CMD_Footer2, so at
                // least 18 bytes are required.
                val temp1 = usbReadMsg.copyOfRange(2, 10)
                val temp2 = usbReadMsg.copyOfRange(10, 18)
                val cmd2 =
                    LocalCmd.CMD_Header2 + temp1 + LocalCmd.CMD_Footer2 + temp2 + LocalCmd.CMD_DnFooter
                LogUtils.i("" + BytesUtils.bytesToHexString(cmd2))
                return ReaderRequestBuilder.encodeCommandToJson(cmd2, "BBB2")
            }
            3 -> {
                val cmdData = LocalCmd.CMD_Header11 + usbReadMsg
                return ReaderRequestBuilder.encodeCommandToJson(cmdData, "BB11")
            }
            4 -> {
                val cmdData = LocalCmd.CMD_Header12 + usbReadMsg
                return ReaderRequestBuilder.encodeCommandToJson(cmdData, "BB12")
            }
            5 -> {
                val cmdData = LocalCmd.CMD_Header13 + usbReadMsg
                return ReaderRequestBuilder.encodeCommandToJson(cmdData, "BB13")
            }
            6 -> {
                val cmdData = LocalCmd.CMD_Header21 + usbReadMsg
                return ReaderRequestBuilder.encodeCommandToJson(cmdData, "BB21")
            }
            7 -> {
                // Step 7 sends only its tag, with an empty payload.
                val cmdData = ByteArray(0)
                return ReaderRequestBuilder.encodeCommandToJson(cmdData, "BB21_2")
            }
            8 -> return ReaderRequestBuilder.encodeCommandToJson(usbReadMsg, "BBBB", false)
        }
        // Any unmatched index, including 2, yields an empty string rather than null.
        return ""
    }

    /**
     * Decides from the first two reply bytes whether a step succeeded; steps 0 to 2 need an exact
     * match with their OK constant.
     */
    fun localMsg(index: Int, readMsg: ByteArray): Boolean {
        when (index) {
            0 -> {
                // A reply shorter than two bytes throws on indexing and is reported as failure by
                // the catch.
                try {
                    return if (readMsg[0] != LocalCmd.Cmd_FindDN_OK[0]) {
                        false
                    } else {
                        readMsg[1] == LocalCmd.Cmd_FindDN_OK[1]
                    }
                } catch (e: Exception) {
                    return false
                }
            }
            1// 内部认证
            -> {
                try {
                    return if (readMsg[0] != LocalCmd.CMD_InternalAuthentic_OK[0]) {
                        false
                    } else {
                        readMsg[1] == LocalCmd.CMD_InternalAuthentic_OK[1]
                    }
                } catch (e: Exception) {
                    return false
                }
            }
            2// 外部认证
            -> {
                try {
                    return if (readMsg[0] != LocalCmd.CMD_ExternalAuthentic_OK[0]) {
                        false
                    } else {
                        readMsg[1] == LocalCmd.CMD_ExternalAuthentic_OK[1]
                    }
                } catch (e: Exception) {
                    return false
                }
            }
            3 -> {
                try {
                    // Step 3 is inverted: any reply is accepted unless its first two bytes equal
                    // CMD_21ERROR.
                    return if (readMsg[0] != LocalCmd.CMD_21ERROR[0]) {
                        true
                    } else {
                        readMsg[1] != LocalCmd.CMD_21ERROR[1]
                    }
                } catch (e: Exception) {
                    return false
                }
            }
        }
        // Indices without a rule are always accepted.
        return true
    }


    /**
     * Sends cmdData over USB HID and returns the validated reply, or null once retries are used
     * up.
     */
    fun localCmdUsb(
        localTime: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
        startTime: Long = SystemClock.elapsedRealtime()
    ): ByteArray? {
        // On the first attempt of step 0, leftover input is read off so it is not taken as this
        // step's reply.
        if (index == 0) {
            if (localTime == 1) {
                UsbHidDevice.instance.usbReadOtherMsg()
            }
        }
        // A second validation attempt arrives with localTime 2 and stops here, so a call starting
        // at 1 validates at most once.
        if (localTime > 1) {
            return null
        }
        val res = UsbHidDevice.instance.usbWriteMsg(cmdData)
        if (res == null) {
            LogUtils.i("readcard", "本地发送通信异常：index = $index")
            return null
        }
        // Steps 3 and up read a length from CMD_READ_LENGTH together with startTime; earlier steps
        // read a fixed 64 bytes.
        val timeout = if (index >= 3) {
            val bufferTime = LocalCmd.CMD_READ_LENGTH[index]
            UsbHidDevice.instance.usbReadMsg2(bufferTime, startTime)
        } else {
            UsbHidDevice.instance.usbReadMsg(64)
        }
        if (timeout == null) {
            LogUtils.i("readcard", "本地接受通信异常: index = $index")
            // A failed read resends the command once with a fresh start time: reCount 0 retries,
            // reCount 1 gives 1 + 1 = 2 and returns null.
            if (reCount + 1 < 2) {
                return localCmdUsb(localTime, index, cmdData, reCount + 1, SystemClock.elapsedRealtime())
            }
            return null
        } else {

            val state = localMsg(index, timeout)
            if (!state) {
                LogUtils.e("readcard", "本地返回数据校正 失败,index = $index")
                // A rejected reply recurses with localTime + 1 and default reCount and startTime;
                // from localTime 1 that call returns null at once.
                return localCmdUsb(localTime + 1, index, cmdData)
            } else {
                LogUtils.e("readcard", "本地返回数据校正 成功,index = $index")
            }
        }
        return timeout
    }


    /**
     * xzkj接口
     */
    fun localCmdUsbXZKJ(
        localTime: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
        startTime: Long = SystemClock.elapsedRealtime()
    ): ByteArray? {
        if (index == 0) {
            if (localTime == 1) {
                UsbHidDeviceXZKJ.getInstance().usbReadOtherMsg()
            }
        }
        if (localTime > 1) {
            return null
        }
        // The command is framed by pushDataFormat before writing.
        val res = UsbHidDeviceXZKJ.getInstance().usbWriteMsg(UsbHidDeviceXZKJ.getInstance().pushDataFormat(cmdData))
        if (res == null) {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }
        val timeout = if (index >= 3) {
            // Step lengths for this device come from ApduConstants.timeoutValues instead of
            // CMD_READ_LENGTH.
            val bufferTime = ApduConstants.timeoutValues[index]
            UsbHidDeviceXZKJ.getInstance().usbReadMsg2(bufferTime, startTime)
        } else {
            UsbHidDeviceXZKJ.getInstance().usbReadMsg(64)
        }
        // Unlike the other transports, replies here are not passed through localMsg; only the read
        // retry applies.
        if (timeout == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            if (reCount + 1 < 2) {
                return localCmdUsbXZKJ(
                    localTime,
                    index,
                    cmdData,
                    reCount + 1,
                    SystemClock.elapsedRealtime()
                )
            }
            return null
        } else {
            //取出报文头和报文尾之间的报文内容
            return UsbHidDeviceXZKJ.getInstance().getResultDataBytes(timeout)
        }
    }


    /**
     * 蓝牙连接
     */
    fun localCmdBLE(
        localTime: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
    ): ByteArray? {
        // Bluetooth buffers are reset on the first attempt of step 0.
        if (index == 0) {
            if (localTime == 1) {
                Ble2Manager.init.resetData()
            }
        }
        if (localTime > 1) {
            return null
        }
        val state = Ble2Manager.init.sendData(cmdData)
        if (!state) {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }
        // Each read waits up to 1000 ms.
        val timeOut = Ble2Manager.init.readDataSync(1000L)
        if (timeOut == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            // Retries run while reCount is below 3, so up to four send and read rounds happen
            // before null is returned.
            if (reCount >= 3) {
                return null
            }
            return localCmdBLE(localTime, index, cmdData, reCount + 1)
        } else {
            val state = localMsg(index, timeOut)
            if (!state) {
                LogUtils.e("readcard", "本地返回数据校正 失败")
                // Same validation rule as USB: one more round with localTime + 1, which ends at
                // once if localTime was already 1.
                return localCmdBLE(localTime + 1, index, cmdData)
            } else {
                LogUtils.e("readcard", "本地返回数据校正 成功")
            }
        }
        return timeOut
    }

    /**
     * 串口连接
     */
    fun localCmdSerialPort(
        localTime: Int,
        index: Int,
        cmdData: ByteArray,
        reCount: Int = 0,
    ): ByteArray? {
        if (index == 0) {
            if (localTime == 1) {
                LogUtils.i("readcard", "清除无效数据")
                // Reading into a throwaway 120-byte buffer with argument 0 clears stale serial
                // data before step 0.
                IotUtils.readData(0L, ByteArray(120))
            }
        }
        if (localTime > 1) {
            return null
        }
        /**
         * 串口向硬件发送指令
         */
        IotUtils.writeData(cmdData)
        if (cmdData == null) {
            LogUtils.i("readcard", "本地发送通信异常")
            return null
        }
        // Steps 3 and up size the reply buffer from CMD_READ_LENGTH; earlier steps use 60 bytes.
        val timeout = if (index >= 3) {
            val bufferTime = LocalCmd.CMD_READ_LENGTH[index]
            ByteArray(bufferTime)
        } else {
            ByteArray(60)
        }
        val readMsg = timeout
        // readData fills readMsg in place and returns a status; only 0 counts as success.
        var ret = IotUtils.readData(1L, readMsg)

        val res = when (ret) {
            -1 -> {
                LogUtils.i("readcard", "1")
                val context = MmkvManager.context.get() ?: null
                context?.run {
                    ContextHolder.cardReader?.resetReader()
                }
                null
            }
            0 -> readMsg
            else -> null
        }
        if (res == null) {
            LogUtils.i("readcard", "本地接受通信异常")
            // Read failures resend up to three more times, matching the Bluetooth limit of four
            // rounds.
            if (reCount >= 3) {
                return null
            }
            return localCmdSerialPort(localTime, index, cmdData, reCount + 1)
        } else {
            val state = localMsg(index, res)
            if (!state) {
                LogUtils.e("readcard", "本地返回数据校正 失败")
                return localCmdSerialPort(localTime + 1, index, cmdData)
            } else {
                LogUtils.e("readcard", "本地返回数据校正 成功")
            }
        }

        return res
    }


    /**
     * Starts photo generation for mainland and GAT identity cards; every other case reports
     * onReadIDCardPhoto(null, null) at once.
     */
    fun idCardPhoto(data: IdCardData?, readCardListener: ReadCardListener?) {
        if (data == null) {
            readCardListener?.onReadIDCardPhoto(null, null)
            return
        }
        // Generation runs only when Constant.isIdCardPhoto is set and a listener exists to receive
        // the result.
        if (Constant.isIdCardPhoto && readCardListener != null) {
            when (data.type) {
                StatusCode.CARD_IDCARD.code -> {
                    RxLifeScope().launch({
                        IdCardPhotoLambda(data, readCardListener, data).readPhotos()
                    },
                        {
                            readCardListener.onReadIDCardPhoto(null, null)
                            LogUtils.e("idCardPhoto", "生成身份证照片异常：" + it.message)
                        })
                    return
                }
                StatusCode.CARD_IDCARD_GAT.code -> {
                    RxLifeScope().launch({
                        drawIdCardPhoto(data, readCardListener, data)
                    },
                        {
                            readCardListener.onReadIDCardPhoto(null, null)
                            LogUtils.e("idCardPhoto", "生成身份证照片异常：" + it.message)
                        })
                    return
                }
            }
        }
        // Reached when the flag is off, the listener is null or the card type is neither handled
        // type.
        readCardListener?.onReadIDCardPhoto(null, null)
    }

}

/*
 * Takes a push message naming a firmware file and a download URL, downloads that file into the
 * app's external "download/autoUpgrade" directory on a new thread, and then sends it to the SAM
 * module over USB. The upgrade reads the allowed packet size, sends numbered packets, sends the
 * length and checksum, commits, and finally writes a closing command. Callers can poll isUpgrading
 * or supply a listener through listenerProvider to get start, per-packet progress and completion
 * with elapsed seconds. The shared filePath field links the download step to the upgrade step. The
 * single instance comes from the companion's lazy holder.
 */
package autoupgrade.init

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import card.serial.io.ApduCodec
import com.vallerex.listener.UpgraderListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import org.json.JSONObject

/**
 * SAM 安全模块固件自动升级
 * 1、发送 A0 01 01，读取升级允许的单包最大长度
 * 2、分包发送 A0 01 02 [包序号] [固件数据]
 * 3、发送 A0 01 03 [固件长度] [固件校验码]
 * 4、发送 A0 01 04 提交升级结果
 * 结束时向 SAM 安全模块写入 A0 01 05，出现异常时写入空指令
 */
class AutoGradeReader {

    private val tag = "autoUpgrade"

    private var filePath = ""

    private var startTime = 0L

    /**
     * Volatile because the download thread sets this flag while other threads may read it.
     */
    @Volatile
    var isUpgrading = false
        private set

    /**
     * This is invoked on every listener access, so each callback goes to whatever the provider
     * returns at that moment, possibly null.
     */
    var listenerProvider: (() -> UpgraderListener?)? = null

    val listener: UpgraderListener?
        get() = listenerProvider?.invoke()

    /**
     * Invalid JSON and missing or empty fields end the call silently, and any exception here is
     * swallowed.
     */
    fun handlePushMessage(context: Context, jsonStr: String) {
        try {
            LogUtils.e(tag, "自动升级推送消息：$jsonStr")

            val jsonObj = JSONObject(jsonStr)

            val fileName = jsonObj.optString("fileName", "")
            val downloadUrl = jsonObj.optString("downloadUrl", "")
            if (TextUtils.isEmpty(fileName)) {
                return
            }
            if (TextUtils.isEmpty(downloadUrl)) {
                return
            }
            download(context, fileName, downloadUrl)
        } catch (_: Exception) {
        }
    }

    private fun download(context: Context, fileName: String, url: String) {
        val downloadDir = File(context.getExternalFilesDir("download"), "/autoUpgrade")
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }
        val targetPath = "${downloadDir.absolutePath}${File.separator}${fileName}"
        // The separator is appended so that a sibling such as "autoUpgradeX" cannot pass the
        // prefix test.
        val dirPath = downloadDir.canonicalPath + File.separator
        // Resolving the path canonically rejects names that leave the directory, for example
        // "../x".
        if (!File(targetPath).canonicalPath.startsWith(dirPath)) {
            LogUtils.e(tag, "自动升级文件名无效：$fileName")
            return
        }
        // runUpgrade reads this field rather than taking a parameter.
        filePath = targetPath
        val downloadFile = File(filePath)
        if (downloadFile.exists() && downloadFile.isFile) {
            downloadFile.delete()
        }
        // Both the network copy and the whole upgrade run on this new thread.
        Thread {
            try {
                LogUtils.e(tag, "自动升级文件下载--start-->：$url")
                val urlConnection = URL(url).openConnection()
                urlConnection.connect()
                val inputStream = urlConnection.getInputStream()
                if (inputStream != null) {
                    val fos = FileOutputStream(filePath)
                    val buffer = ByteArray(1024)
                    var len: Int
                    while ((inputStream.read(buffer).also { len = it }) != -1) {
                        fos.write(buffer, 0, len)
                    }
                    inputStream.close()
                    fos.close()

                    LogUtils.e(tag, "自动升级文件下载成功：$filePath")
                    // The upgrade is called only after the stream has been copied to its end.
                    runUpgrade()
                }
            } catch (e: Exception) {
                LogUtils.e(tag, "自动升级文件下载失败：${e.message}")
            } finally {
                // 删除升级文件
                val upgradeFile = File(filePath)
                if (upgradeFile.exists() && upgradeFile.isFile) {
                    upgradeFile.delete()
                }
            }
        }.start()
    }

    /**
     * Synchronized, so upgrades started by overlapping pushes run one after another.
     */
    @Synchronized
    private fun runUpgrade() {
        // 正常结束时写入 A0 01 05，异常结束时保持空指令
        var finishCmd = byteArrayOf()
        // This is set only after all four steps have passed, and it is reported to complete().
        var success = false
        try {
            startTime = SystemClock.elapsedRealtime()
            isUpgrading = true
            listener?.startUpgrader()

            // The whole image is held in memory, because packets are cut from it by offset.
            val inputStream = FileInputStream(filePath)
            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            var len: Int
            while ((inputStream.read(buffer).also { len = it }) != -1) {
                outputStream.write(buffer, 0, len)
            }
            val fileBuff = outputStream.toByteArray()
            LogUtils.i(tag, "" + fileBuff.size)
            inputStream.close()
            outputStream.close()

            val upgraderCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x01)
            val upgraderCmdBytes = ApduCodec.encode(upgraderCmd)
            val upgraderRespData = SamUsbDevice.init.sendAndReadSAM(upgraderCmdBytes, 64, 300)
            // A reply counts as accepted only if it has at least 10 bytes and byte 9 is 0x90.
            if (upgraderRespData.size < 10 || upgraderRespData[9] != 0x90.toByte()) {
                LogUtils.e(tag, "" + BytesUtils.bytesToHexString(upgraderRespData))
                finishCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x05)
                return
            }

            // Bytes 10 and 11 form a big-endian length, and the mask clears sign extension. For
            // example, 0x01 0x00 gives 256, and a high byte of 0x80 gives 32768 rather than a
            // negative value.
            val maxLen = (((upgraderRespData[10].toInt() shl 8) and 0xFFFF) + (upgraderRespData[11].toInt() and 0xFF))

            LogUtils.i(tag, "升级允许的单包最大长度：$maxLen")

            val validMaxLen = 240
            // Any reported maximum below 240 drops to 48, and any larger value is capped at 240.
            val finalMaxLen = if (maxLen < validMaxLen) 48 else validMaxLen
            // This is ceiling division. For example, 1000 bytes at 240 per packet gives 4 full
            // packets plus one packet of 40 bytes, so 5 in total.
            val count = fileBuff.size / finalMaxLen + (if (fileBuff.size % finalMaxLen == 0) 0 else 1)
            LogUtils.i(tag, "$count 每包有效数据长度：$finalMaxLen")
            // The sequence byte wraps to 0 after 255.
            var index = 0
            for (i in 0 until count) {
                // Progress is reported before each packet is sent, counting from 1.
                listener?.progress(count, i + 1)

                val start = i * finalMaxLen
                val end = start + finalMaxLen
                // The last slice is clipped to the end of the file.
                val validBuff = fileBuff.copyOfRange(start, if (fileBuff.size < end) fileBuff.size else end)
                LogUtils.i(tag, "$count 当前发送包序号：${i + 1} 包有效数据长度：${validBuff.size}" + (index % 256))
                val upgraderValidBuffCmdBytes =
                    ApduCodec.encode(
                        byteArrayOf(0xA0.toByte(), 0x01, 0x02) + (index % 256).toByte() + validBuff
                    )
                index++
                val upgraderValidBuffRespData =
                    SamUsbDevice.init.sendAndReadSAM(upgraderValidBuffCmdBytes, 64, 300)
                if (upgraderValidBuffRespData.size < 10 || upgraderValidBuffRespData[9] != 0x90.toByte()) {
                    LogUtils.e(tag, "" + BytesUtils.bytesToHexString(upgraderValidBuffRespData))
                    finishCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x05)
                    return
                }
            }

            // The checksum covers the whole image, not single packets.
            val checkCodeBuff = ApduCodec.checksum(fileBuff)
            val checkCmd =
                ApduCodec.encode(
                    byteArrayOf(0xA0.toByte(), 0x01, 0x03) +
                            ApduCodec.intToBytes(fileBuff.size, 4).reversedArray() +
                            checkCodeBuff
                )

            LogUtils.i(tag,""+BytesUtils.bytesToHexString(checkCmd))
            val checkCmdRespData = SamUsbDevice.init.sendAndReadSAM(checkCmd, 64, 300)
            if (checkCmdRespData.size < 10 || checkCmdRespData[9] != 0x90.toByte()) {
                LogUtils.e(tag, "" + BytesUtils.bytesToHexString(checkCmdRespData))
                finishCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x05)
                return
            }
            val submitCheckCmdBytes = ApduCodec.encode(byteArrayOf(0xA0.toByte(), 0x01, 0x04))
            // The commit step waits with a shorter timeout than the other steps.
            val submitCheckCmdRespData = SamUsbDevice.init.sendAndReadSAM(submitCheckCmdBytes, 64, 100)
            if (submitCheckCmdRespData.size < 10 || submitCheckCmdRespData[9] != 0x90.toByte()) {
                LogUtils.e(tag, "" + BytesUtils.bytesToHexString(submitCheckCmdRespData))
                finishCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x05)
                return
            }
            finishCmd = byteArrayOf(0xA0.toByte(), 0x01, 0x05)
            success = true
        } catch (e: Exception) {
            LogUtils.e(tag, "自动升级失败：${e.message}")
        } finally {
            // After any rejected reply or success, A0 01 05 is sent. After an exception, finishCmd
            // is still empty, so an encoded empty command is written.
            val data = ApduCodec.encode(finishCmd)
            SamUsbDevice.init.write(data)
            isUpgrading = false
            // The elapsed time is reported in whole seconds, truncated.
            val endTime = ((SystemClock.elapsedRealtime() - startTime) / 1000).toString()
            LogUtils.i(tag, "" + endTime)
            listener?.complete(success, endTime)

            // 删除升级文件
            val upgradeFile = File(filePath)
            if (upgradeFile.exists() && upgradeFile.isFile) {
                upgradeFile.delete()
            }
        }
    }

    companion object ReaderRegistry {

        /**
         * A synchronized lazy holder builds at most one reader, and it builds it on first access.
         */
        private val lazyInstance: Lazy<AutoGradeReader> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED, AutoUpgraderFactory)

        @JvmStatic
        fun getInstance(): AutoGradeReader {
            return lazyInstance.value
        }

    }

}

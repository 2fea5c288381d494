package com.vallerex.serial

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One serial port of the DK readers: opened on a device path (raw, at the given baud rate), a
 * thread reads what arrives. While sendWithReturn waits, the answer goes to it; otherwise each
 * chunk goes to the receive listener.
 */
class SerialManager {

    interface onReceiveDataListener {
        fun OnReceiverData(line: String?, bytes: ByteArray?)
    }

    private var input: FileInputStream? = null
    private var output: FileOutputStream? = null
    private var path: String? = null
    private var listener: onReceiveDataListener? = null
    private val replies = LinkedBlockingQueue<ByteArray>()
    @Volatile private var waiting = false

    val isOpen: Boolean
        get() = input != null

    fun open(devicePath: String, baudRate: String): Boolean {
        close()
        return try {
            try {
                ProcessBuilder("stty", "-F", devicePath, "raw", "-echo", baudRate).redirectErrorStream(true).start().waitFor()
            } catch (_: Exception) {
            }
            val file = File(devicePath)
            output = FileOutputStream(file)
            val inStream = FileInputStream(file)
            input = inStream
            path = devicePath
            Thread({ readLoop(inStream) }, "SerialManager").apply { isDaemon = true }.start()
            true
        } catch (e: Exception) {
            close()
            false
        }
    }

    private fun readLoop(inStream: FileInputStream) {
        val buf = ByteArray(4096)
        try {
            while (input === inStream) {
                val n = inStream.read(buf)
                if (n < 0) break
                if (n == 0) continue
                val chunk = buf.copyOf(n)
                if (waiting) replies.offer(chunk) else listener?.OnReceiverData(path, chunk)
            }
        } catch (_: Exception) {
        }
    }

    fun setOnReceiveDataListener(l: onReceiveDataListener?) {
        listener = l
    }

    fun send(data: ByteArray) {
        output?.apply {
            write(data)
            flush()
        }
    }

    /** Sends [data] and returns what arrives within [timeoutMs] (until the line goes quiet). */
    fun sendWithReturn(data: ByteArray, timeoutMs: Int): ByteArray {
        replies.clear()
        waiting = true
        try {
            send(data)
            var out = replies.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return byteArrayOf()
            while (true) {
                val more = replies.poll(30, TimeUnit.MILLISECONDS) ?: break
                out += more
            }
            return out
        } finally {
            waiting = false
        }
    }

    fun close() {
        val i = input
        input = null
        try {
            i?.close()
            output?.close()
        } catch (_: Exception) {
        }
        output = null
    }
}

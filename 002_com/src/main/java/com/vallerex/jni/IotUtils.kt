package com.vallerex.jni

import android.content.Context
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile

/**
 * The serial port of the UART readers: one port at a time, opened on its device path (raw mode,
 * given baud rate through stty), written and read by the readers through writeData and readData.
 */
object IotUtils {
    private var port: RandomAccessFile? = null

    /** Opens [path] at [baudRate]; the descriptor, or null when the device can't be opened. */
    @JvmStatic
    fun openSerialport(context: Context?, path: String, baudRate: Int, flags: Int): FileDescriptor? {
        return try {
            port?.close()
            try {
                ProcessBuilder("stty", "-F", path, "raw", "-echo", baudRate.toString()).redirectErrorStream(true)
                    .start().waitFor()
            } catch (_: Exception) {
            }
            RandomAccessFile(File(path), "rw").also { port = it }.fd
        } catch (e: Exception) {
            port = null
            null
        }
    }

    @JvmStatic
    fun closeSerialport(fd: FileDescriptor?) {
        try {
            port?.close()
        } catch (_: Exception) {
        }
        port = null
    }

    /** Writes [data]; the count written, or -1 when no port is open. */
    @JvmStatic
    fun writeData(data: ByteArray): Int {
        val p = port ?: return -1
        return try {
            p.write(data)
            data.size
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Waits up to [timeoutSeconds] (0: only what is there now) for an answer and reads it into
     * [buffer]: 0 when bytes came, 1 when none came, -1 when the port is closed or failed.
     */
    @JvmStatic
    fun readData(timeoutSeconds: Long, buffer: ByteArray): Int {
        val p = port ?: return -1
        return try {
            val input = java.io.FileInputStream(p.fd)
            val end = System.currentTimeMillis() + timeoutSeconds * 1000
            var n = 0
            while (n < buffer.size) {
                val available = input.available()
                if (available > 0) {
                    n += input.read(buffer, n, minOf(available, buffer.size - n))
                } else if (n > 0 || System.currentTimeMillis() >= end) {
                    if (n > 0) {
                        Thread.sleep(20)
                        if (input.available() > 0) continue
                    }
                    break
                } else {
                    Thread.sleep(5)
                }
            }
            if (n > 0) 0 else 1
        } catch (e: Exception) {
            -1
        }
    }
}

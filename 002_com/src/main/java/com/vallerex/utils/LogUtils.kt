package com.vallerex.utils

import android.content.Context
import android.util.Log
import com.vallerex.listener.LogcatListener
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The SDK's log: each line goes to logcat, to the registered listeners (the online log of the MQTT
 * service), and, once isLogToFile(true, context) has been called, to a daily file in [logPath].
 */
object LogUtils {
    private const val DEFAULT_TAG = "readcard"
    private val listeners = CopyOnWriteArrayList<LogcatListener>()
    private var writer: FileWriter? = null
    private var writerDay: String? = null
    private var logToFile = false

    /** Folder of the log files. */
    @JvmStatic
    var logPath: String = ""

    @JvmStatic
    fun isLogToFile(enable: Boolean, context: Context?) {
        logToFile = enable
        if (enable && logPath.isEmpty() && context != null) {
            logPath = File(context.getExternalFilesDir(null) ?: context.filesDir, "log").absolutePath
        }
        if (!enable) close()
    }

    fun setOnLogListener(listener: LogcatListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeOnLogListener(listener: LogcatListener) {
        listeners.remove(listener)
    }

    @JvmStatic fun i(msg: String?) = log(Log.INFO, DEFAULT_TAG, msg)
    @JvmStatic fun i(tag: String?, msg: String?) = log(Log.INFO, tag, msg)
    @JvmStatic fun d(msg: String?) = log(Log.DEBUG, DEFAULT_TAG, msg)
    @JvmStatic fun d(tag: String?, msg: String?) = log(Log.DEBUG, tag, msg)
    @JvmStatic fun w(msg: String?) = log(Log.WARN, DEFAULT_TAG, msg)
    @JvmStatic fun w(tag: String?, msg: String?) = log(Log.WARN, tag, msg)
    @JvmStatic fun e(msg: String?) = log(Log.ERROR, DEFAULT_TAG, msg)
    @JvmStatic fun e(tag: String?, msg: String?) = log(Log.ERROR, tag, msg)

    private fun log(level: Int, tag: String?, msg: String?) {
        val t = tag ?: DEFAULT_TAG
        val m = msg ?: ""
        Log.println(level, t, m)
        val line = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) + " " + t + ": " + m
        for (l in listeners) l.onLog(t, line)
        if (logToFile && logPath.isNotEmpty()) {
            synchronized(this) {
                try {
                    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    if (writer == null || day != writerDay) {
                        close()
                        val dir = File(logPath).apply { mkdirs() }
                        val name = day + ".log"
                        writer = FileWriter(File(dir, name), true)
                        writerDay = day
                    }
                    writer?.write(line + "\n")
                } catch (_: Exception) {
                }
            }
        }
    }

    /** Writes what is buffered to the log file. */
    @JvmStatic
    fun logFlushSync() = synchronized(this) {
        try {
            writer?.flush()
        } catch (_: Exception) {
        }
    }

    @JvmStatic
    fun close() = synchronized(this) {
        try {
            writer?.close()
        } catch (_: Exception) {
        }
        writer = null
    }

    /** Packs the files of [dir] (or the single file) into the zip [target]. */
    @JvmStatic
    fun filesToZip(dir: File, target: File) {
        logFlushSync()
        ZipOutputStream(target.outputStream()).use { zip ->
            for (f in (if (dir.isDirectory) dir.listFiles()?.toList() ?: emptyList() else listOf(dir))) {
                if (!f.isFile) continue
                zip.putNextEntry(ZipEntry(f.name))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}

package com.vallerex.serial

import card.serial.io.ApduCodec
import com.vallerex.utils.BytesUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SerialManagerTest {
    /** The far end of a pseudo-terminal: answers [request] with [answer]. */
    private fun reader(request: ByteArray, answer: ByteArray): Pair<Process, String> {
        val script = """
            import os, pty, sys, tty, time
            m, s = pty.openpty(); tty.setraw(s)
            print(os.ttyname(s), flush=True)
            want = bytes.fromhex(sys.argv[1]); got = b''
            while len(got) < len(want): got += os.read(m, 1024)
            os.write(m, bytes.fromhex(sys.argv[2]) if got == want else b'\x00')
            time.sleep(3)
        """.trimIndent()
        val p = ProcessBuilder("python3", "-c", script, BytesUtils.bytesToHexString(request), BytesUtils.bytesToHexString(answer)).start()
        return p to p.inputStream.bufferedReader().readLine()
    }

    @Test
    fun frameSentOverPseudoTerminalIsAnswered() {
        val findCard = ApduCodec.encode(byteArrayOf(0x20, 0x01))
        val found = ApduCodec.encode(BytesUtils.hexStringToBytes("00009F0000000000"))
        val (process, path) = reader(findCard, found)
        val serial = SerialManager()
        try {
            assertTrue(serial.open(path, "115200"))
            assertArrayEquals(found, serial.sendWithReturn(findCard, 3000))
        } finally {
            serial.close()
            process.destroy()
        }
        assertFalse(serial.isOpen)
        assertFalse(SerialManager().open(File("/nonexistent/tty").path, "9600"))
    }
}

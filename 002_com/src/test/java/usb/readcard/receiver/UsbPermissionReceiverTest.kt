package usb.readcard.receiver

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.utils.BoardCastUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import stub.devices.HidCardReader
import stub.devices.UsbReaderConnection
import stub.devices.UsbSamModule
import java.util.concurrent.CopyOnWriteArrayList

/** The USB receiver BoardCastUtils.registUsbBoard registers: permission granted later, the reader unplugged and plugged in again. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class, UsbPermissionReceiverTest.PermissionDialog::class])
class UsbPermissionReceiverTest {
    @Test
    fun grantedPermissionOpensTheSamReaderUnpluggingClosesItPluggingInOpensItAgain() {
        val app = RuntimeEnvironment.getApplication()
        val sam = UsbSamModule(1024, 50010, "SAM-0003")
        sam.plugIn(app, false)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.SAM_USB).buildCreate()
        val init = CopyOnWriteArrayList<Int>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        assertTrue(BoardCastUtils.isRegisterReceiver)
        assertEquals(listOf<Int>(), init)

        // the user allows the app to use the reader
        val usbManager = app.getSystemService(UsbManager::class.java)
        usbManager.grantPermission(sam.device)
        app.sendBroadcast(Intent(BoardCastUtils.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, sam.device))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(StatusCode.ININ_OK.code), init)
        assertEquals("V1.0.2", sdk.readFirmwareVersion())
        assertTrue(Constant.OPEN_USB)

        shadowOf(usbManager).removeUsbDevice(sam.device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, sam.device))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Constant.OPEN_USB)

        // plugged in again: the reader is looked for a second after the attach broadcast
        sam.plugIn(app, true)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, sam.device))
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (init.size == 2) break
            Thread.sleep(10)
        }
        assertEquals(listOf(StatusCode.ININ_OK.code, StatusCode.ININ_OK.code), init)
        assertTrue(Constant.OPEN_USB)

        // the USB_APDU board, not yet permitted: the user allows it in the system's dialog, and the system fills
        // the device and the grant into the pending intent the SDK asked with
        val board = HidCardReader("F40012345680", "0107")
        board.plugIn(app, false)
        ReadCardManager.builder(app).buildReadCardType(ReadCardType.USB_APDU).buildCreate().readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        usbManager.grantPermission(board.device)
        PermissionDialog.asked!!.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, board.device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (init.size == 3) break
            Thread.sleep(10)
        }
        assertEquals(List(3) { StatusCode.ININ_OK.code }, init)
    }

    /** The system's USB permission dialog: keeps the pending intent an app asks with. */
    @Implements(UsbManager::class)
    class PermissionDialog : ShadowUsbManager() {
        @Implementation
        protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
            asked = pi
        }

        companion object {
            var asked: PendingIntent? = null
        }
    }
}

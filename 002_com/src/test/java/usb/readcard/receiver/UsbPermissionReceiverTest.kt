package usb.readcard.receiver

import android.content.Intent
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
import stub.devices.UsbReaderConnection
import stub.devices.UsbSamModule

/** The USB receiver BoardCastUtils.registUsbBoard registers: permission granted later, then the reader unplugged. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbReaderConnection::class])
class UsbPermissionReceiverTest {
    @Test
    fun grantedPermissionOpensTheSamReaderAndUnpluggingClosesIt() {
        val app = RuntimeEnvironment.getApplication()
        val sam = UsbSamModule(1024, 50010, "SAM-0003")
        sam.plugIn(app, false)
        ReadCardManager.init(app)
        val sdk = ReadCardManager.builder(app).buildReadCardType(ReadCardType.SAM_USB).buildCreate()
        val init = mutableListOf<Int>()
        sdk.readCardInit(object : InitListener {
            override fun onResponse(code: Int, msg: String) {
                init.add(code)
            }
        })
        assertTrue(BoardCastUtils.isRegisterReceiver)
        assertEquals(listOf<Int>(), init)

        // the user allows the app to use the reader
        app.getSystemService(UsbManager::class.java).grantPermission(sam.device)
        app.sendBroadcast(Intent(BoardCastUtils.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, sam.device))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(StatusCode.ININ_OK.code), init)
        assertEquals("V1.0.2", sdk.readFirmwareVersion())
        assertTrue(Constant.OPEN_USB)

        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, sam.device))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Constant.OPEN_USB)
    }
}

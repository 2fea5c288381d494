package com.vallerex.local.ble.pages

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.vallerex.R
import com.vallerex.fragment.NFCAnimFragment
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.view.CustomImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.devices.BleCardReader
import stub.devices.SppCardReader

/** The BLE scan page (scan or discovery, list, tap to connect over GATT or SPP) and the NFC tap hint, each hosted by a plain FragmentActivity. */
@RunWith(RobolectricTestRunner::class)
class BleScreensTest {
    private fun host(fragment: Fragment): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun scanListsReadersAndATapConnects() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val reader = BleCardReader("00:11:22:33:44:66", "DK309-NFC")
        val nameless = BleCardReader("00:11:22:33:44:77", "")
        val activity = host(ScanBleDevicesFragment())
        reader.advertise()
        nameless.advertise()
        reader.advertise()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        assertEquals("one row: the unnamed device and the repeat are left out", 1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("DK309-NFC", row.findViewById<TextView>(R.id.tv_ble_name).text.toString())
        assertEquals("00:11:22:33:44:66", row.findViewById<TextView>(R.id.tv_ble_address).text.toString())

        row.findViewById<View>(R.id.ll_layout).performClick()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) return@repeat
            Thread.sleep(20)
        }
        assertTrue(Ble2Manager.init.isConnect())
        assertTrue("the page closes once connected", activity.isFinishing)
        Ble2Manager.init.disconnect()
    }

    @Test
    fun theScanWaitsUntilTheUserGrantsTheBluetoothPermissions() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BluetoothAdapter.getDefaultAdapter().enable()
        val reader = BleCardReader("00:11:22:33:44:66", "DK309-NFC")
        val fragment = ScanBleDevicesFragment()
        val list = host(fragment).findViewById<RecyclerView>(R.id.recyclerView)
        reader.advertise()
        assertEquals("no scan before the answer", 0, list.adapter!!.itemCount)
        val asked = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app).grantPermissions(*asked)
        fragment.onRequestPermissionsResult(100, asked, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        reader.advertise()
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun aBondedClassicReaderFoundByDiscoveryConnectsOverSpp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BluetoothAdapter.getDefaultAdapter().enable()
        val reader = SppCardReader("00:11:22:33:44:BB", "A308-ZG", ByteArray(6))
        val activity = host(ScanBleDevicesFragment())
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device))
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ll_layout).performClick()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) return@repeat
            Thread.sleep(20)
        }
        assertTrue(ChannelInstance.isConnected())
        assertTrue("the page closes once connected", activity.isFinishing)
    }

    @Test
    fun nfcHintShowsItsMessageAndClampsTheRect() {
        val fragment = NFCAnimFragment()
        val activity = host(fragment)
        val phone = activity.findViewById<CustomImageView>(R.id.iv_phone)
        assertEquals("NFC", phone.text)
        fragment.setMsgText("")
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tv_msg).visibility)
        fragment.setMsgText("请将身份证贴近手机背面")
        assertEquals("请将身份证贴近手机背面", activity.findViewById<TextView>(R.id.tv_msg).text.toString())
        val rect = Rect(-10, -5, phone.measuredWidth + 100, phone.measuredHeight + 100)
        fragment.drawNFCRectAndText(rect, "NFC区域")
        assertEquals(Rect(0, 0, phone.measuredWidth, phone.measuredHeight), phone.rect)
    }
}

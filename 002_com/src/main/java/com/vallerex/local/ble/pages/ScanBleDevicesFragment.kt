/*
 * Builds a live list of nearby Bluetooth devices and connects to the one the user taps. Results
 * from classic discovery (the broadcast receiver) and from the LE scan callback both go through
 * addScannedDevice. That method drops duplicates by address, picks a BleDeviceType from the scan
 * record and the name, and appends the entry to deviceList, which the RecyclerView adapter
 * displays directly. On a tap, scanning stops and the type decides the route. Two types bond first
 * and then call ChannelInstance.initDevice with this fragment as the status listener. All other
 * types connect through Ble2Manager.connectGatt. The receiver is registered in onViewCreated and
 * unregistered in onDestroy, and the adapter must exist before any scan starts.
 */
package com.vallerex.local.ble.pages

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.ble.device.ui.DeviceListAdapter

import com.vallerex.R
import com.vallerex.bean.BleDeviceBean
import com.vallerex.enums.BleDeviceType
import com.vallerex.listener.ItemClickListener
import com.vallerex.extentions.RxLifeScope
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.local.ble.connectGatt
import com.vallerex.local.ble.abt.ChannelInstance
import com.vallerex.local.ble.abt.listener.DeviceConStatusListen
import com.vallerex.local.ble.fx.BleFXYLManager
import com.vallerex.local.ble.zg.BleZGManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.HHTipUtils
import com.vallerex.utils.LogUtils

import java.util.Locale

/**
 * 扫描蓝牙
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class ScanBleDevicesFragment : Fragment(), BluetoothAdapter.LeScanCallback, DeviceConStatusListen {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: DeviceListAdapter
    private var bluetoothAdapter: BluetoothAdapter? = null

    /* 蓝牙数据部分 */
    private val deviceList: MutableList<BleDeviceBean> = mutableListOf()
    /**
     * Bound to the main looper so that GATT results and the delayed spinner reset run on the UI
     * thread; onDestroy clears every pending post on it.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set only for the two bonding device types and cleared for GATT connections; the bond-state
     * broadcast compares its address with this to decide whether to open the channel.
     */
    private var selectedDevice: BleDeviceBean? = null
    private var receiverRegistered = false


    /* 广播监测 */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // A single receiver handles classic discovery results, adapter state changes and
        // bond-state changes, matching the three actions added to the filter in onViewCreated.
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // Entries from classic discovery get rssi 0 and no scan record, so only the
                    // name-based rules in addScannedDevice can classify them.
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    addScannedDevice(device, 0, null)
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    val prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1)
                    val newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    // A finished bond starts the channel only when it belongs to the device tapped
                    // last; bonds completed for other devices are ignored.
                    if (newState == BluetoothDevice.BOND_BONDED) {
                        if (device?.address == selectedDevice?.address) {
                            ChannelInstance.initDevice(
                                device,
                                activity,
                                this@ScanBleDevicesFragment
                            )
                        }
                    } else if (newState == BluetoothDevice.BOND_NONE) {
                        // Shown for any device whose bond state drops to none, not only the
                        // selected one.
                        HHTipUtils.getInstance().showToast(activity, "${device?.name}配对失败")
                    }
                }
                else -> {}
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ble_recycleview, container, false)
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh)
        recyclerView = view.findViewById(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(context)
        swipeRefreshLayout.isRefreshing = false
        // The adapter keeps a reference to deviceList itself, so every change to the list must be
        // followed by a notify call on the adapter.
        adapter = DeviceListAdapter(deviceList)
        recyclerView.adapter = adapter

        //下拉刷新
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = true
            // Clearing before the rescan lets devices already seen be added again, because
            // addScannedDevice skips addresses already in the list.
            deviceList.clear()
            adapter.notifyDataSetChanged()
            startScanDevice()
            // The spinner turns off after 1000 ms whether or not the scan has finished.
            handler.postDelayed({ swipeRefreshLayout.isRefreshing = false }, 1000)
        }
        //点击事件
        adapter.itemClickListener = object : ItemClickListener {
            override fun onClickItem(view: View?, pos: Int) {
                // Scanning stops first so that no new rows are appended while the chosen device is
                // being bonded or connected.
                this@ScanBleDevicesFragment.stopScanDevice()
                val deviceInfo = deviceList[pos]
                // For this type, any existing BleZGManager connection is dropped. A device that is
                // already bonded goes straight to ChannelInstance. Otherwise a bond request is
                // sent, and the channel is opened later from the receiver's BOND_BONDED branch.
                if (deviceInfo.type == BleDeviceType.ZG_BJ_BLE_01) {
                    selectedDevice = deviceInfo
                    val bluetoothDevice = deviceInfo.device
                    //手机蓝牙与设备已连接
                    if (BleZGManager.init.isConnected()) {
                        BleZGManager.init.disConnectBtDevice()
                    }
                    // A true result from createBond only means the request was started; the actual
                    // outcome arrives as an ACTION_BOND_STATE_CHANGED broadcast.
                    if (bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED) {
                        ChannelInstance.initDevice(
                            bluetoothDevice,
                            activity,
                            this@ScanBleDevicesFragment
                        )
                    } else {
                        //向对方发起配对请求
                        if (bluetoothDevice.createBond()) {
                            HHTipUtils.getInstance().showToast(activity, "配对请求成功发送")
                        } else {
                            HHTipUtils.getInstance().showToast(activity, "配对请求发送失败，请重试！")
                        }
                    }
                } else if (deviceInfo.type == BleDeviceType.FX_YL_BLE_01) {
                    // Same bond-then-channel flow as the branch above, except that the connection
                    // closed beforehand is the one held by BleFXYLManager.
                    selectedDevice = deviceInfo
                    val bluetoothDevice = deviceInfo.device
                    if (BleFXYLManager.init.isConnected()) {
                        BleFXYLManager.init.disConnectBtDevice()
                    }
                    if (bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED) {
                        ChannelInstance.initDevice(
                            bluetoothDevice,
                            activity,
                            this@ScanBleDevicesFragment
                        )
                    } else {
                        //向对方发起配对请求
                        if (bluetoothDevice.createBond()) {
                            HHTipUtils.getInstance().showToast(activity, "配对请求成功发送")
                        } else {
                            HHTipUtils.getInstance().showToast(activity, "配对请求发送失败，请重试！")
                        }
                    }
                } else {
                    // Clearing selectedDevice keeps a later bond broadcast from starting
                    // ChannelInstance for a device that is connecting over GATT.
                    selectedDevice = null
                    HHTipUtils.getInstance().showProgressDialog(requireActivity(), "正在连接...", false)
                    //手机蓝牙与设备已连接
                    if (Ble2Manager.init.isConnect()) {
                        Ble2Manager.init.disconnect()
                    }
                    //连接蓝牙
                    Ble2Manager.mBleDeviceType = deviceInfo.type
                    // The device type is stored on Ble2Manager before connectGatt is called. The
                    // callback only acts if the fragment is still added and its activity is
                    // neither finishing nor destroyed.
                    RxLifeScope().launch { Ble2Manager.init.connectGatt(deviceInfo.device, requireActivity().applicationContext, false, false) { isConnect, message ->
                        //代表蓝牙连接状态
                        //如果activity还存在
                        if (!isDetached && !isRemoving && isAdded) {
                            val activityy = activity
                            if (activityy != null && !activityy.isFinishing && !activityy.isDestroyed) {
                                // Dialogs and toasts are posted to the main-looper handler, so
                                // they run after onDestroy only if the post was queued before
                                // removeCallbacksAndMessages.
                                handler.post {
                                    //取消进度条弹窗
                                    HHTipUtils.getInstance().dismissProgressDialog()
                                    //设备连接成功
                                    when (isConnect) {
                                        true -> {
                                            HHTipUtils.getInstance().showToast(activityy, "连接成功")
                                            // A successful GATT connection closes the hosting
                                            // activity, which returns to the previous screen.
                                            activity?.finish()
                                        }
                                        false -> {
                                            HHTipUtils.getInstance().showToast(activityy, "连接失败，请重试")
                                        }
                                    }
                                }
                            }
                        } }
                    }
                }
            }
        }

        //判断是否支持低功耗蓝牙
        val currentActivity = activity!!
        // Devices without the BLE system feature close the page before the adapter is looked up or
        // any scan starts.
        if (!currentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            HHTipUtils.getInstance().showToast(activity, "本机不支持低功耗蓝牙！")
            activity?.finish()
            return
        }

        //6.0以上系统动态申请定位、蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN
            )
            // The request is made with code 100; on Android 12 and later, setup pauses below until
            // the Bluetooth permissions are granted.
            requestPermissions(permissions, 100)
        }
        // Initializes Bluetooth adapter.
        val bluetoothManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // If the BluetoothManager service is unavailable, getDefaultAdapter is used instead. The
        // field can still end up null, and every caller handles it with safe calls.
        bluetoothAdapter = bluetoothManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
        //注册广播接收
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // Registered here and unregistered in onDestroy; ACTION_FOUND delivers the classic
        // discovery results handled in onReceive.
        context?.registerReceiver(receiver, filter)
        receiverRegistered = true
        if (!hasBtPermissions()) { scanHeld = true; return }
        //获取蓝牙开关状态
        if (bluetoothAdapter?.isEnabled == false) {
            // 申请打开蓝牙
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Request code 1 is matched in onActivityResult, and the early return postpones
            // scanning until that result arrives.
            startActivityForResult(enableBtIntent, 1)
            return
        }
        //开始扫描蓝牙设备
        startScanDevice()
    }

    /**
     * 扫描蓝牙设备
     */
    @SuppressLint("MissingPermission")
    fun startScanDevice() {
        // A null adapter makes this a no-op.
        if (bluetoothAdapter != null) {
            //判断蓝牙是否打开
            if (bluetoothAdapter?.isEnabled == false) {
                // This path opens the enable screen with startActivity, not
                // startActivityForResult, so onActivityResult is not called and a pull-to-refresh
                // is needed to start the scan.
                bluetoothAdapter?.enable() //判断没开开始打开
                //请求打开蓝牙
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                context?.startActivity(intent)
                return
            }
            // Classic discovery and the LE scan run at the same time, and both report into
            // addScannedDevice.
            bluetoothAdapter?.startDiscovery() // 扫描经典蓝牙设备
            bluetoothAdapter?.startLeScan(this) // 扫描低功耗蓝牙设备
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScanDevice() {
        // Inside apply, this is the adapter, so stopLeScan needs the qualified fragment reference:
        // the same callback instance that was passed to startLeScan.
        bluetoothAdapter?.apply {
            cancelDiscovery() // 取消扫描经典蓝牙设备
            stopLeScan(this@ScanBleDevicesFragment) // 取消扫描低功耗蓝牙设备
        }
    }

    // 低功耗蓝牙扫描
    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        // Unlike classic discovery, LE results carry a real rssi and the raw advertisement, which
        // the type rules check.
        addScannedDevice(device,rssi,scanRecord)
    }

    /**
     * ACTION_REQUEST_ENABLE
     * 用户打开蓝牙时返回 Activity#RESULT_OK，用户选择不开启或由于错误未开启时返回 Activity#RESULT_CANCELED
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the enable request from onViewCreated uses code 1; result codes other than OK and
        // CANCELED are ignored.
        if (requestCode == 1) {
            // 用户取消或打开失败时关闭当前页面
            if (resultCode == Activity.RESULT_OK) {
                startScanDevice()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                HHTipUtils.getInstance().showToast(activity?.applicationContext, "没有蓝牙权限")
                // If the user refuses to turn on Bluetooth, the whole screen closes.
                activity?.finish()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100 && scanHeld && hasBtPermissions()) {
            scanHeld = false
            if (bluetoothAdapter?.isEnabled == false) {
                startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
            } else {
                startScanDevice()
            }
        }
    }

    private var scanHeld = false

    private fun hasBtPermissions(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val ctx = context ?: return false
        return ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    override fun onDestroy() {
        // Teardown first unregisters the receiver, then drops queued handler work, stops both
        // scans, and closes any progress dialog still shown.
        if (receiverRegistered) {
            context?.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        handler.removeCallbacksAndMessages(null)
        stopScanDevice()
        HHTipUtils.getInstance().dismissProgressDialog()
        // The activity result is RESULT_OK even if no connection was made.
        activity?.setResult(Activity.RESULT_OK)
        super.onDestroy()
    }

    /**
     * 蓝牙断开
     */
    override fun onDisconnect() {
        // Called through the listener passed to ChannelInstance.initDevice when the channel link
        // is lost.
        HHTipUtils.getInstance().dismissProgressDialog()
        HHTipUtils.getInstance().showToast(activity,"连接失败")
    }

    /**
     * 蓝牙链接成功
     */
    override fun connected() {
        // Success on the ChannelInstance path returns RESULT_OK and closes the activity, as the
        // GATT path does.
        HHTipUtils.getInstance().dismissProgressDialog()
        HHTipUtils.getInstance().showToast(activity,"连接成功")
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    /**
     * 蓝牙链接中
     */
    override fun connecting() {
        // Called through the ChannelInstance listener while it connects; the progress dialog
        // opened here is closed by connected or onDisconnect.
        HHTipUtils.getInstance().showProgressDialog(activity, "正在连接...", false)
    }

    /**
     * Synchronized because both the LE scan callback and the broadcast receiver call this, so the
     * find-then-add on deviceList can't interleave.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun addScannedDevice(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        try {
            //如果activity不存在
            if (isDetached || isRemoving || !isAdded) return
            // Devices without a name or address are never listed.
            if (device == null || device.name.isNullOrEmpty() || device.address.isNullOrEmpty()) return
            // 使用Kotlin的高阶函数查找设备
            val existingDevice = deviceList.find { it.address == device.address }
            if (existingDevice == null) {
                //没存在
                val zj_device = BleDeviceBean(device.name, device.address, rssi, BleDeviceType.DK309, device)
                // The hex is uppercased with Locale.ROOT so that the match against the uppercase
                // patterns below doesn't depend on the device locale.
                val scanRecordHex = BytesUtils.bytesToHexString(scanRecord).uppercase(Locale.ROOT)
                LogUtils.i("扫描到设备scanRecordHex：${device.name} ${device.address} $scanRecordHex")
                // The first matching rule wins, and scan-record rules come before name rules. A
                // device named "A308-NFC" becomes DK309 because the NFC check comes first. A
                // device named "ST1" whose record contains "AA08BC" becomes CSHT_BLE_02.
                zj_device.type = when {
                    scanRecordHex.contains("AA08BC") -> BleDeviceType.CSHT_BLE_02
                    scanRecordHex.contains("017F5450") -> BleDeviceType.DK309
                    device.name.contains("NFC") -> BleDeviceType.DK309
                    device.name.startsWith("A308") -> BleDeviceType.ZG_BJ_BLE_01
                    device.name.startsWith("ST") -> BleDeviceType.FX_YL_BLE_01
                    else -> BleDeviceType.BLE_UNKNOWN
                }
                deviceList.add(zj_device)
                // The row is always appended at the end, so its index is the new list size minus
                // one.
                adapter.notifyItemInserted(deviceList.size - 1)
            }
        }catch (e:Exception){
            LogUtils.e("readcard", "addScannedDevice error: ${e.message}")
        }
    }

}

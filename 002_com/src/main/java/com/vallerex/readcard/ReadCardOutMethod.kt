/*
 * Declares the public card-reader API: initialization, starting and stopping reads, passport
 * reads, M1 card access, APDU exchange and device settings. Most read calls come in pairs that
 * take either an NFC Intent or an already discovered Tag. Read results come back through a
 * ReadCardListener rather than as return values, and BLE calls report through lambdas.
 */
package com.vallerex.readcard

import android.content.Intent
import android.nfc.Tag
import app.card.CardReader
import com.vallerex.enums.ReadCardType
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.UpgraderListener
import java.io.File

interface ReadCardOutMethod {
    fun readCardDeviceid(): String
    fun readFirmwareVersion(): String
    fun readCardType(): ReadCardType
    fun getNSdk(): CardReader?  //获取读卡实例

    /**
     * 初始化读卡器
     */
    fun readCardInit(initListener: InitListener?)
    /**
     * This overload is for a reader reached through the given device file at the given baud rate.
     */
    fun readCardInit(device: File, baudrate: Int, initListener: InitListener?)

    /**
     * 固件升级监听器
     */
    fun autoUpgradeListener(upgraderListener: UpgraderListener)

    /**
     * 读卡数据监听器
     */
    fun readCardStart(intent: Intent, readCardListener: ReadCardListener)

    /**
     * Same as the Intent version, but it takes an NFC Tag directly.
     */
    fun readCardStart(tag: Tag, readCardListener: ReadCardListener)

    //护照阅读器的接口
    fun readPassportStart(
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    )

    fun readPassportStart(
        tag: Tag,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    )

    /**
     * Passport access using canNumber alone instead of the document number and the two dates.
     */
    fun readPassportStart(intent: Intent, canNumber: String, readCardListener: ReadCardListener)
    fun readPassportStart(tag: Tag, canNumber: String, readCardListener: ReadCardListener)

    /**
     * 监听读卡的数据回调
     */
    fun readCardStart(readCardListener: ReadCardListener)


    /**
     * 读卡一次
     */
    fun readCardOnceStart(readCardListener: ReadCardListener)

    fun reBoot()
    fun readCardStop()

    /**
     *
     * 释放并销毁现场,离开界面后可以使用
     */
    fun readCardReleaseDestory()

    /**
     * 关闭或打开自动寻卡功能
     * @param open
     */
    fun closeOrOpenAutoFindCard(open: Boolean)

    /**
     * 寻卡读取及密码认证
     * @param type 卡片类型
     * @param readCardListener 结果回调
     */
    fun M1Card(type: Int, byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent? = null)
    /**
     * Unlike the intent overload above, which defaults to null, this one has no default, so tag
     * must always be supplied.
     */
    fun M1Card(type: Int, byteArray: ByteArray, readCardListener: ReadCardListener, tag: Tag)

    /**
     * Returns nothing; the voltage is handed to callBack as a String.
     */
    fun getBLEVoltage(callBack: (String) -> Unit)

    /**
     * @param outTime 超时时间
     */
    fun checkFP(fp: Byte, outTime: Long)

    /**
     * 发送 APDU 指令，获取结果
     * @param apdu 指令内容
     * @param outTime 超时时间
     * @return 返回数据，可能为空
     */
    fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int = 1_000): ByteArray?

    /**
     * 修改蓝牙名称
     * @param name
     * @param callBack 结果回调
     */
    fun changeBleName(name: String, callBack: (result: Boolean, msg: String) -> Unit)

}

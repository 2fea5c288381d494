/*
 * Passes the passport library's APDU requests to the UsbSamReader singleton, narrowing the Long
 * length to Int, and returns its possibly null response unchanged.
 */
package app.passport.callback2

import android.os.Build
import androidx.annotation.RequiresApi
import com.vallerex.talvadex.interfaces.SendAPDUCallback

/**
 * APDU 指令发送回调
 */
class ApduSendCallback : SendAPDUCallback {

    /**
     * 发送 APDU 指令并返回响应数据
     * @param apdu APDU 命令字节数组
     * @return 返回数据字节数组
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun sendAPDUWithReturn(apdu: ByteArray, len: Long): ByteArray? {
        return UsbSamReader.instance.sendCommandData(apdu, len.toInt())
    }
}

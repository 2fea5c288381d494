/*
 * Runs a screen that waits for an ID card to be tapped over NFC and hands the read result back to
 * whoever opened it. startActivity stores a shared static listener and launches the screen.
 * onCreate builds the read manager, checks that the NFC adapter exists and is on, creates NfcUtils
 * and requests the NFC permission; only after that does initData start reader init. Each tag
 * intent reaching onNewIntent starts a read, but only once init has reported success. The read
 * callbacks go to the static listener first, then drive the progress dialog and toasts, and a
 * successful read finishes the screen with a result.
 */
package com.vallerex.pages

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.vallerex.R
import com.vallerex.bean.IdCardData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import com.vallerex.utils.HHTipUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.NfcUtils

class NFCPageActivity : Activity(), ReadCardListener {

    lateinit var readCardManager: ReadCardOutMethod
    private val mHandler = Handler(Looper.getMainLooper())
    private var nfcUtils: NfcUtils? = null
    private lateinit var readSettingBuilder: ReadSettingBuilder

    @Volatile
    private var isInitOk = false
    private fun initData() {
        // Any other reader type means no tag will ever be read here, so the screen shows a toast
        // and closes with no result.
        if (readCardManager.readCardType() == ReadCardType.NFC) {
            readCardManager.readCardInit(object : InitListener {
                override fun onResponse(code: Int, msg: String) {
                    // The in-progress code is ignored. Only ININ_OK enables reading and reveals
                    // the card image, and any other code disables reading.
                    if (code == StatusCode.ININ_ING.code) {
                        //读卡器初始化中
                    } else if (code == StatusCode.ININ_OK.code) {
                        isInitOk = true
                        runOnUiThread { findViewById<ImageView>(R.id.iv_card).visibility = View.VISIBLE }
                    } else {
                        isInitOk = false
                        //读卡器初始化失败
                        runOnUiThread { HHTipUtils.getInstance().showToast(baseContext, "初始化未成功") }
                    }
                }
            })
        } else {
            HHTipUtils.getInstance().showToast(baseContext, "请配置NFC读卡类型")
            finishAndResult(false, "")
        }
    }

    /**
     * Only a successful call sets RESULT_OK with the "respond" and "isOk" extras. Otherwise the
     * activity finishes without calling setResult, so the caller sees Android's default
     * RESULT_CANCELED.
     */
    private fun finishAndResult(isOk: Boolean, json: String?) {
        if(isOk){
            val data= Intent()
            data.putExtra("respond", json)
            data.putExtra("isOk", true)
            setResult(RESULT_OK, data)
        }
        finish()
    }

    companion object {
        /**
         * This static is shared by every instance and is replaced on each launch. It keeps its
         * reference after the screen closes, until the next launch overwrites it.
         */
        var mReadCardListener:ReadCardListener?=null
        fun startActivity(activity: Activity,code:Int, mReadCardListener:ReadCardListener?) {
            this.mReadCardListener=mReadCardListener
            val intent = Intent(activity, NFCPageActivity::class.java)
            // A code of -1 starts the screen plainly, so results set by finishAndResult or
            // onReadIDCardSuccess never reach the caller. Any other code, for example 10, uses
            // startActivityForResult.
            if(code!=-1){
                activity.startActivityForResult(intent,code)
            }else{
                activity.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_nfc_page)
        // The image stays hidden until init reports ININ_OK.
        findViewById<ImageView>(R.id.iv_card).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{finishAndResult(false, "")}
        readSettingBuilder = ReadCardManager.builder(this)
        readCardManager = readSettingBuilder.buildCreate()
        val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(this)
        if (adapter == null) {
            HHTipUtils.getInstance().showToast(baseContext, "请确认是否不支持NFC")
            finishAndResult(false, "")
            return
        }
        if (!adapter.isEnabled) {
            HHTipUtils.getInstance().showToast(baseContext, "请先打开手机NFC功能")
            finishAndResult(false, "")
            return
        }
        readSettingBuilder.buildReadCardType(ReadCardType.NFC)
        // nfcUtils is only created once both adapter checks pass, so the onStart, onResume and
        // onPause hooks do nothing after an early finish.
        nfcUtils = NfcUtils(this, NFCPageActivity::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val ss = arrayOf(
                Manifest.permission.NFC
            )
            requestPermissions(ss, 100)
        } else {
            initData()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, as happens when the request is interrupted, is handled like
        // a denial.
        if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initData()
        } else {
            HHTipUtils.getInstance().showToast(baseContext, "没有NFC读卡权限")
            finishAndResult(false, "")
        }
    }

    override fun onStart() {
        super.onStart()
        if (nfcUtils != null) {
            nfcUtils!!.nfcInit(this, NFCPageActivity::class.java)
        }
    }

    override fun onResume() {
        super.onResume()
        if (nfcUtils != null) {
            nfcUtils!!.onResume(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (nfcUtils != null) {
            nfcUtils!!.onPause(this)
        }
    }

    override fun onDestroy() {
        // Closes any read-progress dialog still showing, so it does not outlive the screen.
        HHTipUtils.getInstance().dismissProgressDialog()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch intent, so getIntent returns the latest tag intent.
        setIntent(intent)
        LogUtils.i("onNewIntent", "onNewIntent")
        // Tags that arrive before init succeeds are dropped with a toast instead of being read.
        if (!isInitOk) {
            HHTipUtils.getInstance().showToast(baseContext, "初始化未成功")
            return
        }
        readCardManager.readCardStart(intent, this)
    }

    // 读卡状态的监听
    override fun onReadCardState(type: Int, msg: String?) {
        LogUtils.i("onReadCardState", "type:$type,msg:$msg")
        mReadCardListener?.onReadCardState(type, msg)
        if (type == StatusCode.READCARD_FAILE.code) {
            HHTipUtils.getInstance().dismissProgressDialog()
            HHTipUtils.getInstance().showToast(this, "读取失败，请重新放卡")
        } else if (type == StatusCode.READCARD_SUCCESS.code) {
            // 读卡成功
            HHTipUtils.getInstance().dismissProgressDialog()
        } else if (type == StatusCode.FIND_CARD_SUCCESS.code) {
            // The check stops a second progress dialog from being stacked if this code is reported
            // more than once.
            if (!HHTipUtils.getInstance().progressDialogIsShowing()) {
                HHTipUtils.getInstance().showProgressDialog(this, "正在读取,请勿移动")
            }
        }
    }

    // 异步读卡结果的监听
    override fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {
        super.onAsynResult(isSuccess, msg, requestId)
        mReadCardListener?.onAsynResult(isSuccess, msg, requestId)
        // 成功时返回 requestId，失败直接提示
        if (isSuccess) {
            HHTipUtils.getInstance().showToast(baseContext, "读取成功 requestId: " + requestId)
            // The requestId travels back as the "respond" extra.
            finishAndResult(true, requestId)
        } else {
            // On failure the screen stays open, so the user can tap the card again.
            HHTipUtils.getInstance().showToast(baseContext, "读取失败")
        }
    }

    override fun onReadIDCardSuccess(bean: IdCardData?) {
        super.onReadIDCardSuccess(bean)
        if (bean != null) {
            HHTipUtils.getInstance().showToast(baseContext, "读取成功")
            if (bean.bitmap != null) {
                // The photo is stored as bytes from ImageUtil.bitmap2Bytes with argument 100, and
                // the Bitmap is cleared. The bean put in the Intent therefore carries only the
                // byte array.
                bean.image = ImageUtil.bitmap2Bytes(bean.bitmap, 100)
                bean.bitmap = null
            }
            val intent = Intent()
            intent.putExtra("bean", bean)
            setResult(RESULT_OK, intent)
            // The listener receives the same bean, already holding the byte image with its bitmap
            // set to null.
            mReadCardListener?.onReadIDCardSuccess(bean)
            finish()
        } else {
            HHTipUtils.getInstance().showToast(baseContext, "读取失败")
        }
    }

}

/*
 * Manages the link to a remote card-decoding service and turns its replies into card data. A
 * server pool supplies candidate addresses; switchServer copies the chosen one into SpManager, and
 * connect reads it back from there and picks the transport from the address prefix. For plain
 * addresses it opens a TCP socket; for http addresses it opens nothing. Calls go connect, then
 * sendMessage, then one read method: over TCP each reply is one text line, while over HTTP
 * sendMessage stores the whole response for readByBufferedReader to return. Read methods parse
 * JSON or gzip-compressed JSON, clear the cached token on expiry and report failures to the
 * listener given to connect rather than throwing.
 */
package app.idcard.socket

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import card.serial.io.ApduCodec
import com.vallerex.bean.IdCardData
import com.vallerex.bean.IpPoolBean
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.ResultSocketData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.NetType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.SocketDataListener
import com.vallerex.net.HttpManager
import com.vallerex.net.okhttp.NetworkManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.GzipUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

object SocketManager {

    /**
     * Line reader over the TCP input in UTF-8; created by connect and read only through
     * readByBufferedReader.
     */
    private var reader: BufferedReader? = null
    /**
     * Auto-flushing writer over the TCP output; sendMessage writes each request as one line
     * through it.
     */
    private var writer: PrintWriter? = null
    /**
     * Current TCP socket, or null before connect and after closeSocket; connect closes a non-null
     * one before opening a new one.
     */
    private var socket: Socket? = null

    /**
     * Candidate servers, with at most one entry per ip, port and type; priority is one above the
     * highest in the pool at insertion, so later additions rank higher.
     */
    val ipPool = mutableListOf<IpPoolBean>()

    /**
     * Bound to the main looper; closeSocket clears every callback and message queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Chosen by connect from the stored address prefix and read by sendMessage and
     * readByBufferedReader; volatile so a change made by connect is seen by other threads.
     */
    @Volatile
    var netType: NetType = NetType.TCP_SOCKET

    /**
     * In HTTP mode it holds the last response body; reads do not clear it, so repeated reads
     * return the same text until the next send or connect.
     */
    @Volatile
    private var httpResponse: String = ""

    private val servicePool = Executors.newSingleThreadExecutor()

    private val pendingRequests = ConcurrentHashMap<String, String>()

    /**
     * Receives connect, read and write outcomes; replaced on every connect call.
     */
    private var listener: SocketDataListener? = null

    /**
     * 添加服务地址
     */
    fun addServer(ip: String, port: Int, type: Int) {
        try {
            // Empty ips and non-positive ports are dropped silently, and any exception is
            // swallowed.
            if (ip.isNotEmpty() && port > 0) {
                val existing = ipPool.firstOrNull {
                    it.ip == ip && it.port == port && it.type == type
                }
                if (existing != null) {
                    ipPool.remove(existing)
                }
                // Priority is one above the highest remaining one, taken after any duplicate has
                // been removed. Example: adding A, B and C to an empty pool gives them 0, 1 and 2.
                val ipPoolBean = IpPoolBean(ip, port, (ipPool.maxOfOrNull { it.priority } ?: -1) + 1)
                ipPoolBean.type = type
                ipPool.add(ipPoolBean)
                LogUtils.d("SocketManager", "添加服务地址：  服务器ip: $ip  服务器port$port")
            }
        } catch (e: Exception) {

        }
    }

    /**
     * 切换服务器
     */
    fun switchServer(type: Int) {
        try {
            LogUtils.d("SocketManager", "--------------开始切换服务器----type:${type}----------")
            // Only entries of the requested type compete; maxByOrNull keeps the first entry on a
            // priority tie and gives null when none match, in which case nothing changes.
            val filterList = ipPool.filter { it.type == type }
            val maxPriority = filterList.maxByOrNull { it.priority }
            if (maxPriority != null) {
                // The stored address is kept as it is, and so is its token, when the winner is
                // already in use.
                if (maxPriority.ip == SpManager.serviceIp && maxPriority.port == SpManager.servicePort) {
                    LogUtils.d("SocketManager", "当前服务器地址，不需要切换")
                    return
                }
                SpManager.serviceIp = maxPriority.ip
                SpManager.servicePort = maxPriority.port
                LogUtils.d("SocketManager", "切换服务器ip: ${maxPriority.ip}  服务器port${maxPriority.port}")
                // Clearing the token means the next login must fetch a new credential for the new
                // address.
                SpManager.token = ""
            }
        } catch (e: Exception) {
            LogUtils.d("SocketManager", "--------------切换服务器异常：${e.message}")
        }
    }

    /**
     * Only the stored address is used here, so switchServer or a previous setting must have filled
     * SpManager first; an empty pool is seeded with a default entry of type 0.
     */
    fun connect(socketDataListener: SocketDataListener) {
        listener = socketDataListener
        val t0 = SystemClock.elapsedRealtime()
        try {
            // Reconnecting always drops the old socket first, so one TCP connection at most stays
            // open.
            if (socket != null) {
                closeSocket()
            }
            if (ipPool.isEmpty()) {
                addServer("reader.service.example", 9999, 0)
                switchServer(0)
            }
            val ip = SpManager.serviceIp
            val port = SpManager.servicePort

            LogUtils.d("SocketManager", "服务器ip: $ip  服务器port$port")

            netType = when {
                ip.startsWith("http") -> NetType.HTTP_S
                ip.startsWith("ws") -> NetType.WEB_SOCKET
                ip.startsWith("mqtt") -> NetType.MQTT
                else -> NetType.TCP_SOCKET
            }
            when (netType) {
                // No connection is made in this mode, yet onSocketOK is still reported below.
                NetType.HTTP_S -> {
                    // 无长连接，走 HTTPS短连接
                    httpResponse = ""
                }
                NetType.WEB_SOCKET, NetType.MQTT -> {
                    // 预留：WebSocket / MQTT
                }
                NetType.TCP_SOCKET -> {
                    // TCP Socket 连接
                    socket = Socket()
                    // Connecting gives up after 5 seconds, and the exception lands in the catch
                    // below.
                    socket?.connect(InetSocketAddress(ip, port), 5 * 1000)
                    // Each readLine blocks for at most 3 seconds; readByBufferedReader turns that
                    // timeout into an empty string.
                    socket?.soTimeout = 3 * 1000
                    reader = BufferedReader(InputStreamReader(socket?.getInputStream(), "UTF-8"))
                    // The true flag turns on auto-flush for println, so each request line is
                    // pushed out at once.
                    writer = PrintWriter(BufferedWriter(OutputStreamWriter(socket?.getOutputStream())), true)
                    val t1 = SystemClock.elapsedRealtime()
                    val socket_copy_time = "socket连接耗时:" + (t1 - t0) + "ms"
                }
            }
            LogUtils.i("SocketManager", "socket连接成功")
            listener?.onSocketOK()
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "socket创建失败：${e.message}")
            // Any failure, including a bad host or port, is reported with SOCKET_SYS_CODE and not
            // thrown.
            listener?.onSocketError(StatusCode.SOCKET_SYS_CODE.code)
        }
    }

    /**
     * Reads one reply after a login request has been sent and returns (true, token) or (false,
     * message). A success stores the token and the time it was obtained.
     */
    fun login(): Pair<Boolean, String> {
        val t0 = SystemClock.elapsedRealtime()
        try {
            val msg = readByBufferedReader()
            LogUtils.i("SocketManager", "注册登录返回:$msg")
            // An empty reply means a timeout, a closed stream or an error. Unless running
            // asynchronously, the SDK settings and the raw reply are posted through HttpManager
            // before failing.
            if (msg.isEmpty()) {
                if (!Constant.isAsyn) {
                    HttpManager.init.sendMsgToQyWxGroup(
                        "Android读卡SDK",
                        "\n>APPID:  <font color=\"warning\">${SpManager.appid}</font>" +
                                "\n>APPKEY:  <font color=\"warning\">${SpManager.appkey}</font>" +
                                "\n>serviceIp:  <font color=\"warning\">${SpManager.serviceIp}</font>" +
                                "\n>servicePort:  <font color=\"warning\">${SpManager.servicePort}</font>" +
                                "\n>sdkVersion:  <font color=\"warning\">4.2.8</font>" +
                                "\n>deviceNumber:  <font color=\"warning\">${SpManager.deviceId}</font>" +
                                "\n>hardwareNumber:  <font color=\"warning\">${Constant.hardwareNumber}</font>" +
                                "\n>hardwareVersion:  <font color=\"warning\">${Constant.firmwareVersion}</font>" +
                                "\n>sdkCode:  <font color=\"warning\">${ReaderRequestBuilder.getDeviceTypeCode()}</font>" +
                                "\n> 注册登录返回:  \n ${msg}" + " \n "
                    ) { _, _ -> }
                }
                return Pair(false, "凭证获取失败")
            }
            val result = try {
                JsonUtils.gson.fromJson(msg, ResultSocketData::class.java)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                null
            }
            // A success flag without a token still counts as failure.
            if (result != null && result.isSuccess && result.token != null) {
                SpManager.token = result.token!!
                SpManager.lastTokenTime = System.currentTimeMillis()
                return Pair(true, result.token!!)
            } else {
                if (!Constant.isAsyn) {
                    HttpManager.init.sendMsgToQyWxGroup(
                        "Android读卡SDK",
                        "\n>APPID:  <font color=\"warning\">${SpManager.appid}</font>" +
                                "\n>APPKEY:  <font color=\"warning\">${SpManager.appkey}</font>" +
                                "\n>serviceIp:  <font color=\"warning\">${SpManager.serviceIp}</font>" +
                                "\n>servicePort:  <font color=\"warning\">${SpManager.servicePort}</font>" +
                                "\n>sdkVersion:  <font color=\"warning\">4.2.8</font>" +
                                "\n>deviceNumber:  <font color=\"warning\">${SpManager.deviceId}</font>" +
                                "\n>hardwareNumber:  <font color=\"warning\">${Constant.hardwareNumber}</font>" +
                                "\n>hardwareVersion:  <font color=\"warning\">${Constant.firmwareVersion}</font>" +
                                "\n>sdkCode:  <font color=\"warning\">${ReaderRequestBuilder.getDeviceTypeCode()}</font>" +
                                "\n> 注册登录返回:  \n ${msg}" + " \n "
                    ) { _, _ -> }
                }
                // The server message is preferred; if parsing failed, the generic text is
                // returned.
                val message = result?.msg ?: "凭证获取失败"
                return Pair(false, message)
            }
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "读取解析失败:" + e.message)
        } finally {
            val t1 = SystemClock.elapsedRealtime()
            val time = "读取注册登录信息耗时:" + (t1 - t0) + "ms"
        }
        // Reached only when an exception escaped the steps above.
        return Pair(false, "凭证获取失败")
    }


    /**
     * Reads one reply and returns the server msg with a success flag; an expired-token reply
     * clears the stored token even when parsing otherwise succeeds.
     */
    fun readSocketInfo(): Pair<Boolean, String> {
        try {
            val msg = readByBufferedReader()
            LogUtils.i("SocketManager", "socket读取信息结束: $msg")
            if (msg.isEmpty()) {
                return Pair(false, "socket读取数据失败")
            }
            val resultSocketData = try {
                JsonUtils.gson.fromJson(msg, ResultSocketData::class.java)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                null
            }
            // token 过期检测，清空本地 token，防止后续请求携带无效凭证
            if (resultSocketData != null && resultSocketData.isTokenExpired) {
                SpManager.token = ""
                LogUtils.i("SocketManager", "token已过期，已清空缓存token")
            }
            // For a success, the first value carries the server msg, which may itself be null.
            return if (resultSocketData != null && resultSocketData.isSuccess) {
                Pair(true, resultSocketData.msg)
            } else {
                val msg = resultSocketData?.msg ?: "socket读取数据失败"
                Pair(false, msg)
            }
        } catch (e: Exception) {
            LogUtils.e("SocketManager", "读取解析失败:" + e.message)
        }
        return Pair(false, "socket读取数据失败")
    }

    /**
     * The string argument only labels the log line. Parsing is left to parseResponse, so an empty
     * or unparsable line yields null without a listener call; only an exception thrown while
     * parsing reaches onSocketReadError.
     */
    fun socketReadMsg(string: String): RepSocketData? {
        try {
            val msg = readByBufferedReader()
            LogUtils.i("SocketManager", "$string 读取信息结束: $msg")
            return parseResponse(msg)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "fun socketReadMsg(string: String)读取信息异常：，${e.message}")
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * Accepts either a JSON response or a gzip-compressed card payload on the same line.
     */
    fun readDnInfo(): RepSocketData? {
        try {
            val msg = readByBufferedReader()
            LogUtils.i("SocketManager", "socket读取DN信息-->: $msg")
            // The test only checks whether the line parses as a JSON object; an empty line gives
            // null before it.
            if (msg.isEmpty()) {
                return null
            }
            val isJson = try {
                JSONObject(JSONTokener(msg))
                true
            } catch (ex: Exception) {
                false
            }
            if (!isJson) {
                // A compressed payload is wrapped as a success with code "00" and an empty type,
                // even when decoding returned null.
                val idCardData = decodeCompressedCard(msg)
                return RepSocketData(null, idCardData, "", true, "", "00")
            }
            return parseResponse(msg)
        } catch (e: IOException) {
            LogUtils.e("SocketManager", "socket读取DN信息异常：${e.message}")
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * Reads the final card reply; its decoding path depends on Constant.isAsyn, NativeUtils.isKey
     * and Constant.decodeImageType.
     */
    fun readLastCard(): IdCardData? {
        try {
            val msg = readByBufferedReader()
            // In async mode with a key, a JSON line is a structured response and only its idCard
            // is returned; any other line falls through to the compressed paths.
            if (Constant.isAsyn && NativeUtils.isKey()) {
                val isJson = try {
                    JSONObject(JSONTokener(msg))
                    true
                } catch (ex: Exception) {
                    false
                }
                if (isJson) {
                    LogUtils.i("SocketManager", "socket接收完异步信息：$msg")
                    val repModel = parseResponse(msg)
                    return repModel?.idCard
                }
            }
            // Every mode except LOCAL_DECODE_4 expects the server to have built the card fields
            // already.
            if (Constant.decodeImageType != DecodeImageType.LOCAL_DECODE_4) {
                return decodeCompressedCard(msg)
            } else {
                val uncompress = GzipUtils.uncompress(msg)
                val resultSocketData = try {
                    JsonUtils.gson.fromJson(uncompress, ResultSocketData::class.java)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                    null
                }
                // The local path needs a successful reply of type "IDEN" with a data payload;
                // anything else returns null.
                if (resultSocketData != null && resultSocketData.isSuccess && resultSocketData.type == "IDEN" && resultSocketData.data != null) {
                    val cardData = resultSocketData.data!!
                    // ApduCodec decodes the card from the raw data here, using the current elapsed
                    // time as its timestamp.
                    return ApduCodec.decodeIdCard(cardData, SystemClock.elapsedRealtime())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "socket最后数据读取异常：${e.message}")
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * Synchronized so that two callers never interleave their request lines. A fresh random id is
     * returned whether or not the send worked.
     */
    @Synchronized
    fun sendMessage(string: String): String {
        val requestId = UUID.randomUUID().toString()
        try {
            when (netType) {
                // The ip already carries its scheme because HTTP_S is only chosen for addresses
                // starting with "http"; the call blocks until the response arrives.
                NetType.HTTP_S -> {
                    // 无长连接，走 HTTPS短连接，保存响应
                    httpResponse = ""
                    val response = NetworkManager.init.postSync(
                        "${SpManager.serviceIp}:${SpManager.servicePort}/yjm", string
                    )
                    httpResponse = response
                }
                NetType.WEB_SOCKET, NetType.MQTT -> {
                    // 预留：WebSocket / MQTT
                }
                NetType.TCP_SOCKET -> {
                    // TCP Socket 发送
                    writer?.println(string)
                    writer?.flush()
                    if (writer?.checkError() != false) {
                        throw IOException("socket写入失败")
                    }
                }
            }
        } catch (e: IOException) {
            listener?.onSocketWriteError()
            LogUtils.e("SocketManager", "fun SocketWriteMsg(string: String)发信息异常：${e.message}")
        }
        return requestId
    }

    /**
     * Returns one reply, or an empty string on end of stream, timeout or any error; every caller
     * treats the empty string as failure.
     */
    fun readByBufferedReader(): String {
        return try {
            // The mode is copied once so the whole read follows a single branch even if connect
            // changes netType meanwhile.
            val currentNetType = netType
            when (currentNetType) {
                NetType.HTTP_S -> httpResponse
                NetType.WEB_SOCKET, NetType.MQTT -> ""
                NetType.TCP_SOCKET -> {
                    // readLine returns null at end of stream, which becomes an empty string below.
                    val line = reader?.readLine()
                    SystemClock.elapsedRealtime()
                    line ?: ""
                }
            }
        } catch (e: SocketTimeoutException) {
            // A 3-second read timeout ends up here and becomes an empty reply.
            LogUtils.i("SocketManager", "SocketTimeoutException：${e.message}")
            ""
        } catch (e: Exception) {
            e.message?.lowercase()?.contains("close")
            LogUtils.i("SocketManager", "readByBufferedReader：${e.message}")
            ""
        }
    }

    /**
     * Synchronized with sendMessage so a close cannot happen halfway through a write.
     */
    @Synchronized
    fun closeSocket() {
        // A null token removes every pending callback and message on the main handler.
        mainHandler.removeCallbacksAndMessages(null)
        writer?.close()
        reader?.close()
        socket?.close()
        // Clearing socket keeps connect from closing the same socket twice.
        socket = null
        writer = null
        LogUtils.i("SocketManager", "socket关闭成功")
    }

    /**
     * Expects the gzip-compressed JSON form of a reply; null comes back if decompression, parsing
     * or success fails, and only thrown errors reach onSocketReadError.
     */
    fun decodeCompressedCard(str: String): IdCardData? {
        val t0 = SystemClock.elapsedRealtime()
        try {
            val uncompress = GzipUtils.uncompress(str)
            val t1 = SystemClock.elapsedRealtime()
            val gzip_copy_time = "GZIP解压缩耗时：${t1 - t0}ms"
            val resultSocketData = try {
                JsonUtils.gson.fromJson(uncompress, ResultSocketData::class.java)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                null
            }
            LogUtils.i("SocketManager", "socket最终返回信息解析 resultSocketData != null  :${resultSocketData != null}")
            // A failed reply gives null without a listener call.
            if (resultSocketData != null && resultSocketData.isSuccess) {
                return buildIdCard(resultSocketData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("SocketManager", "socket最后数据读取异常：${e.message}")
            listener?.onSocketReadError()
        }
        return null
    }

    /**
     * Maps one JSON reply to RepSocketData and gives null only when parsing fails; the token
     * expiry check runs before that null check.
     */
    fun parseResponse(msg: String): RepSocketData? {
        val result = try {
            JsonUtils.gson.fromJson(msg, ResultSocketData::class.java)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
            null
        }
        // token 过期检测，清空本地 token
        if (result != null && result.isTokenExpired) {
            SpManager.token = ""
            LogUtils.i("SocketManager", "token已过期，已清空缓存token")
        }
        // An empty message also ends up here, since Gson gives null for empty input.
        if (result == null) {
            return null
        }
        if (result.isSuccess) {
            val requestId = result.requestId
            // A non-empty requestId takes precedence over any card fields: the result carries only
            // that id in an otherwise empty IdCardData.
            if (!requestId.isNullOrEmpty()) {
                val idCardData = IdCardData()
                idCardData.requestId = result.requestId
                return RepSocketData(null, idCardData, result.msg, result.isSuccess, result.type ?: "", result.code)
            }
            // Structured card fields come next and are built by buildIdCard.
            if (result.idCard != null || result.gatCard != null || result.yjzNewCard != null || result.yjzOldCard != null) {
                val idCardData = buildIdCard(result)
                return RepSocketData(null, idCardData, result.msg, result.isSuccess, result.type ?: "", result.code)
            }
            val data = result.data
            if (data != null) {
                val t0 = SystemClock.elapsedRealtime()
                // As a last step a data payload goes through NativeUtils.DecodeTea, and the
                // resulting bytes fill the first slot, leaving the card slot null.
                val decodeIdCardData = NativeUtils.DecodeTea(data)
                val t1 = SystemClock.elapsedRealtime()
                val data_copy_time = result.type + ",解密耗时：${t1 - t0}ms" + ", 解密数据：" + BytesUtils.bytesToHexString(decodeIdCardData)
                return RepSocketData(decodeIdCardData, null, result.msg, result.isSuccess, result.type ?: "", result.code)
            }
        }
        // Failed replies, and successes with nothing to decode, keep only the status fields.
        return RepSocketData(null, null, result.msg, result.isSuccess, result.type ?: "", result.code)
    }

    /**
     * Builds IdCardData from the first card section present, checked in the order idCard, gatCard,
     * yjzNewCard, yjzOldCard; later sections are ignored once one returns.
     */
    fun buildIdCard(resultSocketData: ResultSocketData): IdCardData? {
        try {
            var photoImage = byteArrayOf()
            // Each run block returns from buildIdCard itself, so whenever a section is present the
            // sections below it are never read.
            resultSocketData.idCard?.run {
                // With NO_IMAGE set, the photo stays an empty array instead of the server image.
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    photoImage = resultSocketData.idCard?.image ?: byteArrayOf()
                }
                LogUtils.i("SocketManager", "socket最终返回身份证信息解析成功： ")
                // All spaces are stripped from every text field, for example "A B" becomes "AB"; a
                // missing text field throws and ends in the catch below.
                return IdCardData(
                    this.address.replace(" ", ""),
                    this.birthday.replace(" ", ""),
                    "",
                    this.endDate.replace(" ", ""),
                    this.id.replace(" ", ""),
                    photoImage,
                    this.issue.replace(" ", ""),
                    "",
                    this.name.replace(" ", ""),
                    this.nation.replace(" ", ""),
                    this.sex.replace(" ", ""),
                    this.startDate.replace(" ", ""),
                    StatusCode.CARD_IDCARD.code,
                    ""
                ).apply {
                    // A missing fingerprint becomes an empty array rather than null.
                    fingerPrint = this@run.fingerPrint ?: byteArrayOf()
                }
            }
            resultSocketData.gatCard?.run {
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    photoImage = resultSocketData.gatCard?.image ?: byteArrayOf()
                }
                LogUtils.i("SocketManager", "socket最终返回港澳台居住证信息解析成功： ")
                // TextUtils.isEmpty is true for null as well as empty, so a missing nation becomes
                // "" instead of failing.
                val nationOrEmpty = if (TextUtils.isEmpty(this.nation)) {
                    ""
                } else {
                    this.nation.replace(" ", "")
                }
                return IdCardData(
                    this.address.replace(" ", ""),
                    this.birthday.replace(" ", ""),
                    "",
                    this.endDate.replace(" ", ""),
                    this.id.replace(" ", ""),
                    photoImage,
                    this.issue.replace(" ", ""),
                    "",
                    this.name.replace(" ", ""),
                    nationOrEmpty,
                    this.sex.replace(" ", ""),
                    this.startDate.replace(" ", ""),
                    StatusCode.CARD_IDCARD_GAT.code,
                    "",
                    cardType = this.cardType.replace(" ", ""),
                    passCheckId = this.passCheckId.replace(" ", ""),
                    issuesNumber = this.issuesNumber.replace(" ", "")
                ).apply {
                    fingerPrint = this@run.fingerPrint ?: byteArrayOf()
                }
            }
            // Permanent-residence cards fill the English and Chinese name fields and use their own
            // status codes, CARD_IDCARD_FOREIGN here and CARD_IDCARD_FOREIGN_OLD below.
            resultSocketData.yjzNewCard?.run {
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    photoImage = resultSocketData.yjzNewCard?.image ?: byteArrayOf()
                }
                LogUtils.i("SocketManager", "socket最终返回现版永居证信息解析成功： ")
                return IdCardData(
                    birthday = this.birthday.replace(" ", ""),
                    endDate = this.endDate.replace(" ", ""),
                    id = this.id.replace(" ", ""),
                    image = photoImage,
                    startDate = this.startDate.replace(" ", ""),
                    cardType = this.cardType.replace(" ", ""),
                    sex = this.sex.replace(" ", ""),
                    type = StatusCode.CARD_IDCARD_FOREIGN.code,
                    historicalNumber = this.historicalNumber.replace(" ", ""),
                    nameEnglishAdd = this.nameEnglishAdd.replace(" ", ""),
                    nationlity = this.nationlity.replace(" ", ""),
                    renewalNumber = this.renewalNumber.replace(" ", ""),
                    nameChinese = this.nameChinese.replace(" ", ""),
                    nameEnglish = this.nameEnglish.replace(" ", "")
                ).apply {
                    fingerPrint = this@run.fingerPrint ?: byteArrayOf()
                }
            }
            resultSocketData.yjzOldCard?.run {
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE) {
                    photoImage = resultSocketData.yjzOldCard?.image ?: byteArrayOf()
                }
                LogUtils.i("SocketManager", "socket最终返回2017版永居证信息解析成功： ")
                return IdCardData(
                    birthday = this.birthday.replace(" ", ""),
                    endDate = this.endDate.replace(" ", ""),
                    id = this.id.replace(" ", ""),
                    issue = this.issue.replace(" ", ""),
                    image = photoImage,
                    startDate = this.startDate.replace(" ", ""),
                    cardType = this.cardType.replace(" ", ""),
                    sex = this.sex.replace(" ", ""),
                    type = StatusCode.CARD_IDCARD_FOREIGN_OLD.code,
                    nameChinese = this.nameChinese.replace(" ", ""),
                    nameEnglish = this.nameEnglish.replace(" ", ""),
                    nationlity = this.nationlity.replace(" ", ""),
                    cardVersion = this.cardVersion.replace(" ", "")
                ).apply {
                    fingerPrint = this@run.fingerPrint ?: byteArrayOf()
                }
            }
        } catch (e: Exception) {
            // Any failure while copying fields is logged, and null is returned.
            LogUtils.e("SocketManager", "身份证数据解码失败：${e.message}")
        }
        return null
    }
}

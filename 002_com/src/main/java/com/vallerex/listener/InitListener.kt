/*
 * Callback interface receiving a numeric result code and an optional message, which defaults to
 * empty.
 */
package com.vallerex.listener

interface InitListener {
    fun onResponse(code: Int, msg: String = "")
}

/*
 * Callback interface receiving log output as a tag and an optional message.
 */
package com.vallerex.listener

interface LogcatListener {
    fun onLog(tag: String, msg: String = "")
}

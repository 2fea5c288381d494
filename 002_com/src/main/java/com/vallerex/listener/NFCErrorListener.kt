/*
 * Callback interface receiving an error description as a single string.
 */
package com.vallerex.listener

interface NFCErrorListener {
    fun onError(error: String)
}

/*
 * Immutable record of four strings; equality and hashing compare all four.
 */
package com.vallerex.bean

data class RegistBean(
    val appId: String,
    val deviceNumber: String,
    val hardwareNumber: String,
    val type: String
)

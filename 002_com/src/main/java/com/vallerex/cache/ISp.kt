package com.vallerex.cache

/** Typed key-value storage of the SDK settings. */
interface ISp {
    fun putString(key: String, value: String)
    fun getString(key: String, default: String): String
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putInt(key: String, value: Int)
    fun getInt(key: String, defaultValue: Int): Int
    fun putLong(key: String, value: Long)
    fun getLong(key: String, defaultValue: Long): Long
}

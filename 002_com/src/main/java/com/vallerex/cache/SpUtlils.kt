/*
 * Implements ISp over the shared preferences that MmkvManager opens, one typed get/put pair for
 * each of String, Boolean, Int and Long. All methods go through getSp, so a missing preferences
 * object turns writes into no-ops and reads into their defaults.
 */
package com.vallerex.cache

object SpUtlils : ISp {



    /**
     * {@see ISp#putString}
     */
    override fun putString(key: String, value: String) {
        // With no preferences the write is silently dropped. apply changes the in-memory value at
        // once and saves to disk asynchronously.
        getSp()?.edit()?.putString(key, value)?.apply()
    }

    /**
     * {@see ISp#getString}
     */
    override fun getString(key: String, default: String): String {
        // The default is returned both when the key is missing and when no preferences exist.
        return getSp()?.getString(key, default) ?: default
    }

    /**
     * {@see ISp#putBoolean}
     */
    override fun putBoolean(key: String, value: Boolean) {
        getSp()?.edit()?.putBoolean(key, value)?.apply()
    }

    /**
     * {@see ISp#getBoolean}
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return getSp()?.getBoolean(key, defaultValue) ?: defaultValue
    }

    /**
     * {@see ISp#putInt}
     */
    override fun putInt(key: String, value: Int) {
        getSp()?.edit()?.putInt(key, value)?.apply()
    }

    /**
     * {@see ISp#getInt}
     */
    override fun getInt(key: String, defaultValue: Int): Int {
        return getSp()?.getInt(key, defaultValue) ?: defaultValue
    }


    /**
     * {@see ISp#putLong}
     */
    override fun putLong(key: String, value: Long) {
        getSp()?.edit()?.putLong(key, value)?.apply()
    }

    /**
     * {@see ISp#getLong}
     */
    override fun getLong(key: String, defaultValue: Long): Long {
        return getSp()?.getLong(key, defaultValue) ?: defaultValue
    }


    /**
     * Reads MmkvManager.mmkv only on first use and keeps that result, including null, for the life
     * of the process.
     */
    private val spLazy = lazy {
        MmkvManager.mmkv
    }

    private fun getSp() = spLazy.value
}

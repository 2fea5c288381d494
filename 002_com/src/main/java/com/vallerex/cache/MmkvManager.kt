/*
 * Keeps the application context in a weak reference and lazily opens one private SharedPreferences
 * file, read_card_mmkv, from it. init must run before mmkv is first read, because the lazy value
 * is computed only once.
 */
package com.vallerex.cache

import android.content.Context
import java.lang.ref.WeakReference

/**
 *  mmkv管理者
 */
object MmkvManager {
    private var contextRef = WeakReference<Context>(null)
    fun init(context: Context, isDebug: Boolean = false) {
        contextRef = WeakReference(context.applicationContext)
    }

    private val mmkvLazy = lazy {
        // If the context is gone or was never set on first access, this yields null, and the lazy
        // keeps that null even after a later init.
        contextRef.get()?.getSharedPreferences("read_card_mmkv", Context.MODE_PRIVATE)
    }

    var context: WeakReference<Context>
        get() = this.contextRef
        set(value) {
            // Replacing the reference does not reopen preferences that were already created.
            contextRef = value
        }

    internal val mmkv by mmkvLazy
}

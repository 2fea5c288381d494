/*
 * Holds one configured Gson instance with custom adapters for Int, Double and Long plus an adapter
 * factory. It wraps serialization and parsing so that failures are logged and returned as an empty
 * string or null instead of being thrown.
 */
package com.vallerex.utils

import app.card.gson.AdapterFactory
import gson.adapter.DoubleAdapter
import gson.adapter.IntegerAdapter
import gson.adapter.LongAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object JsonUtils {
    const val TAG = "JsonUtils"
    /**
     * With HTML escaping disabled, characters such as <, > and & are written literally rather than
     * as unicode escapes.
     */
    val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapter(Int::class.javaObjectType, IntegerAdapter())
        .registerTypeAdapter(Double::class.java, DoubleAdapter())
        .registerTypeAdapter(Long::class.java, LongAdapter())
        .registerTypeAdapterFactory(AdapterFactory())
        .create()

    fun <T> toJson(bean: T): String {
        return try {
            gson.toJson(bean)
        } catch (e: Exception) {
            LogUtils.e(TAG, "数据解析错误： ${e.message}")
            ""
        }
    }

    fun <T> fromJson(string: String?, clazz: Class<T>): T? {
        return try {
            gson.fromJson(string, clazz)
        } catch (e: Exception) {
            LogUtils.e(TAG, "数据解析错误： ${e.message}")
            null
        }
    }

    inline fun <reified T> listFromJsonForGson(string: String): List<T>? {
        return try {
            // The element type is built at runtime from the reified T, because List<T> alone loses
            // T to erasure and Gson would then produce maps instead of T objects.
            val objectType: Type = TypeToken.getParameterized(ArrayList::class.java, T::class.java).type
            gson.fromJson<List<T>>(string, objectType)
        } catch (e: Exception) {
            LogUtils.e(TAG, "数据解析错误： ${e.message}")
            null
        }
    }

}

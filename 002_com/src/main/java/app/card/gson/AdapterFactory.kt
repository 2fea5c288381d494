package app.card.gson

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import gson.adapter.StringAdapter

/**
 * Hands Gson the [StringAdapter] for String fields, so a JSON null reads as an empty string.
 */
class AdapterFactory : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? =
        if (type.rawType == String::class.java) StringAdapter() as TypeAdapter<T> else null
}

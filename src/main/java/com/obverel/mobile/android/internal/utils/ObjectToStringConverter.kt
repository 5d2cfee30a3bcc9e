/*
 * Wraps one Gson instance to turn objects into JSON and back; the Type overloads handle generic
 * types that a Class cannot describe.
 */
package com.obverel.mobile.android.internal.utils

import com.google.gson.Gson
import java.lang.reflect.Type

internal class ObjectToStringConverter {

    private val gson = Gson()

    fun <T> toString(obj: T): String {
        return gson.toJson(obj)
    }

    fun <T> toString(obj: T, clazz: Class<T>): String {
        return gson.toJson(obj, clazz)
    }

    fun <T> toString(obj: T, clazz: Type): String {
        return gson.toJson(obj, clazz)
    }

    fun <T> fromString(string: String?, clazz: Class<T>): T? {
        // Malformed JSON or a mismatched type is logged and returned as null, so callers cannot
        // tell it apart from a JSON null.
        return try {
            gson.fromJson(string, clazz)
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }

    fun <T> fromString(string: String?, clazz: Type): T? {
        return try {
            gson.fromJson(string, clazz)
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }
}

/*
 * Adds getOrDefault and two-argument remove to maps typed with out variance by casting them to the
 * invariant map type and calling its own method.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package garlavel

import kotlin.internal.InlineOnly

@InlineOnly
@SinceKotlin("1.2")
inline fun <K, V> Map<out K, V>.getOrDefault(key: K, defaultValue: V): V =
    (this as Map<K, V>).getOrDefault(key, defaultValue)

@InlineOnly
@SinceKotlin("1.2")
inline fun <K, V> MutableMap<out K, out V>.remove(key: K, value: V): Boolean =
    (this as MutableMap<K, V>).remove(key, value)

/*
 * Case-insensitive match of an enum constant's name against a raw string; null never matches.
 */
package org.cyvolor.shikiapp.shared.utils.extensions

fun safeEquals(value: Enum<*>, raw: String?): Boolean = value.name.equals(raw, true)

@JvmName("safeEqualsExt")
fun Enum<*>.safeEquals(raw: String?): Boolean = safeEquals(this, raw)

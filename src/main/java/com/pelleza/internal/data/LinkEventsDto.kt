package com.pelleza.internal.data

/**
 * A sink's link events, read and written by `LinkEventsDto$$serializer`.
 * Nothing reads a member of it, so it has none; any two are equal.
 */
class LinkEventsDto {
    override fun equals(other: Any?): Boolean = other is LinkEventsDto

    override fun hashCode(): Int = 0
}

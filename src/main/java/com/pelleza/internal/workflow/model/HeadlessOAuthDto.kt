package com.pelleza.internal.workflow.model

/**
 * A pane's headless OAuth state, read and written by `HeadlessOAuthDto$$serializer`.
 * Nothing reads a member of it, so it has none; any two are equal.
 */
class HeadlessOAuthDto {
    override fun equals(other: Any?): Boolean = other is HeadlessOAuthDto

    override fun hashCode(): Int = 0
}

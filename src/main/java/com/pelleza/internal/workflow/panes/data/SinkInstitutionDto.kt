package com.pelleza.internal.workflow.panes.data

/**
 * The institution in a sink result's metadata, read and written by `SinkInstitutionDto$$serializer`.
 */
data class SinkInstitutionDto(
    val name: String = "",
    val institutionId: String = "",
) {
    /**
     * Called by the serializer with the presence mask first: an element whose bit is clear takes
     * its default.
     */
    internal constructor(seen0: Int, name: String?, institutionId: String?) : this(
        if (seen0 and 1 != 0) name!! else "",
        if (seen0 and 2 != 0) institutionId!! else "",
    )
}

package com.pelleza.internal.workflow.panes.data

/**
 * A sink's result, read and written by `SinkResultDto$$serializer`.
 */
data class SinkResultDto(
    val callback: String = "",
    val publicToken: String = "",
    val metadata: SinkResultMetadataDto? = null,
) {
    /**
     * Called by the serializer with the presence mask first: an element whose bit is clear takes
     * its default.
     */
    internal constructor(
        seen0: Int,
        callback: String?,
        publicToken: String?,
        metadata: SinkResultMetadataDto?,
    ) : this(
        if (seen0 and 1 != 0) callback!! else "",
        if (seen0 and 2 != 0) publicToken!! else "",
        if (seen0 and 4 != 0) metadata else null,
    )
}

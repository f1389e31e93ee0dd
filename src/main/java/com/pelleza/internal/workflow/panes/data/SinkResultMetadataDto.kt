package com.pelleza.internal.workflow.panes.data

/**
 * A sink result's metadata, read and written by `SinkResultMetadataDto$$serializer`.
 */
data class SinkResultMetadataDto(
    val institution: SinkInstitutionDto? = null,
) {
    /**
     * Called by the serializer with the presence mask first: an element whose bit is clear takes
     * its default.
     */
    internal constructor(seen0: Int, institution: SinkInstitutionDto?) : this(
        if (seen0 and 1 != 0) institution else null,
    )
}

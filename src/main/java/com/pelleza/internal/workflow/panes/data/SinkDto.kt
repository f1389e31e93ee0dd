package com.pelleza.internal.workflow.panes.data

import com.pelleza.internal.data.LinkEventsDto

/**
 * A pane's sink, read and written by `SinkDto$$serializer`.
 */
data class SinkDto(
    val result: SinkResultDto? = null,
    val publicToken: String = "",
    val errorJson: String? = null,
    val metadataJson: String = "",
    val events: LinkEventsDto? = null,
) {
    /**
     * Called by the serializer with the presence mask first: an element whose bit is clear takes
     * its default.
     */
    internal constructor(
        seen0: Int,
        result: SinkResultDto?,
        publicToken: String?,
        errorJson: String?,
        metadataJson: String?,
        events: LinkEventsDto?,
    ) : this(
        if (seen0 and 1 != 0) result else null,
        if (seen0 and 2 != 0) publicToken!! else "",
        if (seen0 and 4 != 0) errorJson else null,
        if (seen0 and 8 != 0) metadataJson!! else "",
        if (seen0 and 16 != 0) events else null,
    )
}

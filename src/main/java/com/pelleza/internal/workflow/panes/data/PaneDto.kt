package com.pelleza.internal.workflow.panes.data

import com.pelleza.internal.workflow.model.HeadlessOAuthDto

/**
 * A workflow pane, read and written by `PaneDto$$serializer`.
 */
data class PaneDto(
    val id: String = "",
    val shortDescription: String = "",
    val headlessOAuth: HeadlessOAuthDto? = null,
    val paneNodeId: String? = null,
    val sink: SinkDto? = null,
) {
    /**
     * Called by the serializer with the presence mask first: an element whose bit is clear takes
     * its default.
     */
    internal constructor(
        seen0: Int,
        id: String?,
        shortDescription: String?,
        headlessOAuth: HeadlessOAuthDto?,
        paneNodeId: String?,
        sink: SinkDto?,
    ) : this(
        if (seen0 and 1 != 0) id!! else "",
        if (seen0 and 2 != 0) shortDescription!! else "",
        if (seen0 and 4 != 0) headlessOAuth else null,
        if (seen0 and 8 != 0) paneNodeId else null,
        if (seen0 and 16 != 0) sink else null,
    )
}

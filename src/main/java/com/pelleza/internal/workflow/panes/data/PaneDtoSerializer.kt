/*
 * Converts a PaneDto to and from any kotlinx.serialization format one element at a time. The
 * descriptor fixes five optional elements at indices 0 to 4, and childSerializers supplies the
 * serializer for each index in the same order. Both deserialize and serialize address every
 * element through those indices. Decoding collects the element values together with a bitmask of
 * which elements were present, and hands the mask to the PaneDto constructor as its first
 * argument. Encoding skips each element that equals the empty string or null unless the format
 * asks for defaults to be written.
 */
package com.pelleza.internal.workflow.panes.data

import com.pelleza.internal.workflow.model.HeadlessOAuthDto
import com.pelleza.internal.workflow.model.`HeadlessOAuthDto$$serializer`
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object `PaneDto$$serializer` : kotlinx.serialization.internal.GeneratedSerializer<PaneDto> {

    /**
     * The order of the addElement calls defines the indices used throughout this object, so
     * reordering them breaks both directions. The true flag marks each element as optional, so the
     * input may leave any of them out. Serial names are snake_case, so the input key
     * short_description feeds the shortDescription property.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
            "com.pelleza.internal.workflow.panes.data.PaneDto",
            this,
            5,
        ).apply {
            addElement("id", true)
            addElement("short_description", true)
            addElement("headless_o_auth", true)
            addElement("pane_node_id", true)
            addElement("sink", true)
        }

    /**
     * Holds one serializer per descriptor index, in descriptor order. id and short_description are
     * non-null strings, while elements 2 to 4 also accept null.
     */
    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        `HeadlessOAuthDto$$serializer`.nullable,
        String.serializer().nullable,
        `SinkDto$$serializer`.nullable,
    )

    /**
     * Rebuilds a PaneDto from whatever elements the input carries. An element that is never read
     * stays null here, and its bit stays clear in the mask.
     */
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): PaneDto {
        val id: String?
        val short_description: String?
        val headless_o_auth: HeadlessOAuthDto?
        val pane_node_id: String?
        val sink: SinkDto?
        val mask0: Int
        var compositeInput: kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor)
        // When the decoder reports that it will deliver every element in descriptor order, each
        // element is read once by its index without the index loop. In that case mask0 is 31,
        // meaning the five low bits 1+2+4+8+16 are all set.
        if (compositeInput.decodeSequentially()) {
            id = compositeInput.decodeStringElement(descriptor, 0)
            short_description = compositeInput.decodeStringElement(descriptor, 1)
            headless_o_auth = compositeInput.decodeNullableSerializableElement(descriptor, 2, `HeadlessOAuthDto$$serializer`, null)
            pane_node_id = compositeInput.decodeNullableSerializableElement(descriptor, 3, String.serializer(), null)
            sink = compositeInput.decodeNullableSerializableElement(descriptor, 4, `SinkDto$$serializer`, null)
            mask0 = 31
        } else {
            var decoding: kotlin.Boolean = true
            // Bit n is set once element n has been read
            var seenMask: kotlin.Int = 0
            var idValue: String? = null
            var shortDescriptionValue: String? = null
            var headlessOAuthValue: HeadlessOAuthDto? = null
            var paneNodeIdValue: String? = null
            var sinkValue: SinkDto? = null
            // Runs until the decoder returns DECODE_DONE, so elements may arrive in any order. An
            // index outside 0 to 4 throws UnknownFieldException. For input holding only id and
            // sink, the mask ends as 1 or 16 = 17.
            while (decoding) {
                var index = compositeInput.decodeElementIndex(descriptor)
                when (index) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> { decoding = false
 }
                    0 -> { idValue = compositeInput.decodeStringElement(descriptor, 0)
                           seenMask = seenMask or 1 }
                    1 -> { shortDescriptionValue = compositeInput.decodeStringElement(descriptor, 1)
                                seenMask = seenMask or 2 }
                    2 -> { 
                        // The value read so far is passed as the previous value, so a repeated key
                        // is handed the earlier result rather than null.
                        headlessOAuthValue = compositeInput.decodeNullableSerializableElement(descriptor, 2, `HeadlessOAuthDto$$serializer`, headlessOAuthValue)
                        seenMask = seenMask or 4
                    }
                    3 -> { 
                        paneNodeIdValue = compositeInput.decodeNullableSerializableElement(descriptor, 3, String.serializer(), paneNodeIdValue)
                        seenMask = seenMask or 8
                    }
                    4 -> { 
                        sinkValue = compositeInput.decodeNullableSerializableElement(descriptor, 4, `SinkDto$$serializer`, sinkValue)
                        seenMask = seenMask or 16
                    }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
            id = idValue
            short_description = shortDescriptionValue
            headless_o_auth = headlessOAuthValue
            pane_node_id = paneNodeIdValue
            sink = sinkValue
            mask0 = seenMask
        }
        // Must come after the last element is read, so the decoder can close this structure before
        // control returns to the enclosing one.
        compositeInput.endStructure(descriptor)
        // The mask goes first, followed by the values in descriptor order, so the constructor
        // learns which elements were read.
        return PaneDto(mask0, id, short_description, headless_o_auth, pane_node_id, sink)
    }

    /**
     * Writes elements in descriptor order. Each element is written only when
     * shouldEncodeElementDefault asks for it, or when the value differs from the empty string (for
     * id and shortDescription) or from null (for the other three). With default Json settings, a
     * PaneDto with an empty id and only sink set writes just sink.
     */
    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: PaneDto) {
        val compositeOutput: kotlinx.serialization.encoding.CompositeEncoder = encoder.beginStructure(descriptor)
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 0) || value.id != "") {
            compositeOutput.encodeStringElement(descriptor, 0, value.id)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 1) || value.shortDescription != "") {
            compositeOutput.encodeStringElement(descriptor, 1, value.shortDescription)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 2) || value.headlessOAuth != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 2, `HeadlessOAuthDto$$serializer`, value.headlessOAuth)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 3) || value.paneNodeId != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.paneNodeId)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 4) || value.sink != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 4, `SinkDto$$serializer`, value.sink)
        }
        compositeOutput.endStructure(descriptor)
    }
}

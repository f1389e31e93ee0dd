/*
 * Converts a SinkInstitutionDto, which has two optional string elements, name and institution_id,
 * to and from a kotlinx.serialization format. Decoding tracks which of the two elements it saw in
 * a two-bit mask and passes the mask to the constructor ahead of the values. Encoding writes a
 * string only when it is non-empty or when the format asks for defaults.
 */
package com.pelleza.internal.workflow.panes.data

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.serializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object `SinkInstitutionDto$$serializer` : kotlinx.serialization.internal.GeneratedSerializer<SinkInstitutionDto> {

    /**
     * name is index 0 and institution_id is index 1, and both are optional in the input. The key
     * institution_id feeds the institutionId property.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
            "com.pelleza.internal.workflow.panes.data.SinkInstitutionDto",
            this,
            2,
        ).apply {
            addElement("name", true)
            addElement("institution_id", true)
        }

    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
    )

    /**
     * Returns a SinkInstitutionDto whose unread elements are null in the local variables and clear
     * in the mask.
     */
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): SinkInstitutionDto {
        val name: String?
        val institution_id: String?
        val mask0: Int
        var compositeInput: kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor)
        // When the decoder supplies both elements in order, both are read directly and mask0 is 3,
        // meaning bits 1 and 2 are set.
        if (compositeInput.decodeSequentially()) {
            name = compositeInput.decodeStringElement(descriptor, 0)
            institution_id = compositeInput.decodeStringElement(descriptor, 1)
            mask0 = 3
        } else {
            var decoding: kotlin.Boolean = true
            // Bit n is set once element n has been read
            var seenMask: kotlin.Int = 0
            var nameValue: String? = null
            var institutionIdValue: String? = null
            // Loops until DECODE_DONE and accepts the elements in either order. Any other index
            // throws UnknownFieldException. Input with only institution_id gives a mask of 2.
            while (decoding) {
                var index = compositeInput.decodeElementIndex(descriptor)
                when (index) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> { decoding = false
 }
                    0 -> { nameValue = compositeInput.decodeStringElement(descriptor, 0)
                           seenMask = seenMask or 1 }
                    1 -> { institutionIdValue = compositeInput.decodeStringElement(descriptor, 1)
                               seenMask = seenMask or 2 }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
            name = nameValue
            institution_id = institutionIdValue
            mask0 = seenMask
        }
        compositeInput.endStructure(descriptor)
        // The mask comes first, then name and institution_id, matching the descriptor order.
        return SinkInstitutionDto(mask0, name, institution_id)
    }

    /**
     * With default Json settings, an instance with an empty name and the institutionId set writes
     * only institution_id, because an empty string is skipped unless shouldEncodeElementDefault
     * returns true.
     */
    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: SinkInstitutionDto) {
        val compositeOutput: kotlinx.serialization.encoding.CompositeEncoder = encoder.beginStructure(descriptor)
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 0) || value.name != "") {
            compositeOutput.encodeStringElement(descriptor, 0, value.name)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 1) || value.institutionId != "") {
            compositeOutput.encodeStringElement(descriptor, 1, value.institutionId)
        }
        compositeOutput.endStructure(descriptor)
    }
}

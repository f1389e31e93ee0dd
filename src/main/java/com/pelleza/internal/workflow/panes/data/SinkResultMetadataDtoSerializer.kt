/*
 * Converts SinkResultMetadataDto, whose only element is a nullable institution. deserialize reads
 * institution and builds a presence mask, then hands both to the mask constructor, which keeps
 * institution only when bit 0 is set. serialize writes institution only when it is non-null or the
 * format asks for defaults. The test shows this: with default settings SinkResultMetadataDto()
 * encodes as {}, and with encodeDefaults it encodes as {"institution":null}.
 */
package com.pelleza.internal.workflow.panes.data

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.nullable

/**
 * Serializer for SinkResultMetadataDto with one optional element, institution at index 0.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object `SinkResultMetadataDto$$serializer` : kotlinx.serialization.internal.GeneratedSerializer<SinkResultMetadataDto> {

    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
            "com.pelleza.internal.workflow.panes.data.SinkResultMetadataDto",
            this,
            1,
        ).apply {
            // true marks the element optional, so input without an institution key is accepted and
            // takes the default.
            addElement("institution", true)
        }

    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        `SinkInstitutionDto$$serializer`.nullable,
    )

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): SinkResultMetadataDto {
        val institution: SinkInstitutionDto?
        val mask0: Int
        var compositeInput: kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor)
        if (compositeInput.decodeSequentially()) {
            institution = compositeInput.decodeNullableSerializableElement(descriptor, 0, `SinkInstitutionDto$$serializer`, null)
            // The sequential path always reads element 0, so it marks element 0 as seen.
            mask0 = 1
        } else {
            var decoding: kotlin.Boolean = true
            // Bit n is set once element n has been read
            var seenMask: kotlin.Int = 0
            var institutionValue: SinkInstitutionDto? = null
            while (decoding) {
                var index = compositeInput.decodeElementIndex(descriptor)
                when (index) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> { decoding = false
 }
                    0 -> { 
                        // The value read so far is passed back in as the previous value, and bit 0
                        // is set even when the value read is null.
                        institutionValue = compositeInput.decodeNullableSerializableElement(descriptor, 0, `SinkInstitutionDto$$serializer`, institutionValue)
                        seenMask = seenMask or 1
                    }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
            institution = institutionValue
            // {} leaves the mask at 0, so the constructor gives null. {"institution":null} sets it
            // to 1 with a null value, which also gives null.
            mask0 = seenMask
        }
        compositeInput.endStructure(descriptor)
        return SinkResultMetadataDto(mask0, institution)
    }

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: SinkResultMetadataDto) {
        val compositeOutput: kotlinx.serialization.encoding.CompositeEncoder = encoder.beginStructure(descriptor)
        // shouldEncodeElementDefault is true under encodeDefaults. Otherwise a null institution,
        // the default, is left out.
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 0) || value.institution != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 0, `SinkInstitutionDto$$serializer`, value.institution)
        }
        compositeOutput.endStructure(descriptor)
    }
}

/*
 * Converts a SinkResultDto to and from any kotlinx.serialization format. The object has two string
 * elements and an optional nested metadata object that is delegated to its own serializer. The
 * descriptor sets indices 0 to 2, which childSerializers, deserialize and serialize all share.
 * Decoding sets a bit per element read and passes the resulting mask to the constructor before the
 * values. Encoding leaves out empty strings and a null metadata unless the format asks for
 * defaults.
 */
package com.pelleza.internal.workflow.panes.data

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object `SinkResultDto$$serializer` : kotlinx.serialization.internal.GeneratedSerializer<SinkResultDto> {

    /**
     * Declares callback, public_token and metadata as indices 0, 1 and 2. All three are optional,
     * so any of them may be missing from the input.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
            "com.pelleza.internal.workflow.panes.data.SinkResultDto",
            this,
            3,
        ).apply {
            addElement("callback", true)
            addElement("public_token", true)
            addElement("metadata", true)
        }

    /**
     * Keeps descriptor order. The two strings are non-null, while metadata may be null.
     */
    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        `SinkResultMetadataDto$$serializer`.nullable,
    )

    /**
     * Produces a SinkResultDto from the elements actually present. Anything not read stays null
     * with its mask bit clear.
     */
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): SinkResultDto {
        val callback: String?
        val public_token: String?
        val metadata: SinkResultMetadataDto?
        val mask0: Int
        var compositeInput: kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor)
        // For a decoder that delivers all elements in order, each is read once by index and mask0
        // is 7, which is 1+2+4.
        if (compositeInput.decodeSequentially()) {
            callback = compositeInput.decodeStringElement(descriptor, 0)
            public_token = compositeInput.decodeStringElement(descriptor, 1)
            metadata = compositeInput.decodeNullableSerializableElement(descriptor, 2, `SinkResultMetadataDto$$serializer`, null)
            mask0 = 7
        } else {
            var decoding: kotlin.Boolean = true
            // Bit n is set once element n has been read
            var seenMask: kotlin.Int = 0
            var callbackValue: String? = null
            var publicTokenValue: String? = null
            var metadataValue: SinkResultMetadataDto? = null
            // Consumes indices until DECODE_DONE. An index outside 0 to 2 throws
            // UnknownFieldException. Input carrying callback and metadata but no public_token ends
            // with the mask 1 or 4 = 5.
            while (decoding) {
                var index = compositeInput.decodeElementIndex(descriptor)
                when (index) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> { decoding = false
 }
                    0 -> { callbackValue = compositeInput.decodeStringElement(descriptor, 0)
                           seenMask = seenMask or 1 }
                    1 -> { publicTokenValue = compositeInput.decodeStringElement(descriptor, 1)
                               seenMask = seenMask or 2 }
                    2 -> { 
                        // The metadata read so far is passed as the previous value, so a second
                        // metadata key receives the first result instead of null.
                        metadataValue = compositeInput.decodeNullableSerializableElement(descriptor, 2, `SinkResultMetadataDto$$serializer`, metadataValue)
                        seenMask = seenMask or 4
                    }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
            callback = callbackValue
            public_token = publicTokenValue
            metadata = metadataValue
            mask0 = seenMask
        }
        compositeInput.endStructure(descriptor)
        // endStructure runs before construction, and the mask is the first constructor argument,
        // followed by the three values.
        return SinkResultDto(mask0, callback, public_token, metadata)
    }

    /**
     * Writes callback and publicToken only when they are non-empty, and metadata only when it is
     * non-null, unless shouldEncodeElementDefault says defaults are wanted. With default Json
     * settings, an instance with only callback set writes a single element.
     */
    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: SinkResultDto) {
        val compositeOutput: kotlinx.serialization.encoding.CompositeEncoder = encoder.beginStructure(descriptor)
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 0) || value.callback != "") {
            compositeOutput.encodeStringElement(descriptor, 0, value.callback)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 1) || value.publicToken != "") {
            compositeOutput.encodeStringElement(descriptor, 1, value.publicToken)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 2) || value.metadata != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 2, `SinkResultMetadataDto$$serializer`, value.metadata)
        }
        compositeOutput.endStructure(descriptor)
    }
}

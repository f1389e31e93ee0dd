/*
 * Converts a SinkDto to and from any kotlinx.serialization format. The descriptor fixes five
 * optional elements at indices 0 to 4, and childSerializers, deserialize and serialize all refer
 * to elements by those indices. Decoding reads either sequentially or by index, and records each
 * element it sees as a bit in a mask. The constructor receives that mask before the values.
 * Encoding writes an element only when the format asks for defaults or the value differs from the
 * empty string or null. The nested result and events elements are handled by their own serializer
 * objects.
 */
package com.pelleza.internal.workflow.panes.data

import com.pelleza.internal.data.LinkEventsDto
import com.pelleza.internal.data.`LinkEventsDto$$serializer`
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object `SinkDto$$serializer` : kotlinx.serialization.internal.GeneratedSerializer<SinkDto> {

    /**
     * Index order comes from the order of these calls. The true flag lets the input omit any
     * element. Keys such as public_token and error_json are the serial names, not the property
     * names.
     */
    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
            "com.pelleza.internal.workflow.panes.data.SinkDto",
            this,
            5,
        ).apply {
            addElement("result", true)
            addElement("public_token", true)
            addElement("error_json", true)
            addElement("metadata_json", true)
            addElement("events", true)
        }

    /**
     * Must match the descriptor index by index. public_token and metadata_json are non-null
     * strings, while result, error_json and events also accept null.
     */
    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
        `SinkResultDto$$serializer`.nullable,
        String.serializer(),
        String.serializer().nullable,
        String.serializer(),
        `LinkEventsDto$$serializer`.nullable,
    )

    /**
     * Builds a SinkDto from the elements present in the input. Elements that are absent stay null
     * and leave their mask bit clear.
     */
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): SinkDto {
        val result: SinkResultDto?
        val public_token: String?
        val error_json: String?
        val metadata_json: String?
        val events: LinkEventsDto?
        val mask0: Int
        var compositeInput: kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor)
        // Taken when the decoder promises every element in order, so each index is read exactly
        // once and mask0 is 31, meaning all five bits are set.
        if (compositeInput.decodeSequentially()) {
            result = compositeInput.decodeNullableSerializableElement(descriptor, 0, `SinkResultDto$$serializer`, null)
            public_token = compositeInput.decodeStringElement(descriptor, 1)
            error_json = compositeInput.decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
            metadata_json = compositeInput.decodeStringElement(descriptor, 3)
            events = compositeInput.decodeNullableSerializableElement(descriptor, 4, `LinkEventsDto$$serializer`, null)
            mask0 = 31
        } else {
            var decoding: kotlin.Boolean = true
            // Bit n is set once element n has been read
            var seenMask: kotlin.Int = 0
            var resultValue: SinkResultDto? = null
            var publicTokenValue: String? = null
            var errorJsonValue: String? = null
            var metadataJsonValue: String? = null
            var eventsValue: LinkEventsDto? = null
            // Reads elements in whatever order the decoder reports them, until DECODE_DONE. An
            // unexpected index throws UnknownFieldException. Input with only public_token and
            // metadata_json yields the mask 2 or 8 = 10.
            while (decoding) {
                var index = compositeInput.decodeElementIndex(descriptor)
                when (index) {
                    kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> { decoding = false
 }
                    0 -> { 
                        // Passing the current value as the previous value lets a repeated result
                        // key build on the object already read.
                        resultValue = compositeInput.decodeNullableSerializableElement(descriptor, 0, `SinkResultDto$$serializer`, resultValue)
                        seenMask = seenMask or 1
                    }
                    1 -> { publicTokenValue = compositeInput.decodeStringElement(descriptor, 1)
                                seenMask = seenMask or 2 }
                    2 -> { 
                        errorJsonValue = compositeInput.decodeNullableSerializableElement(descriptor, 2, String.serializer(), errorJsonValue)
                        seenMask = seenMask or 4
                    }
                    3 -> { metadataJsonValue = compositeInput.decodeStringElement(descriptor, 3)
                               seenMask = seenMask or 8 }
                    4 -> { 
                        eventsValue = compositeInput.decodeNullableSerializableElement(descriptor, 4, `LinkEventsDto$$serializer`, eventsValue)
                        seenMask = seenMask or 16
                    }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
            result = resultValue
            public_token = publicTokenValue
            error_json = errorJsonValue
            metadata_json = metadataJsonValue
            events = eventsValue
            mask0 = seenMask
        }
        // Closes the structure only after every element has been consumed, so the decoder stays
        // positioned correctly for whatever follows.
        compositeInput.endStructure(descriptor)
        // The constructor takes the mask first, then the five values in descriptor order.
        return SinkDto(mask0, result, public_token, error_json, metadata_json, events)
    }

    /**
     * Each element is written when the format requests defaults, or when its value differs from
     * the skip value. That value is null for result, error_json and events, and the empty string
     * for publicToken and metadataJson. With default Json settings, a SinkDto holding only
     * errorJson writes that single element.
     */
    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: SinkDto) {
        val compositeOutput: kotlinx.serialization.encoding.CompositeEncoder = encoder.beginStructure(descriptor)
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 0) || value.result != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 0, `SinkResultDto$$serializer`, value.result)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 1) || value.publicToken != "") {
            compositeOutput.encodeStringElement(descriptor, 1, value.publicToken)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 2) || value.errorJson != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.errorJson)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 3) || value.metadataJson != "") {
            compositeOutput.encodeStringElement(descriptor, 3, value.metadataJson)
        }
        if (compositeOutput.shouldEncodeElementDefault(descriptor, 4) || value.events != null) {
            compositeOutput.encodeNullableSerializableElement(descriptor, 4, `LinkEventsDto$$serializer`, value.events)
        }
        compositeOutput.endStructure(descriptor)
    }
}

/*
 * Reads and writes LinkEventsDto as an empty structure. deserialize opens the structure, accepts
 * it only if the first element index read is DECODE_DONE, closes it and returns a fresh instance.
 * serialize writes an opening and a closing with nothing in between. With zero elements in the
 * descriptor, childSerializers is empty, and a format that decodes sequentially skips the index
 * check.
 */
package com.pelleza.internal.data

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi

/**
 * Serializer for LinkEventsDto, an object with no elements. Any key in the input throws
 * UnknownFieldException.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object `LinkEventsDto$$serializer` : kotlinx.serialization.internal.GeneratedSerializer<LinkEventsDto> {

    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
            "com.pelleza.internal.data.LinkEventsDto",
            this,
            0,
        )

    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf()

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): LinkEventsDto {
        var compositeInput: kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor)
        // In sequential mode the format reads elements in declared order without indices, and with
        // zero elements there is nothing to read.
        if (!compositeInput.decodeSequentially()) {
            // With no elements, DECODE_DONE is the only valid first index, so one check is enough.
            var index = compositeInput.decodeElementIndex(descriptor)
            if (index != kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE) {
                throw kotlinx.serialization.UnknownFieldException(index)
            }
        }
        // Runs on both paths so the closing of the structure is consumed.
        compositeInput.endStructure(descriptor)
        return LinkEventsDto()
    }

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: LinkEventsDto) {
        encoder.beginStructure(descriptor).endStructure(descriptor)
    }
}

/*
 * Handles HeadlessOAuthDto as a structure with no elements. deserialize opens it and accepts only
 * an immediate DECODE_DONE when the format does not decode sequentially. Either way it closes the
 * structure and returns a new instance. serialize emits just a begin and an end, and
 * childSerializers is empty to match the zero-element descriptor.
 */
package com.pelleza.internal.workflow.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi

/**
 * Serializer for HeadlessOAuthDto, an object with no elements. Any key in the input throws
 * UnknownFieldException.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object `HeadlessOAuthDto$$serializer` : kotlinx.serialization.internal.GeneratedSerializer<HeadlessOAuthDto> {

    override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(
            "com.pelleza.internal.workflow.model.HeadlessOAuthDto",
            this,
            0,
        )

    override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf()

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): HeadlessOAuthDto {
        var compositeInput: kotlinx.serialization.encoding.CompositeDecoder = decoder.beginStructure(descriptor)
        // A sequential format reads elements by position, and there are none, so no index is asked
        // for.
        if (!compositeInput.decodeSequentially()) {
            // The first index must be DECODE_DONE, because any other value names an element this
            // descriptor lacks.
            var index = compositeInput.decodeElementIndex(descriptor)
            if (index != kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE) {
                throw kotlinx.serialization.UnknownFieldException(index)
            }
        }
        // Called on both paths, so the closing of the structure is consumed before returning.
        compositeInput.endStructure(descriptor)
        return HeadlessOAuthDto()
    }

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: HeadlessOAuthDto) {
        encoder.beginStructure(descriptor).endStructure(descriptor)
    }
}

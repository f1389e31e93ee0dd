/*
 * Tests PaneDto$$serializer against JSON across every nested type. A full pane whose keys are in a
 * different order from the declaration decodes to the expected value and survives an
 * encode-then-decode. Absent keys take constructor defaults at each level. The default Json leaves
 * out defaults, while encodeDefaults writes them all, nulls included, and still decodes back to an
 * equal value.
 */
package com.pelleza.internal.workflow.panes.data

import com.pelleza.internal.data.LinkEventsDto
import com.pelleza.internal.workflow.model.HeadlessOAuthDto
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class PaneDtoSerializerTest {
    /**
     * headlessOAuth and events are empty instances. Any two of these are equal, so equality holds
     * after decoding.
     */
    private val pane = PaneDto(
        id = "pane-1",
        shortDescription = "Connect your bank",
        headlessOAuth = HeadlessOAuthDto(),
        paneNodeId = "node-9",
        sink = SinkDto(
            result = SinkResultDto(
                callback = "done",
                metadata = SinkResultMetadataDto(SinkInstitutionDto(name = "First Bank", institutionId = "ins_1")),
            ),
            publicToken = "public-sandbox-1",
            metadataJson = "{}",
            events = LinkEventsDto(),
        ),
    )

    /**
     * format defaults to the Json companion, whose settings are the defaults.
     */
    private fun decode(json: String, format: Json = Json) = format.decodeFromString(`PaneDto$$serializer`, json)

    private fun encode(value: PaneDto, format: Json = Json) = format.encodeToString(`PaneDto$$serializer`, value)

    @Test
    fun aPaneWithItsSinkDecodesAndEncodesBack() {
        // Keys are shuffled at each level, which shows decoding goes by key index and not by
        // position.
        val json = """{"short_description":"Connect your bank","id":"pane-1","pane_node_id":"node-9",
            "headless_o_auth":{},"sink":{"public_token":"public-sandbox-1","metadata_json":"{}","events":{},
            "result":{"metadata":{"institution":{"institution_id":"ins_1","name":"First Bank"}},"callback":"done"}}}"""
        assertEquals(pane, decode(json))
        assertEquals(pane, decode(encode(pane)))
    }

    @Test
    fun absentElementsTakeTheirDefaults() {
        // With no keys, every mask is 0, so all fields take their defaults.
        assertEquals(PaneDto(), decode("{}"))
        // Only some keys are set at each level, for example only institution_id, so name falls
        // back to the empty string.
        assertEquals(
            PaneDto(sink = SinkDto(errorJson = "{\"code\":1}", result = SinkResultDto(publicToken = "t",
                metadata = SinkResultMetadataDto(SinkInstitutionDto(institutionId = "ins_2"))))),
            decode("""{"sink":{"error_json":"{\"code\":1}","result":{"public_token":"t",
                "metadata":{"institution":{"institution_id":"ins_2"}}}}}"""),
        )
    }

    @Test
    fun defaultsAreLeftOutUnlessTheFormatEncodesThem() {
        val sparse = PaneDto(id = "p", sink = SinkDto(result = SinkResultDto(metadata = SinkResultMetadataDto())))
        // Only non-default values appear: id p and the chain down to metadata, whose null
        // institution is left out, giving {}.
        assertEquals("""{"id":"p","sink":{"result":{"metadata":{}}}}""", encode(sparse))
        val everything = Json { encodeDefaults = true }
        assertEquals(
            """{"id":"p","short_description":"","headless_o_auth":null,"pane_node_id":null,"sink":{"result":""" +
                """{"callback":"","public_token":"","metadata":{"institution":null}},"public_token":"",""" +
                """"error_json":null,"metadata_json":"","events":null}}""",
            encode(sparse, everything),
        )
        // The explicit nulls and empty strings set presence bits, but they equal the defaults, so
        // the decoded value matches sparse.
        assertEquals(sparse, decode(encode(sparse, everything), everything))
    }
}

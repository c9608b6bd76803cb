/*
 * Checks SdpTweaker in two ways. modifyOffer gets a hand-written offer, and its result is compared
 * line by line after splitting on CRLF. preferCodec is applied to a transceiver of a real
 * libwebrtc peer connection, built with a headless audio module, and is checked through the offer
 * that this connection then creates.
 */
package ai.ixdavel.oasis

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SdpTweakerTest {
    @Test
    fun `modifyOffer adds the default fmtp line only after an H264 rtpmap line that has none`() {
        // As libwebrtc writes them, five rtcp-fb lines stand between an rtpmap line and its fmtp line
        val rtcpFeedback = listOf("goog-remb", "transport-cc", "ccm fir", "nack", "nack pli").map { "a=rtcp-fb:103 $it" }
        // Payload 102 has no fmtp line and 103 has one, so only 102 should gain the default line.
        // It goes straight after 102's rtpmap line, ahead of the rtpmap line for 103.
        val lines = listOf(
            "m=video 9 UDP/TLS/RTP/SAVPF 102 103",
            "a=rtpmap:102 H264/90000",
            "a=rtpmap:103 H264/90000",
        ) + rtcpFeedback + "a=fmtp:103 profile-level-id=42001f"
        val sdp = lines.joinToString("\r\n")
        // The SDP is joined and split on CRLF, so the comparison catches the exact insert position
        // and shows that every other line is unchanged.
        val modified = SdpTweaker.modifyOffer(RTCSessionDescription(RTCSdpType.OFFER, sdp)).sdp.split("\r\n")
        assertEquals(
            lines.take(2) + ("a=fmtp:102 profile-level-id=42e01f;packetization-mode=1;level-asymmetry-allowed=1;" +
                "x-google-max-bframes=0;sps-pps-idr-in-keyframe=1") + lines.drop(2),
            modified,
        )
    }

    @Test
    fun `preferCodec puts the H264 codecs first on a real transceiver`() {
        val factory = PeerConnectionFactory(HeadlessAudioDeviceModule())
        // Only onIceCandidate is overridden; the interface's other callbacks keep their default
        // bodies.
        val peerConnection = factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {}
        })
        val transceiver = peerConnection.addTransceiver(
            factory.createVideoTrack("video", CustomVideoSource()),
            RTCRtpTransceiverInit(),
        )
        // Applied before createOffer so that the codec order appears in the offer's m=video line.
        SdpTweaker.preferCodec("H264", factory, transceiver)
        val offer = CompletableFuture<RTCSessionDescription>()
        peerConnection.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) {
                offer.complete(description)
            }

            override fun onFailure(error: String) {
                offer.completeExceptionally(IllegalStateException(error))
            }
        })
        // The m=video line lists the payload types in the order of preference
        val sdp = offer.get(10, TimeUnit.SECONDS).sdp
        // drop(3) skips "m=video", the port and the protocol, so for "m=video 9 UDP/TLS/RTP/SAVPF
        // 96 97" it leaves 96 and 97.
        val payloadTypes = sdp.split("\r\n").first { it.startsWith("m=video") }.split(" ").drop(3)
        val h264 = SdpTweaker.findH264PayloadTypes(sdp)
        // Takes VP8's payload type from its rtpmap line: "a=rtpmap:96 VP8/90000" gives "96".
        val vp8 = sdp.split("\r\n").first { it.contains("VP8/90000") }.substringAfter(':').substringBefore(' ')
        assertEquals(h264.first(), payloadTypes.first())
        // Every H264 type must be listed before VP8, and the first listed type must be H264.
        assertTrue(h264.all { payloadTypes.indexOf(it) < payloadTypes.indexOf(vp8) })
        peerConnection.close()
        factory.dispose()
    }
}

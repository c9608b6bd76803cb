/*
 * Rewrites WebRTC session descriptions as CRLF-separated SDP text and steers a video transceiver
 * toward a named codec. modifyOffer splits the offer into lines, inserts a default fmtp line after
 * each H264 rtpmap that lacks one in its block, and joins the lines again. A second text path adds
 * a b=AS bandwidth line and appends x-google bitrate parameters to fmtp lines carrying the 42e01f
 * profile, so it depends on those fmtp lines already existing. preferCodec works on codec
 * capabilities rather than text and reorders the factory's video sender codecs.
 */
package ai.ixdavel.oasis

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCRtpCodecCapability
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.media.MediaType

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object SdpTweaker {
    fun modifyOffer(original: RTCSessionDescription): RTCSessionDescription {
        // The `!!` throws NullPointerException if the description has no SDP text, and the SDP
        // type is passed through unchanged.
        return RTCSessionDescription(original.sdpType, ensureH264FmtpLines(original.sdp!!))
    }

    private fun ensureH264FmtpLines(sdp: String): String {
        val lines = sdp.split("\r\n").toMutableList()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.startsWith("a=rtpmap:") && line.contains("H264/90000")) {
                // Takes the text between the first colon and the first space, so 'a=rtpmap:102
                // H264/90000' gives '102'.
                val payloadType = line.substringAfter(':').substringBefore(' ')
                if (!hasFmtpLine(lines, i, payloadType)) {
                    val fmtpLine = createDefaultH264FmtpLine(payloadType)
                    lines.add(i + 1, fmtpLine)
                    // This extra step skips the newly inserted fmtp line, so the loop resumes at
                    // the line that followed the rtpmap.
                    i++
                }
            }
            i++
        }
        return lines.joinToString("\r\n")
    }

    private fun hasFmtpLine(lines: List<String>, startIdx: Int, payload: String): Boolean {
        // Looks past the rtpmap line up to the next rtpmap or media section: libwebrtc writes five
        // rtcp-fb lines before the fmtp line, and a second fmtp line leaves the codec undecodable.
        for (j in (startIdx+1) until lines.size) {
            if (lines[j].startsWith("a=fmtp:$payload")) return true
            if (lines[j].startsWith("a=rtpmap:") || lines[j].startsWith("m=")) break
        }
        return false
    }

    private fun createDefaultH264FmtpLine(payload: String): String {
        // The payload type comes first, followed by semicolon-separated parameters with no spaces;
        // addGoogleBitrateParams extends this same format by appending more ';key=value' pairs.
        return "a=fmtp:$payload " +
                "profile-level-id=42e01f;" +  // Constrained baseline, level 3.1
                "packetization-mode=1;" +
                "level-asymmetry-allowed=1;" +
                "x-google-max-bframes=0;" +
                "sps-pps-idr-in-keyframe=1"
    }

    private fun addBitrateControls(sdp: String, maxBitrate: Int, startBitrate: Int): String {
        var modified = sdp
        // Add bandwidth limit
        modified = addBandwidthLimit(modified, maxBitrate)
        // Add Google-specific parameters
        modified = addGoogleBitrateParams(modified, maxBitrate, startBitrate)
        return modified
    }

    private fun addBandwidthLimit(sdp: String, maxBitrate: Int): String {
        // Integer division truncates, so 2500000 gives b=AS:2500 and any value below 1000 gives
        // b=AS:0.
        val kbps = maxBitrate / 1000
        val lines = sdp.split("\r\n").toMutableList()

        for (i in lines.indices) {
            if (lines[i].startsWith("m=video")) {
                // Check if b=AS already exists
                val hasBandwidth = lines.subList(i + 1, lines.size).any { it.startsWith("b=AS:") }
                if (!hasBandwidth) {
                    lines.add(i + 1, "b=AS:$kbps")
                }
                // Only the first m=video section is handled.
                break
            }
        }

        return lines.joinToString("\r\n")
    }

    fun findH264PayloadTypes(sdp: String): List<String> {
        val lines = sdp.split("\r\n")
        return lines
            .filter { line -> line.startsWith("a=rtpmap:") }
            .filter { line -> line.contains("H264/90000") }
            .map { line -> line.substringAfter("a=rtpmap:").substringBefore(' ') }
    }

    fun preferCodec(preferredCodecName: String, factory: PeerConnectionFactory, rtcTransceiver: RTCRtpTransceiver) {
        val capabilities = factory.getRtpSenderCapabilities(MediaType.VIDEO)
        if (capabilities == null) {
            System.err.println("Could not get video sender capabilities.")
            return
        }
        val preferredCodecs = mutableListOf<RTCRtpCodecCapability>()
        val otherCodecs = mutableListOf<RTCRtpCodecCapability>()
        for (codec in capabilities.codecs) {
            val name = codec.name
            // The match is a case-insensitive substring test, so 'h264' selects 'H264'. The
            // factory's relative order is kept within each group.
            if (name.contains(preferredCodecName, ignoreCase = true)) {
                preferredCodecs.add(codec)
            } else {
                otherCodecs.add(codec)
            }
        }
        val orderedCodecs = preferredCodecs + otherCodecs
        // The list is empty only when the factory reports no codecs, because the two groups
        // together hold every capability.
        if (orderedCodecs.isEmpty()) {
            System.err.println("No video codecs found to set preferences for.")
            return
        }
        rtcTransceiver.setCodecPreferences(orderedCodecs)
    }

    private fun addGoogleBitrateParams(sdp: String, maxBitrate: Int, startBitrate: Int): String {
        // Look for H.264 fmtp line and add or modify Google-specific parameters
        val lines = sdp.split("\r\n")
        return lines.joinToString("\r\n") { line ->
            if (line.startsWith("a=fmtp:") && line.contains("profile-level-id=42e01f")) {
                val builder = StringBuilder()
                builder.append(line)

                // Add x-google-max-bitrate if not present
                if (!line.contains("x-google-max-bitrate")) {
                    builder.append(";x-google-max-bitrate=$maxBitrate")
                }

                // Add x-google-start-bitrate if not present
                if (!line.contains("x-google-start-bitrate")) {
                    builder.append(";x-google-start-bitrate=$startBitrate")
                }

                builder.toString()
            } else {
                line
            }
        }
    }
}

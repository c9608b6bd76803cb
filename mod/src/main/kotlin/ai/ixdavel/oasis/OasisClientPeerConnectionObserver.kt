/*
 * Handles WebRTC peer connection events for the client. Most callbacks only log through
 * OasisClient.printDebug. On CONNECTED it sets OasisClient.connected, and on FAILED it posts a
 * chat message and stops the client. Each local ICE candidate is sent over OasisClient.webSocket,
 * which must already be set, because the !! throws otherwise. For an incoming video track it adds
 * a sink that converts each frame into a 4-byte-per-pixel buffer, updates the FPS counters and
 * output size on OasisClient, and swaps the finished buffer into
 * OasisClient.currentOutputFrameBGRA.
 */
package ai.ixdavel.oasis

import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCPeerConnectionIceErrorEvent
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpReceiver
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.MediaStream
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack

import java.nio.ByteBuffer

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_124
import net.minecraft.class_156
import net.minecraft.class_2561

@Environment(EnvType.CLIENT)
internal class OasisClientPeerConnectionObserver : PeerConnectionObserver {
    override fun onSignalingChange(state: RTCSignalingState) {
        OasisClient.printDebug("onSignalingChange: $state")
    }

    override fun onConnectionChange(state: RTCPeerConnectionState) {
        OasisClient.printDebug("onConnectionChange: $state")
        // Only CONNECTED and FAILED act here. The other states are only logged by the line above.
        when (state) {
            RTCPeerConnectionState.NEW -> {}
            RTCPeerConnectionState.CONNECTING -> {}
            RTCPeerConnectionState.CONNECTED -> {
                OasisClient.printDebug("connected, should start videoSource now")
                // This observer only ever sets the flag to true and never clears it.
                OasisClient.connected = true
            }

            RTCPeerConnectionState.FAILED -> {
                // The text is styled with class_124.field_1061 and class_124.field_1067 before it
                // is posted.
                OasisClient.sendChatMessage(
                    class_2561.method_43470("Failed to connect to the server")
                        .method_27695(class_124.field_1061, class_124.field_1067)
                )
                // The stop comes after the chat message, so the user sees why the session ended.
                OasisClient.stop()
            }

            RTCPeerConnectionState.DISCONNECTED -> {}
            RTCPeerConnectionState.CLOSED -> {}
        }
    }

    override fun onIceConnectionChange(state: RTCIceConnectionState) {
        OasisClient.printDebug("onIceConnectionChange: " + state)
    }

    override fun onStandardizedIceConnectionChange(state: RTCIceConnectionState) {
        OasisClient.printDebug("onStandardizedIceConnectionChange: " + state)
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        OasisClient.printDebug("onIceConnectionReceivingChange: " + receiving)
    }

    override fun onIceGatheringChange(state: RTCIceGatheringState) {
        OasisClient.printDebug("onIceGatheringChange: " + state)
    }

    override fun onIceCandidate(candidate: RTCIceCandidate) {
        OasisClient.printDebug("Received ICE candidate: " + candidate)
        // Sends
        // {"type":"ice-candidate","candidate":{"candidate":sdp,"sdpMid":...,"sdpMLineIndex":...}}
        // as text so the remote side can add the candidate.
        OasisClient.webSocket!!.sendText(
            Json.encodeToString(
                JsonObject.serializer(),
                JsonObject(
                    mapOf(
                        "type" to JsonPrimitive("ice-candidate"),
                        "candidate" to
                            JsonObject(
                                mapOf(
                                    "candidate" to JsonPrimitive(candidate.sdp),
                                    "sdpMid" to JsonPrimitive(candidate.sdpMid),
                                    "sdpMLineIndex" to JsonPrimitive(candidate.sdpMLineIndex),
                                )
                            ),
                    )
                ),
            ),
            true,
        )
    }

    override fun onIceCandidateError(event: RTCPeerConnectionIceErrorEvent) {
        OasisClient.printDebug("onIceCandidateError: " + event)
    }

    override fun onIceCandidatesRemoved(candidates: Array<out RTCIceCandidate>) {
        OasisClient.printDebug("onIceCandidatesRemoved: " + candidates)
    }

    override fun onAddStream(stream: MediaStream) {
        OasisClient.printDebug("onAddStream: " + stream)
    }

    override fun onRemoveStream(stream: MediaStream) {
        OasisClient.printDebug("onRemoveStream: " + stream)
    }

    override fun onDataChannel(dataChannel: RTCDataChannel) {
        OasisClient.printDebug("onDataChannel: " + dataChannel)
    }

    override fun onRenegotiationNeeded() {
        OasisClient.printDebug("onRenegotiationNeeded")
    }

    override fun onAddTrack(receiver: RTCRtpReceiver, mediaStreams: Array<out MediaStream>) {
        OasisClient.printDebug("onAddTrack: " + receiver + ", " + mediaStreams)
    }

    override fun onRemoveTrack(receiver: RTCRtpReceiver) {
        OasisClient.printDebug("onRemoveTrack: " + receiver)
    }

    override fun onTrack(transceiver: RTCRtpTransceiver) {
        OasisClient.printDebug(
            "onTrack: " +
                transceiver +
                " " +
                transceiver.direction +
                " " +
                transceiver.sender.track?.kind +
                " " +
                transceiver.receiver.track?.kind
        )
        // The receiver's track can be null or not a video track, such as an audio track. The check
        // below returns early in either case, so no sink is added.
        val videoTrack = transceiver.receiver.track
        if (videoTrack !is VideoTrack) {
            return
        }
        // The starting size comes from the current output dimensions, for example 640×360×4 =
        // 921,600 bytes. The lambda captures this var and reassigns it, so it stays as the back
        // buffer from one frame to the next.
        var nextOutputFrameBGRA =
            ByteBuffer.allocate(
                OasisClient.currentOutputWidth * OasisClient.currentOutputHeight * 4, // 4 bytes per pixel
            )
        videoTrack.addSink { frame: VideoFrame ->
            if (OasisClient.incomingFpsStartMs == 0L) {
                // A value of zero means timing has not started, so the first frame records the
                // start time. The elapsed times below are divided by 1000.0, which treats them as
                // milliseconds.
                OasisClient.incomingFpsStartMs = class_156.method_658()
            } // milliseconds
            OasisClient.incomingFramesReceived++
            if (OasisClient.incomingFramesReceived % 50 == 0) {
                val now = class_156.method_658()
                val elapsedMs = now - OasisClient.incomingFpsStartMs
                if (elapsedMs > 0) {
                    // Cumulative rate since the first frame. For example, 100 frames over 4000 ms
                    // gives 100 / 4.0 = 25.00.
                    val fpsCum = OasisClient.incomingFramesReceived.toDouble() / (elapsedMs / 1000.0)
                    OasisClient.printDebug(
                        "Cumulative incoming FPS: ${String.format("%.2f", fpsCum)} over ${OasisClient.incomingFramesReceived} frames"
                    )
                }
            }
            // Track last 50 frame rate
            if (OasisClient.incomingLast50StartMs == 0L) {
                // Opens a new 50-frame window when none is active.
                OasisClient.incomingLast50StartMs = class_156.method_658()
                OasisClient.incomingLast50Count = 0
            }
            OasisClient.incomingLast50Count++
            if (OasisClient.incomingLast50Count == 50) {
                val now = class_156.method_658()
                val elapsedMs = now - OasisClient.incomingLast50StartMs
                if (elapsedMs > 0) {
                    // For example, 50 frames over 2000 ms gives 50 / 2.0 = 25.0. This value feeds
                    // the threshold check further down.
                    val fpsRecent = 50.0 / (elapsedMs / 1000.0)
                    OasisClient.currentReceiveFPS = fpsRecent
                    OasisClient.printDebug(
                        "Recent incoming FPS (last 50): ${String.format("%.2f", fpsRecent)}"
                    )
                }
                // reset window
                OasisClient.incomingLast50StartMs = class_156.method_658()
                // The start is re-stamped at the 50th frame, so the next window counts the frames
                // after it.
                OasisClient.incomingLast50Count = 0
            }
            // The capacity check is needed because the buffer swapped in at the end of the
            // previous frame may have been allocated for older dimensions. Resizing here keeps the
            // conversion from writing into a buffer of the wrong size.
            val mustResize =
                OasisClient.currentOutputWidth != frame.buffer.width ||
                    OasisClient.currentOutputHeight != frame.buffer.height ||
                    nextOutputFrameBGRA.capacity() !=
                    OasisClient.currentOutputWidth * OasisClient.currentOutputHeight * 4
            if (mustResize) {
                OasisClient.printDebug("resizing buffer")
                OasisClient.currentOutputWidth = frame.buffer.width
                OasisClient.currentOutputHeight = frame.buffer.height
                nextOutputFrameBGRA =
                    ByteBuffer.allocate(OasisClient.currentOutputWidth * OasisClient.currentOutputHeight * 4)
            }
            // Conversion, vertical flip and rewind happen in that order on the back buffer. If any
            // of them throws, the error is logged and the swap below still runs.
            try {
                // Use VideoBufferConverter for proper FourCC conversion
                VideoBufferConverter.convertFromI420(
                    frame.buffer,
                    nextOutputFrameBGRA,
                    FourCC.ABGR,
                )
                // The flip uses the current output dimensions, which match this frame after the
                // resize check above.
                OasisClient.flipByteBufferVertically(
                    nextOutputFrameBGRA,
                    OasisClient.currentOutputWidth,
                    OasisClient.currentOutputHeight,
                )

                OasisClient.printDebug(
                    "size of incoming frame: ${frame.buffer.width} by ${frame.buffer.height}"
                )

                // Reset the position so the buffer is read from the start
                nextOutputFrameBGRA.rewind()
            } catch (e: Exception) {
                OasisClient.printDebug("Error converting video frame: $e")
            }

            // The flag is only raised once the last full 50-frame window reached 20 FPS. It is
            // never reset here.
            if (OasisClient.currentReceiveFPS >= 20.0) {
                OasisClient.hasReceivedFrameBack = true
            }
            // These are updated on every frame, whether or not the buffer was resized.
            OUTPUT_VIDEO_WIDTH = frame.buffer.width
            OUTPUT_VIDEO_HEIGHT = frame.buffer.height
            // swap buffers
            val temp = nextOutputFrameBGRA
            // The shared front buffer becomes the next back buffer, and the freshly written one is
            // published for readers of currentOutputFrameBGRA.
            nextOutputFrameBGRA = OasisClient.currentOutputFrameBGRA
            OasisClient.currentOutputFrameBGRA = temp
            // The frame is released only after every read of frame.buffer above has finished.
            frame.release()
        }
    }
}

// Stand-in for the video service's relay (behind WEBSOCKET_DOMAIN), not the real service: a WebSocket server with a
// WebRTC peer that sends each received frame back with its colours inverted, in place of the video model.
package relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.FourCC;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import dev.onvoid.webrtc.media.video.VideoBufferConverter;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrack;
import java.net.InetSocketAddress;
import java.util.List;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class VideoRelay extends WebSocketServer {
    private final PeerConnectionFactory factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());

    public VideoRelay(String host, int port) {
        super(new InetSocketAddress(host, port));
        setReuseAddr(true);
    }

    /** Arguments: the address and the port to listen on (default 127.0.0.1 8765). */
    public static void main(String[] args) {
        new VideoRelay(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8765).start();
    }

    /** One peer connection a socket, made at the offer. */
    private static final class Session {
        RTCPeerConnection peerConnection;
        CustomVideoSource videoSource;
    }

    private static void log(WebSocket socket, String event) {
        System.out.println("[relay] " + socket.getRemoteSocketAddress() + " " + event);
    }

    @Override
    public void onStart() {
        System.out.println("[relay] listening on " + getAddress());
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.setAttachment(new Session());
        log(socket, "open");
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        String type = message.get("type").getAsString();
        log(socket, type);
        Session session = socket.getAttachment();
        JsonObject reply = new JsonObject();
        switch (type) {
            case "initialize_session" -> {
                // This stand-in grants no access key: only guest sessions
                if (!message.get("access_key").getAsString().isEmpty()) {
                    socket.close(CloseFrame.POLICY_VALIDATION, "Invalid access key");
                    return;
                }
                reply.addProperty("type", "session_id");
                reply.addProperty("session_id", message.get("session_id").getAsString());
                reply.addProperty("server_ip", socket.getLocalSocketAddress().getAddress().getHostAddress());
                reply.addProperty("server_port", socket.getLocalSocketAddress().getPort());
                socket.send(reply.toString());
            }
            case "offer" -> answer(socket, session, message.get("sdp").getAsString());
            case "ice-candidate" -> {
                JsonObject candidate = message.getAsJsonObject("candidate");
                session.peerConnection.addIceCandidate(new RTCIceCandidate(candidate.get("sdpMid").getAsString(),
                        candidate.get("sdpMLineIndex").getAsInt(), candidate.get("candidate").getAsString()));
            }
            case "prompt" -> {
                reply.addProperty("type", "prompt_ack");
                reply.addProperty("prompt", message.get("prompt").getAsString());
                reply.addProperty("success", true);
                socket.send(reply.toString());
            }
            default -> log(socket, "ignored");
        }
    }

    /** Applies the client's offer and sends the answer, with a video track that carries the restyled frames. */
    private void answer(WebSocket socket, Session session, String sdp) {
        session.videoSource = new CustomVideoSource();
        session.peerConnection = factory.createPeerConnection(new RTCConfiguration(), new Observer(socket, session));
        session.peerConnection.addTrack(factory.createVideoTrack("restyled", session.videoSource), List.of("restyled"));
        session.peerConnection.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, sdp), new Applied(socket, () ->
                session.peerConnection.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
                    @Override
                    public void onSuccess(RTCSessionDescription answer) {
                        session.peerConnection.setLocalDescription(answer, new Applied(socket, () -> {
                            JsonObject reply = new JsonObject();
                            reply.addProperty("type", "answer");
                            reply.addProperty("sdp", answer.sdp);
                            if (socket.isOpen()) socket.send(reply.toString());
                            log(socket, "answer sent");
                        }));
                    }

                    @Override
                    public void onFailure(String error) {
                        log(socket, "answer failed: " + error);
                    }
                })));
    }

    private record Applied(WebSocket socket, Runnable next) implements SetSessionDescriptionObserver {
        @Override
        public void onSuccess() {
            next.run();
        }

        @Override
        public void onFailure(String error) {
            log(socket, "description failed: " + error);
        }
    }

    private record Observer(WebSocket socket, Session session) implements PeerConnectionObserver {
        @Override
        public void onIceCandidate(RTCIceCandidate candidate) {
            JsonObject fields = new JsonObject();
            fields.addProperty("candidate", candidate.sdp);
            fields.addProperty("sdpMid", candidate.sdpMid);
            fields.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
            JsonObject message = new JsonObject();
            message.addProperty("type", "ice-candidate");
            message.add("candidate", fields);
            if (socket.isOpen()) socket.send(message.toString());
        }

        @Override
        public void onConnectionChange(RTCPeerConnectionState state) {
            log(socket, "peer " + state);
        }

        /** The stand-in for the video model: every received frame goes back with its colours inverted. */
        @Override
        public void onTrack(RTCRtpTransceiver transceiver) {
            if (!(transceiver.getReceiver().getTrack() instanceof VideoTrack track)) return;
            track.addSink(frame -> {
                int width = frame.buffer.getWidth();
                int height = frame.buffer.getHeight();
                byte[] pixels = new byte[width * height * 4];
                try {
                    VideoBufferConverter.convertFromI420(frame.buffer, pixels, FourCC.ABGR);
                    for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) ~pixels[i];
                    NativeI420Buffer restyled = NativeI420Buffer.allocate(width, height);
                    VideoBufferConverter.convertToI420(pixels, restyled, FourCC.ABGR);
                    VideoFrame restyledFrame = new VideoFrame(restyled, frame.timestampNs);
                    synchronized (session) {
                        if (session.videoSource != null) session.videoSource.pushFrame(restyledFrame);
                    }
                    restyledFrame.release();
                } catch (Exception e) {
                    log(socket, "frame failed: " + e);
                }
                frame.release();
            });
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        log(socket, "closed " + code + " " + reason);
        Session session = socket.getAttachment();
        if (session == null || session.peerConnection == null) return;
        session.peerConnection.close();
        synchronized (session) {
            session.videoSource.dispose();
            session.videoSource = null;
        }
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
        System.out.println("[relay] error: " + error);
    }
}

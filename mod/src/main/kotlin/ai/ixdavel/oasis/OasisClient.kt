/*
 * Captures the game's rendered picture, streams it over WebRTC to a remote service, and paints the
 * stream that comes back over the whole screen. A toggle key calls start, which opens a WebSocket.
 * Signaling messages arriving on it reach handleMessage, which drives the offer, answer and ICE
 * exchange on the peer connection built by setupPeerConnection. While connected, each HUD render
 * sends a downscaled frame, and once a frame has come back it is drawn. The session objects live
 * in OasisClient's fields, are published and cleared under its monitor, and are torn down by stop
 * so that start can run again.
 */
@file:Environment(EnvType.CLIENT)

package ai.ixdavel.oasis

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_124
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_318
import net.minecraft.class_332

/**
 * Size of every frame sent: the outgoing buffer holds 640 * 352 * 4 = 901,120 bytes, and sendFrame
 * fills all of it.
 */
const val VIDEO_WIDTH = 640
const val VIDEO_HEIGHT = 352
/**
 * Expected size of the received picture, twice the sent size on each axis. The initial received
 * buffer is sized from these values at startup: 1280 * 704 * 4 = 3,604,480 bytes.
 */
var OUTPUT_VIDEO_WIDTH = 1280
var OUTPUT_VIDEO_HEIGHT = 704
const val FPS_NUMERATOR = 24
const val FPS_DENOMINATOR = 1
/**
 * Integer arithmetic gives 1000 * 1 / 24 = 41 ms, not 41.67, so sending is capped at about 24.4
 * frames per second rather than exactly 24.
 */
const val MS_PER_FRAME = 1000 * FPS_DENOMINATOR / FPS_NUMERATOR

/**
 * Used only when the oasis.server system property is unset; start reads that property on every
 * call.
 */
const val WEBSOCKET_DOMAIN = "wss://relay.video-service.example"
const val WEBSOCKET_CONNECT_TIMEOUT_SECONDS = 10L      // Time to establish connection
const val TOTAL_TIMEOUT_SECONDS = 60L                   // Total operation timeout

/**
 * nextPrompt wraps by this list's size and indexes PROMPT_NAMES with the same index, so both lists
 * must keep the same length. Each currently has 29 entries.
 */
val PROMPT_LIST = listOf(
    "Real-world urban scene in the style of Venice, Italy, with high clarity and natural color rendering. Lighting is soft and warm, suggestive of late afternoon sun reflecting off water surfaces and historical architecture. The color palette features earthy reds, weathered browns, aged stone, and muted aqua tones. The atmosphere evokes a Mediterranean coastal climate with high humidity and subtle atmospheric haze.",
    "Real-world medieval style with low saturation and earthy, muted tones such as browns, grays, and dark greens. Lighting is soft and diffused, simulating overcast skies or candlelit interiors, creating a dim and subdued atmosphere. Textures are rough and natural, featuring stone, wood, and worn fabric surfaces with minimal polish. The overall aesthetic reflects a historical European rural setting with a focus on realism and pre-modern environmental conditions.",
    "Real-world Chinese aesthetic influenced by traditional architecture and natural landscapes. The color palette includes warm earth tones, deep reds, jade greens, and gold accents, with soft natural lighting or diffused sunlight creating a calm and balanced visual atmosphere. The setting reflects a temperate or subtropical East Asian climate, with textured materials such as aged wood, stone, and ceramic surfaces. The visual style emphasizes historical and cultural elements rooted in classical Chinese environments.",
    "Real-world style anime in a clean 2D style with precise liwnework and cel-shaded coloring. The color palette is vibrant and stylized, featuring strong contrasts and saturated tones such as bright blues, reds, and pastels. Lighting is dramatic and directional, with high contrast between highlights and shadows to emphasize depth. Backgrounds are richly detailed with painterly textures and often use soft gradients to create atmospheric perspective.",
    "Synthetic-2D style inspired by cosmic and galactic themes. The visual aesthetic emphasizes a luminous star-filled sky with glowing gradients and scattered nebula-like textures. The color palette is dominated by deep blues, purples, and silvers, contrasted with bright, radiant highlights resembling starlight. Lighting is high contrast, with sharp points of brightness against dark void-like backgrounds, creating a vivid and atmospheric galactic effect.",
    "Realistic 3D video game style inspired by steampunk aesthetics. The visual design features warm bronze, copper, and brass tones contrasted with deep browns, grays, and muted greens. Lighting is dramatic with high contrast, using warm directional light and ambient shadows to emphasize metal textures, riveted surfaces, and industrial materials. The atmosphere conveys a retro-futuristic mechanical world with detailed, weathered textures and a sense of aged craftsmanship.",
    "Realistic 3D cinematic style with a dark, foreboding atmosphere. The color palette is dominated by deep grays, muted blues, and desaturated greens with minimal highlights, creating a cold and oppressive tone. Lighting is low-key with strong directional shadows and limited ambient light, emphasizing high contrast between illuminated areas and darkness. Textures are detailed and gritty, with subtle atmospheric haze to enhance a sense of tension and unease.",
    "Realistic 3D video game look in a Futuristic city style with sleek, parametric urban forms and high-tech materials. The palette is cool and high-contrast—dominated by blues and teals with magenta accents—featuring reflective glass, chrome, and matte composites enhanced by bloom, glare, and subtle volumetric haze. Lighting is dramatic with neon highlights and rim light, plus global illumination and ambient occlusion for depth, creating a clean, tech-forward atmosphere.",
    "Real-world Suburbs style with soft, even natural daylight and balanced exposure. The color palette is neutral and low-saturation, emphasizing beiges, grays, soft greens, and muted blues. The visual aesthetic is calm and orderly with clean lines, low contrast, and wide depth of field typical of low-density residential environments. Climate is temperate and dry, with minimal atmospheric haze and gentle shadows.",
    "Synthetic-2D Mystical forest fantasy illustration style with soft, painterly textures, minimal linework, and smooth gradient shading. Lighting is diffused twilight with volumetric haze, subtle bloom, and soft shadows that emulate ambient occlusion. The color palette centers on deep greens and teals with cyan and indigo glows, conveying a humid, misty temperate rainforest atmosphere.",
    "Real-world Giza style with direct desert sunlight producing high contrast, hard-edged shadows, and minimal atmospheric haze. The color palette is warm and subdued, centered on sand-toned ochres, sun-baked beiges, and weathered stone neutrals against a pale, desaturated blue sky. Textures emphasize dry, granular surfaces and eroded mineral detail, with low humidity and a wide depth of field for clear, open vistas.",
    "Real-world Switzerland Village style under bright alpine daylight with a cool, crisp atmosphere and wide depth of field. The color palette is restrained and natural: clean whites, warm timber browns, slate grays, alpine greens, and desaturated sky blues. Textures emphasize smooth plaster, weathered wood grain, and rough mineral stone with high micro-contrast and minimal haze. Climate is temperate mountain with low humidity, producing well-defined shadows softened by ambient bounce from surrounding terrain.",
    "Real-world Shopping Mall style with bright, evenly distributed LED ceiling lighting, high-key exposure, and soft ambient bounce. The color palette is neutral and contemporary, dominated by clean whites and cool grays with restrained accent colors. Surfaces are polished and reflective with smooth glass, brushed metal, and glossy tile textures, rendered with high clarity, minimal noise, and subtle highlight bloom; depth of field is wide to convey a spacious indoor commercial environment.",
    "Real-world Football Stadium style under bright LED floodlights with high-key exposure, strong specular highlights, and minimal atmospheric haze. The color palette is cool and neutral, centered on clean whites and blues with desaturated grays and controlled saturated accents; contrast is high with crisp micro-contrast. Textures emphasize painted metal, smooth composites, and polished surfaces, rendered with broadcast-grade sharpness, wide depth of field, and subtle highlight bloom.",
    "Real-world Greek Village style under bright Mediterranean daylight with high contrast, crisp shadows, and low humidity. The color palette is dominated by clean whites with azure and ultramarine accents, complemented by warm sandy beiges and muted stone grays. Textures emphasize limewashed plaster, rough mineral stone, and sun-bleached wood, with minimal ornamentation and wide depth of field; lighting features strong specular highlights with cool sky-bounce filling the shadows.",
    "Real-world Antarctica style under low-angle polar daylight with high albedo reflections, crisp highlights, and soft, cool shadows. The color palette is cold and low-saturation, dominated by clean whites, pale cyans, and steel blues with subtle grays. Textures emphasize wind-scoured snow and compacted ice with fine granular detail, and the atmosphere includes light blowing snow and slight haze with a wide depth of field.",
    "Real-world The Surface of Mars style under clear, thin-atmosphere daylight with hard-edged shadows and slight butterscotch dust haze. The color palette is dominated by rust reds, ochres, and umbers with desaturated tan skies; contrast is high with subtle diffuse bounce from airborne dust. Textures emphasize fine, wind-rippled regolith and eroded rocky surfaces with dry, granular detail; the climate is extremely cold and arid with wide depth of field and crisp distant clarity.",
    "Realistic 3D video game in Call of Duty style with physically based rendering, high micro-contrast, and gritty post-processing including subtle grain, chromatic aberration, motion blur, and controlled depth of field. The color palette is desaturated and cool, centered on steel grays, muted tans, olive drabs, and dirty blues with restrained teal–orange accents. Lighting emphasizes hard directional daylight or cold artificial floodlights with volumetric haze, strong specular highlights, and screen-space ambient occlusion enhancing worn metal, rough concrete, and weathered composites.",
    "Real-world Monochrome style rendered in true grayscale with a wide dynamic range, deep blacks, and clean whites. Lighting is high-contrast with a defined key-to-fill ratio, crisp shadows, and soft highlight roll-off to emphasize form and texture. The palette is neutral with no color tint, using fine grain and gentle vignette; sharp micro-contrast and balanced exposure maintain clarity.",
    "Synthetic-3D Candyland style stylized 3D cartoon with smooth, rounded forms, soft edges, and exaggerated proportions. High-key lighting with soft global illumination, gentle bloom, and pronounced subsurface scattering; reflections are glossy with clean specular roll-off. The color palette is bright and saturated with bubblegum pinks, pastel mints, creamy whites, and sky blues, and surfaces resemble glossy enamel, translucent gelatin, and matte fondant.",
    "Real-world style with naturalistic rendering and high visual fidelity. Lighting is balanced and true-to-life, capturing natural daylight with accurate shadows and highlights. The color palette reflects real environments with neutral saturation and realistic contrast. Textures and surfaces appear detailed and authentic, emphasizing clarity and lifelike representation.",
    "Real-world style inspired by ancient Greek Olympus with a grand mythological aesthetic. The setting emphasizes monumental marble architecture, vast mountainous landscapes, and dramatic skies. The color palette is dominated by bright whites, soft golds, and deep blues, with high contrast between radiant sunlight and deep shadows. The atmosphere conveys a majestic and divine mood with crisp clarity and strong directional lighting.",
    "Realistic 3D fantasy style inspired by the Harry Potter films, depicting the interior of Hogwarts. The visual aesthetic uses warm, dim lighting with strong contrasts from torches and chandeliers, creating deep shadows and a slightly mystical atmosphere. The color palette emphasizes dark browns, grays, and stone textures, combined with warm golden highlights. Surfaces are detailed with aged stone, wood, and fabric textures, conveying a medieval gothic architectural style.",
    "Real-world volcanic eruption style with high clarity under direct midday sunlight. The lighting is harsh and bright, creating sharp contrasts between smoke, ash, and surrounding terrain. The color palette is dominated by deep grays, blacks, and fiery reds against a clear blue sky. The textures are naturalistic with dense particulate haze and strong atmospheric depth.",
    "Real-world urban style emphasizing affluent residential areas. The visual aesthetic includes clean streets, manicured greenery, and high-end architectural details with smooth, polished textures. The color palette is warm and neutral, dominated by beiges, grays, and muted greens, with balanced daylight creating natural highlights and soft shadows. The overall look conveys order, prosperity, and refined sophistication.",
    "Real-world urban style with high clarity and sharp detail under bright natural daylight. The color palette emphasizes cool grays, steel blues, and muted neutrals, reflecting concrete, glass, and metal surfaces. Lighting is strong and directional, creating defined shadows typical of midday in a dense metropolitan environment. The visual aesthetic highlights vertical structures, atmospheric haze, and a clear, crisp sense of scale characteristic of New York City.",
    "Synthetic-3D style inspired by Barbie animated films with glossy, polished surfaces and a distinctly stylized aesthetic. The color palette is dominated by saturated pinks, pastels, and light purples with high contrast and luminous highlights. Lighting is bright and even, with a soft glow that enhances a cheerful, idealized atmosphere. Textures are smooth and plastic-like, emphasizing a playful and toy-like quality.",
    "Synthetic-2D fantasy illustration in the style of classic fairy tale book art. The color palette is pastel and muted with soft pinks, blues, and golds, creating a whimsical and dreamlike atmosphere. Textures are painterly with delicate brush strokes, and shading is soft with diffused lighting that suggests a gentle, magical glow. The overall aesthetic emphasizes ornate details, flowing forms, and a romantic, storybook mood.",
    "Real-world tropical coastal style with bright, high-saturation colors and clear natural lighting. The climate is warm and humid, reflecting the Bahamas’ Caribbean setting with turquoise water tones, lush greens, and sandy beige hues. The atmosphere is vibrant and sunny, with crisp visual clarity under direct daylight and minimal haze. The textures emphasize smooth water surfaces, fine sand, and dense foliage with a lively, natural aesthetic."
)
// Display names, matching PROMPT_LIST by index
val PROMPT_NAMES = listOf(
    "Venice",
    "Medieval",
    "China",
    "Anime",
    "Starry Galaxy",
    "Steampunk",
    "Ominous",
    "Futuristic City",
    "Suburbs",
    "Mystical Forest",
    "Giza",
    "Switzerland Village",
    "Shopping Mall",
    "Football Stadium",
    "Greek Village",
    "Antarctica",
    "The Surface of Mars",
    "Call of Duty",
    "Monochrome",
    "Candyland",
    "Realistic",
    "Greek Olympus",
    "Hogwarts",
    "Volcano",
    "Neighborhood",
    "New York",
    "Barbie",
    "Fairytale",
    "The Bahamas",
)
/**
 * handleMessage sets this only when the server acknowledges a prompt with success. It takes the
 * prompt text from the acknowledgement, not from the request.
 */
var currentPrompt = ""

/* Feature flags */
const val DEBUG = false


/**
 * Holds at most one session at a time: the fields below are filled by start and
 * setupPeerConnection, and stop clears them all.
 */
object OasisClient : ClientModInitializer {
    /** The running game. */
    val minecraftClient: class_310
        get() = class_310.method_1551()

    /* The session, reset by stop() */
    var webSocket: WebSocket? = null
    var peerConnection: RTCPeerConnection? = null
    /**
     * Kept only so that stop can dispose them. Nothing else reads the factory after setup.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * sendFrame pushes frames into this source under the object's monitor, and stop clears it
     * under the same monitor.
     */
    private var videoSource: CustomVideoSource? = null
    /**
     * The toggle state. It turns true as soon as start is called, before any socket exists, so the
     * next press of the key calls stop.
     */
    private var running = false
    /**
     * Read on the render thread to gate sendFrame but written from other threads, so it is
     * volatile.
     */
    @Volatile
    var connected = false
    /**
     * Gates drawReceivedFrame, so nothing is drawn until a frame has arrived. stop clears it,
     * which hides the overlay immediately.
     */
    @Volatile
    var hasReceivedFrameBack = false

    /** Sent as user_agent in initialize_session; onOpen adds the window's width and height. */
    val userAgent = mutableMapOf<String, JsonElement>()
    /**
     * Starts at 0, and nextPrompt advances before sending, so the first press selects index 1
     * ("Medieval"). Index 0 comes back only after a wrap.
     */
    var currentPromptIndex = 0

    /* The received frame, written by the sink of OasisClientPeerConnectionObserver.onTrack */
    @Volatile
    var currentOutputWidth = OUTPUT_VIDEO_WIDTH
    @Volatile
    var currentOutputHeight = OUTPUT_VIDEO_HEIGHT
    /**
     * Because the reference is volatile, a reader sees either the old buffer or a newly assigned
     * one whole. The width, height and buffer are still separate fields, so drawReceivedFrame
     * checks that they agree.
     */
    @Volatile
    var currentOutputFrameBGRA: ByteBuffer = ByteBuffer.allocate(OUTPUT_VIDEO_WIDTH * OUTPUT_VIDEO_HEIGHT * 4)
    /**
     * Counters for the received frame rate. stop zeroes them so that each session measures from
     * scratch.
     */
    var incomingFpsStartMs = 0L
    var incomingFramesReceived = 0
    var incomingLast50StartMs = 0L
    var incomingLast50Count = 0
    var currentReceiveFPS = 0.0

    /**
     * Starts at 0, so the first sendFrame always passes the rate check. stop does not reset it.
     */
    private var lastFrameSentMs = 0L
    // ABGR ints written little-endian are R, G, B, A bytes, which libyuv calls ABGR; filled anew by each sendFrame
    private val outgoingPixels = ByteBuffer.allocate(VIDEO_WIDTH * VIDEO_HEIGHT * 4).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Reused across draws and replaced only when the received size changes.
     */
    private var texture: class_1043? = null
    private var textureId: class_2960? = null
    private lateinit var toggleKey: class_304
    private lateinit var nextPromptKey: class_304
    /**
     * ignoreUnknownKeys lets server messages carry fields the message classes don't declare
     * without failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun onInitializeClient() {
        // These key bindings are registered once, when the client initializes. The two callbacks
        // below then poll and draw on every tick and render.
        toggleKey = KeyBindingHelper.registerKeyBinding(class_304("key.oasis.toggle", 79, "category.oasis")) // GLFW_KEY_O
        nextPromptKey =
            KeyBindingHelper.registerKeyBinding(class_304("key.oasis.next_prompt", 80, "category.oasis")) // GLFW_KEY_P
        ClientTickEvents.END_CLIENT_TICK.register { _ ->
            while (toggleKey.method_1436()) {
                if (running) stop() else start()
            }
            while (nextPromptKey.method_1436()) {
                // Prompts change on every press, whether or not a session is open; nextPrompt
                // handles the no-socket case.
                nextPrompt()
            }
        }
        HudRenderCallback.EVENT.register { drawContext, _ ->
            if (connected) sendFrame()
            if (hasReceivedFrameBack) drawReceivedFrame(drawContext)
        }
    }

    fun printDebug(message: String) {
        // DEBUG is a compile-time false, so this prints nothing unless the constant is changed.
        if (DEBUG) println("[Oasis] $message")
    }

    fun sendChatMessage(message: class_2561) {
        // The message goes to the player's chat display through the game's HUD.
        minecraftClient.field_1705.method_1743().method_1812(message)
    }

    /**
     * Opens the WebSocket without blocking the caller; OasisWebSocketListener.onOpen goes on from
     * there. A connection that cannot be made ends like a close does.
     */
    fun start() {
        // This is set before the asynchronous connect, so a stop requested during connection is
        // honoured. stop also resets it if the connect later fails.
        running = true
        // The client is created fresh on each start. The address and access key are re-read from
        // system properties each time, so they can change between sessions.
        HttpClient.newHttpClient().newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(WEBSOCKET_CONNECT_TIMEOUT_SECONDS))
            .buildAsync(
                URI.create(System.getProperty("oasis.server", WEBSOCKET_DOMAIN)),
                OasisWebSocketListener(System.getProperty("oasis.accessKey", "")),
            )
            .orTimeout(TOTAL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .whenComplete { socket, error ->
                if (error == null) {
                    // On success only the socket is stored. The rest of the session setup goes on
                    // in the listener.
                    webSocket = socket
                } else {
                    // This branch also covers a TimeoutException raised when the 60-second limit
                    // expires before the handshake completes.
                    printDebug("WebSocket failed to open: $error")
                    sendChatMessage(
                        class_2561.method_43470("Failed to connect to the server")
                            .method_27695(class_124.field_1061, class_124.field_1067)
                    )
                    // Resetting everything lets the next toggle press start cleanly.
                    stop()
                }
            }
    }

    /**
     * Ends the session, whoever calls it, and leaves everything ready for a later start. Aborting
     * the socket delivers no close to the listener, so a stop the player asked for shows nothing.
     */
    fun stop() {
        // Closed first: a closed peer connection calls no observer, and they need the socket
        peerConnection?.close()
        // The objects are copied to locals so the fields can be cleared under the lock while the
        // objects stay reachable for release afterwards.
        val webSocket = webSocket
        val videoSource = videoSource
        val factory = factory
        // This is the same monitor sendFrame holds while pushing. A push already in progress
        // finishes before the fields are cleared, and any later push sees null, so the disposal
        // below never overlaps a push.
        synchronized(this) {
            this.webSocket = null
            this.peerConnection = null
            this.videoSource = null
            this.factory = null
        }
        // These flags and the frame-rate counters go back to their initial values, so a later
        // start begins as if the client were new.
        running = false
        connected = false
        hasReceivedFrameBack = false
        incomingFpsStartMs = 0L
        incomingFramesReceived = 0
        incomingLast50StartMs = 0L
        incomingLast50Count = 0
        currentReceiveFPS = 0.0
        // The socket is aborted only after the field is nulled, so nextPrompt can no longer reach
        // it.
        webSocket?.abort()
        // Released on a thread of its own, as stop() may be called from WebRTC's own callbacks
        thread {
            videoSource?.dispose()
            factory?.dispose()
        }
    }

    /**
     * Builds the factory, video source and peer connection outside the lock and publishes all
     * three together inside it. sendFrame and stop therefore never see a partly built session. A
     * headless audio module is used, and only one video track is added.
     */
    fun setupPeerConnection() {
        val factory = PeerConnectionFactory(HeadlessAudioDeviceModule())
        val videoSource = CustomVideoSource()
        // The observer receives the remote track, whose sink supplies the frames drawn by
        // drawReceivedFrame.
        val peerConnection = factory.createPeerConnection(RTCConfiguration(), OasisClientPeerConnectionObserver())
        // SEND_RECV lets a single transceiver both carry the game's frames out and receive the
        // returned stream.
        val transceiver = peerConnection.addTransceiver(
            factory.createVideoTrack("video", videoSource),
            RTCRtpTransceiverInit().apply { direction = RTCRtpTransceiverDirection.SEND_RECV },
        )
        // This runs before handleMessage creates the offer, so whatever it sets on the transceiver
        // is in place when the offer is built.
        SdpTweaker.preferCodec("H264", factory, transceiver)
        // Publishing under the monitor pairs with the synchronized clear in stop and the
        // synchronized push in sendFrame.
        synchronized(this) {
            this.factory = factory
            this.videoSource = videoSource
            this.peerConnection = peerConnection
        }
    }

    /**
     * Decodes one text message from the server and acts on its type. A session-id message starts
     * the offer, whose result is handled by OfferObserver; an answer becomes the remote
     * description; candidates are added as they arrive; and a prompt acknowledgement either
     * records the prompt or shows the error.
     */
    fun handleMessage(message: String) {
        val incoming = try {
            json.decodeFromString(MirageIncomingMessage.serializer(), message)
        } catch (e: IllegalArgumentException) {
            printDebug("Unreadable message: $e")
            return
        }
        // Every call goes through peerConnection?., so messages arriving after stop has cleared
        // the field are silently ignored.
        when (incoming) {
            is MirageIncomingSessionIdMessage -> peerConnection?.createOffer(RTCOfferOptions(), OfferObserver())
            is MirageIncomingAnswerMessage -> peerConnection?.setRemoteDescription(
                RTCSessionDescription(RTCSdpType.ANSWER, incoming.sdp),
                RemoteDescriptionObserver(),
            )
            is MirageIncomingIceCandidateMessage -> peerConnection?.addIceCandidate(
                RTCIceCandidate(incoming.candidate.sdpMid, incoming.candidate.sdpMLineIndex, incoming.candidate.candidate)
            )
            is MirageIncomingPromptAckMessage ->
                if (incoming.success) {
                    // This records the prompt the server reports having applied.
                    currentPrompt = incoming.prompt
                } else {
                    // A failure is shown in red bold style, with the same formatting as a
                    // connection failure. A missing error text gives an empty line.
                    sendChatMessage(
                        class_2561.method_43470(incoming.error ?: "")
                            .method_27695(class_124.field_1061, class_124.field_1067)
                    )
                }
        }
    }

    /** Moves to the next style, wrapping at the end, and asks an open session for it. */
    private fun nextPrompt() {
        // The index wraps around: for example, from index 28 this gives (28 + 1) % 29 = 0.
        currentPromptIndex = (currentPromptIndex + 1) % PROMPT_LIST.size
        // The chosen name is shown even when no session is open.
        sendChatMessage(class_2561.method_43470(PROMPT_NAMES[currentPromptIndex]))
        val prompt = MirageOutgoingPromptMessage(PROMPT_LIST[currentPromptIndex], false)
        // With no open socket only the index and chat change. The second constructor argument is
        // passed as false on every call here.
        webSocket?.sendText(json.encodeToString(MirageOutgoingMessage.serializer(), prompt), true)
    }

    /** Sends the game's picture, scaled to VIDEO_WIDTH x VIDEO_HEIGHT, at most once every MS_PER_FRAME. */
    private fun sendFrame() {
        // The HUD callback calls this on every rendered frame; the check below lets one through
        // only every 41 ms or more. At 144 rendered frames per second that is roughly every sixth
        // frame.
        val now = class_156.method_658()
        if (now - lastFrameSentMs < MS_PER_FRAME) return
        lastFrameSentMs = now
        // The screenshot is taken at the framebuffer's full size, which need not match 640 x 352.
        val screenshot = class_318.method_1663(minecraftClient.method_1522())
        val pixels = outgoingPixels.clear()
        // Nearest-pixel sampling takes the top-left source pixel of each cell. For a 1920-wide
        // screenshot, x = 639 reads column 639 * 1920 / 640 = 1917.
        for (y in 0 until VIDEO_HEIGHT) {
            for (x in 0 until VIDEO_WIDTH) {
                // putInt writes little-endian, because of the buffer's byte order, so each pixel
                // lands as the four bytes the ABGR conversion below expects.
                pixels.putInt(
                    screenshot.method_4315(
                        x * screenshot.method_4307() / VIDEO_WIDTH,
                        y * screenshot.method_4323() / VIDEO_HEIGHT,
                    )
                )
            }
        }
        // Every sampled pixel has already been copied, so the screenshot can be released before
        // conversion.
        screenshot.close()
        val buffer = NativeI420Buffer.allocate(VIDEO_WIDTH, VIDEO_HEIGHT)
        // The whole backing array is converted, which is exactly 640 * 352 * 4 bytes, all
        // overwritten by the loop above.
        VideoBufferConverter.convertToI420(pixels.array(), buffer, FourCC.ABGR)
        val frame = VideoFrame(buffer, System.nanoTime())
        synchronized(this) {
            // After stop, videoSource is null and the frame is simply dropped.
            videoSource?.pushFrame(frame)
        }
        // The frame is released after the push whether or not a source was present.
        frame.release()
    }

    /** Draws the latest received frame over the whole screen, upright. */
    private fun drawReceivedFrame(drawContext: class_332) {
        // Each volatile field is read once so that the size, the buffer and the check below all
        // refer to the same snapshot.
        val width = currentOutputWidth
        val height = currentOutputHeight
        val frame = currentOutputFrameBGRA
        // A mismatch means the size and the buffer come from different updates. For example, a
        // 1280 x 720 size paired with a 1280 x 704 buffer skips this draw instead of reading past
        // the buffer's end.
        if (frame.capacity() != width * height * 4) return
        var texture = texture
        // A new texture and identifier are made on the first draw and whenever the received size
        // differs from the current texture's. Otherwise the texture is reused.
        if (texture == null || texture.method_4525().method_4307() != width || texture.method_4525().method_4323() != height) {
            texture?.close()
            texture = class_1043(class_1011(width, height, false))
            textureId = minecraftClient.method_1531().method_4617("oasis", texture)
            this.texture = texture
        }
        val image = texture.method_4525()
        // duplicate() gives an independent position and byte order, so the shared buffer is left
        // untouched. Each 4-byte pixel is read as a little-endian int and passed to the image
        // unchanged.
        val colors = frame.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        for (row in 0 until height) {
            for (x in 0 until width) {
                // Rows arrive bottom-up after the sink's flip
                image.method_4305(x, height - 1 - row, colors.get(row * width + x))
            }
        }
        // Uploads the updated pixels; until this runs, the draw below would show the previous
        // contents.
        texture.method_4524()
        val screenWidth = drawContext.method_51421()
        val screenHeight = drawContext.method_51443()
        // The region size and the texture size are both the screen size, so the whole texture is
        // stretched across the screen whatever its real size is.
        drawContext.method_25290(textureId, 0, 0, 0f, 0f, screenWidth, screenHeight, screenWidth, screenHeight)
    }

    /** Reverses the row order of a buffer of width x height pixels, 4 bytes each, in place. */
    fun flipByteBufferVertically(buffer: ByteBuffer, width: Int, height: Int) {
        val rowBytes = width * 4
        // Both row buffers are allocated once per call and reused for every swap.
        val top = ByteArray(rowBytes)
        val bottom = ByteArray(rowBytes)
        // Only the top half is visited, each row swapping with its mirror. With height 3, row 0
        // swaps with row 2 and the middle row stays in place.
        for (row in 0 until height / 2) {
            val mirror = (height - 1 - row) * rowBytes
            buffer.get(row * rowBytes, top)
            buffer.get(mirror, bottom)
            buffer.put(row * rowBytes, bottom)
            buffer.put(mirror, top)
        }
    }
}

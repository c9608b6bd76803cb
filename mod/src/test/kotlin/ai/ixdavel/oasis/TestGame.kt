package ai.ixdavel.oasis

import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import net.minecraft.class_310
import relay.VideoRelay

/**
 * The game stand-in with the mod loaded through fabric.mod.json and its loop running, and the relay
 * stand-in on 127.0.0.1, which oasis.server points at; one of each for all the tests.
 */
object TestGame {
    /**
     * A free port is found by binding 0 and releasing it, and the relay process binds it
     * afterwards.
     */
    val relayPort = ServerSocket(0).use { it.localPort }
    val client = class_310(854, 480)

    init {
        // A process of its own, as the service is: in one process, libwebrtc decodes only the first H264 stream
        val relay = ProcessBuilder(
            ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
            VideoRelay::class.java.name, "127.0.0.1", relayPort.toString(),
        ).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { relay.destroy() })
        // Waits until the relay accepts connections, before the mod is loaded and the loop
        // started.
        waitFor { runCatching { Socket("127.0.0.1", relayPort).close() }.isSuccess }
        System.setProperty("oasis.server", "ws://127.0.0.1:$relayPort")
        client.loadMods()
        // A daemon thread, so the loop does not keep the JVM alive once the tests end.
        thread(isDaemon = true) { client.run() }
    }

    val chat: List<String>
        get() = client.field_1705.method_1743().messages

    /**
     * Polls every 50 ms and throws IllegalStateException "timed out" after the given number of
     * seconds, 30 by default.
     */
    fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}

/*
 * Drives the shared game loop from TestGame by typing keys with client.type, which the loop takes
 * on its next tick, then polls OasisClient's static state and the chat list with waitFor until the
 * expected result shows. All tests share one client, one relay process and OasisClient's static
 * fields. So each test that opens a session types "o" again in a finally block and waits for
 * webSocket to become null, leaving no session behind for the next test.
 */
package ai.ixdavel.oasis

import ai.ixdavel.oasis.TestGame.chat
import ai.ixdavel.oasis.TestGame.client
import ai.ixdavel.oasis.TestGame.waitFor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.class_1011
import net.minecraft.class_318
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The player's jobs, typed through the game stand-in's loop. */
class GameTest {
    @Test
    fun `the next-style key in a session sends the second prompt and its acknowledgement sets currentPrompt`() {
        // Starting at index 0 makes the next style PROMPT_LIST[1], which the wait below expects.
        OasisClient.currentPromptIndex = 0
        client.type("o")
        // Waits for the socket so that the style change below happens inside a session.
        waitFor { OasisClient.webSocket != null }
        try {
            client.type("p")
            // currentPrompt changes only when the relay's prompt_ack arrives, so this waits for
            // the round trip; the relay acknowledges every prompt with success true.
            waitFor { currentPrompt == PROMPT_LIST[1] }
            assertTrue(chat.contains(PROMPT_NAMES[1]))
        } finally {
            client.type("o")
            waitFor { OasisClient.webSocket == null }
        }
    }

    @Test
    fun `the next-style key wraps from the last style to the first`() {
        // From the last index, for example 4 in a list of 5, one press should give 0.
        OasisClient.currentPromptIndex = PROMPT_LIST.size - 1
        client.type("p")
        waitFor { OasisClient.currentPromptIndex == 0 }
        assertEquals(PROMPT_NAMES[0], chat.last())
    }

    @Test
    fun `a failed acknowledgement puts its error in chat`() {
        // Fed straight to handleMessage with no relay involved; success false should put the error
        // in chat, printed with its formatting names in front.
        OasisClient.handleMessage("""{"type":"prompt_ack","prompt":"Venice","success":false,"error":"Prompt rejected"}""")
        assertEquals("[RED, BOLD] Prompt rejected", chat.last())
    }

    @Test
    fun `the screen shows the game restyled by the relay, upright`() {
        client.type("o")
        try {
            waitFor(90) { OasisClient.hasReceivedFrameBack }
            Thread.sleep(500)
            // Taken on the game's thread, between two frames
            val screenshot = CompletableFuture<class_1011>()
            // The listener stays registered after the test; the isDone check makes every later
            // tick do nothing.
            ClientTickEvents.END_CLIENT_TICK.register {
                if (!screenshot.isDone) screenshot.complete(class_318.method_1663(it.method_1522()))
            }
            val image = screenshot.get(5, TimeUnit.SECONDS)
            // The test picture's red, green, blue and white quarters, inverted: cyan, magenta, yellow, black
            val expected = mapOf(213 to 150 to 0xFFFF00, 640 to 150 to 0xFF00FF, 213 to 360 to 0x00FFFF, 640 to 360 to 0x000000)
            // The expected colours are in the image's ABGR byte order, red in the low byte. Cyan
            // is 0xFFFF00, with red 00. The points sit inside the quarters of the 854 x 480 frame,
            // below the 60-row band.
            for ((point, color) in expected) {
                val actual = image.method_4315(point.first, point.second)
                for (shift in listOf(0, 8, 16)) {
                    // Red, green and blue are compared one byte at a time and alpha is ignored; a
                    // gap of up to 59 is allowed after encoding and colour conversion.
                    val difference = abs((actual shr shift and 0xFF) - (color shr shift and 0xFF))
                    assertTrue(difference < 60, "pixel $point is ${Integer.toHexString(actual)}")
                }
            }
        } finally {
            client.type("o")
            waitFor { OasisClient.webSocket == null }
        }
    }
}

/*
 * Starts and stops OasisClient sessions against TestGame's relay, chosen through the oasis.server
 * and oasis.accessKey system properties read at start. The tests then wait on OasisClient's static
 * fields and the shared chat list. A test that changes a property puts it back in finally, because
 * later tests in the same process rely on oasis.server pointing at the relay and on no access key
 * being set.
 */
package ai.ixdavel.oasis

import ai.ixdavel.oasis.TestGame.chat
import ai.ixdavel.oasis.TestGame.waitFor
import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SessionTest {
    private val server = "ws://127.0.0.1:${TestGame.relayPort}"

    @Test
    fun `a guest session reaches connected and stops without a word in chat`() {
        System.setProperty("oasis.server", server)
        // Counted before start, so that the check at the end catches any message that the session
        // or its stop adds.
        val chatBefore = chat.size
        OasisClient.start()
        waitFor { OasisClient.connected }
        OasisClient.stop()
        assertNull(OasisClient.webSocket)
        assertNull(OasisClient.peerConnection)
        assertFalse(OasisClient.connected)
        // Gives late callbacks a second to write to chat before the count is compared.
        Thread.sleep(1000)
        assertEquals(chatBefore, chat.size)
    }

    @Test
    fun `a refused access key ends the session with its reason in chat`() {
        System.setProperty("oasis.server", server)
        // The relay closes the socket with the reason "Invalid access key" for any non-empty key.
        System.setProperty("oasis.accessKey", "not-a-key")
        try {
            OasisClient.start()
            waitFor { chat.lastOrNull() == "[RED, BOLD] Invalid access key" }
            waitFor { OasisClient.webSocket == null && OasisClient.peerConnection == null }
        } finally {
            System.clearProperty("oasis.accessKey")
        }
    }

    @Test
    fun `an address where nothing listens ends with a failed connection in chat`() {
        // Binding port 0 and closing the socket at once yields a port that nothing listens on.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("oasis.server", "ws://127.0.0.1:$closedPort")
        try {
            OasisClient.start()
            waitFor { chat.lastOrNull() == "[RED, BOLD] Failed to connect to the server" }
            assertNull(OasisClient.webSocket)
        } finally {
            System.setProperty("oasis.server", server)
        }
    }

    @Test
    fun `onText hands a message split over frames to handleMessage once it is whole`() {
        OasisClient.start()
        waitFor { OasisClient.webSocket != null }
        try {
            // A fresh listener, not the socket's own, is driven directly; the open socket is only
            // passed in because onText requires one.
            val listener = OasisWebSocketListener("")
            val message = """{"type":"prompt_ack","prompt":"joined from two frames","success":true}"""
            // The first 30 characters stop mid-JSON and are sent with last false, so nothing may
            // be handled yet.
            listener.onText(OasisClient.webSocket!!, message.substring(0, 30), false)
            assertFalse(currentPrompt == "joined from two frames")
            listener.onText(OasisClient.webSocket!!, message.substring(30), true)
            // Checked without waiting, so handleMessage is expected to run inside the final onText
            // call.
            assertEquals("joined from two frames", currentPrompt)
        } finally {
            OasisClient.stop()
        }
    }
}

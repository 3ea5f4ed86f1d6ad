/*
 * Runs the real MainActivity and VoiceService under Robolectric against a VoiceServerStub on a
 * local port, with other players joined as plain WebSocket clients. JUnit makes a new instance per
 * test, so each test gets a fresh free port and a started server from the field initialisers,
 * before setUp runs. setUp points the app at that server through a system property and feeds the
 * shadow microphone from micLevel and readError. It also collects every AudioTrack write in played
 * and gives the activity the binder of the service the test controls. Tests click views, wait with
 * await while idling the main looper, and then check the views, the foreground notification and
 * what peers receive.
 */
package com.normera.voicetu

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import voiceserver.VoiceServerStub

/** Each job of the app, from MainActivity's views to the voice-server stand-in and back. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Asks the OS for a free port and closes the socket at once, so both the server and the app's
     * URL can use that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var server = startServer()
    private lateinit var controller: ServiceController<VoiceService>
    private lateinit var activity: MainActivity
    private val peers = mutableListOf<Peer>()
    @Volatile private var micLevel: Short = 0
    /**
     * Zero lets reads succeed; a negative value is returned as the read result and counted in
     * errorReads.
     */
    @Volatile private var readError = 0
    private val errorReads = AtomicInteger()
    private val played = LinkedBlockingQueue<ByteArray>()

    @Before
    fun setUp() {
        System.setProperty("voicetu.server.url", "ws://127.0.0.1:$port")
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Paces reads to about one per 20 ms, roughly like a live microphone.
                Thread.sleep(20)
                if (readError < 0) return readError.also { errorReads.incrementAndGet() }
                data.fill(micLevel, offset, offset + size)
                return size
            }
        })
        // Every buffer written to any AudioTrack lands in played, so tests can poll for what would
        // be heard.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.add(data) }
        controller = Robolectric.buildService(VoiceService::class.java).create()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The activity's bindService receives this controller's binder, so the activity and the
        // test share one VoiceService.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VoiceService::class.java), controller.get().onBind(Intent())
        )
        // setup() runs onCreate, which binds; idle then delivers onServiceConnected.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    @After
    fun tearDown() {
        controller.get().disconnect()
        peers.forEach { it.closeBlocking() }
        server.stop(1000)
    }

    @Test
    fun connectWithNickname() {
        shadowOf(app).clearStartedServices() // the binding that MainActivity made at its start
        click(R.id.btnConnect)
        assertEquals("Введите ник", view<TextInputLayout>(R.id.tilNick).error)
        // An empty nick shows the error and starts nothing.
        assertNull(shadowOf(app).nextStartedService)

        // First start: the microphone is asked for before anything starts
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        view<TextInputEditText>(R.id.etNick).setText("Ann")
        click(R.id.btnConnect)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0])
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 0 is PERMISSION_GRANTED; MainActivity reads only the first entry.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        await { status() == "Подключено" }
        // startVoice's startForegroundService is the first recorded start after the clear.
        assertEquals(VoiceService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Подключено как Ann", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className
        )
        assertFalse(view<View>(R.id.btnConnect).isEnabled)
        assertTrue(view<View>(R.id.btnDisconnect).isEnabled)
    }

    @Test
    fun talkSendsLoudFramesUntilMuted() {
        val bob = peer("Bob", 3.0, 4.0)
        connect("Ann")
        micLevel = 1000
        val frame = bob.next("audio")
        assertEquals("Ann", frame.getString("sender"))
        // Ann stands at the default origin and Bob at (3, 4), so the distance is 5 and the
        // server's volume is 1 - 5/32 = 0.84375.
        assertEquals(1 - 5 / 32.0, frame.getDouble("volume"), 1e-9)
        val pcm = Base64.getDecoder().decode(frame.getString("data"))
        // The payload is the constant mic sample as 16-bit PCM, 4096 bytes for one frame.
        assertArrayEquals(ByteArray(4096) { if (it % 2 == 0) 0xE8.toByte() else 0x03 }, pcm)
        await { view<ProgressBar>(R.id.pbVu).progress == 12 }

        click(R.id.btnMute)
        assertEquals("Включить микрофон", view<TextView>(R.id.btnMute).text)
        assertNoMore(bob)
        click(R.id.btnMute)
        bob.next("audio")

        // 100 lies below the levels 250 to 270, where RulesTest shows RMS crossing VAD_THRESH, so
        // no frame should be sent.
        micLevel = 100
        assertNoMore(bob)

        readError = AudioRecord.ERROR_DEAD_OBJECT // the microphone is lost: reading stops
        Thread.sleep(500)
        // A single counted error read means the recorder stopped after the first failure instead
        // of reading again.
        assertEquals(1, errorReads.get())
    }

    @Test
    fun listenPlaysOthersAtTheirVolumeUntilDeafened() {
        // At distance 16 the server sends volume 1 - 16/32 = 0.5, so the played bytes are the sent
        // sample halved.
        val bob = peer("Bob", 16.0, 0.0)
        connect("Ann")
        val speech = JSONObject().put("type", "audio").put("room", "global").put("sender", "Bob")
            .put("data", Base64.getEncoder().encodeToString(byteArrayOf(0xE8.toByte(), 0x03)))
            .toString()
        bob.send(speech)
        assertArrayEquals(byteArrayOf(0xF4.toByte(), 0x01), played.poll(5, TimeUnit.SECONDS))

        click(R.id.btnDeafen)
        bob.send(speech)
        // While deafened, nothing reaches AudioTrack within 500 ms.
        assertNull(played.poll(500, TimeUnit.MILLISECONDS))
        click(R.id.btnDeafen)
        bob.send(speech)
        assertArrayEquals(byteArrayOf(0xF4.toByte(), 0x01), played.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun playersNearbyFillTheList() {
        assertEquals(View.VISIBLE, view<View>(R.id.tvEmpty).visibility)
        peer("Bob", 3.0, 4.0)
        // Cid is at distance 40, beyond RANGE 32, so only Bob gets a row.
        peer("Cid", 40.0, 0.0)
        connect("Ann")
        val list = view<RecyclerView>(R.id.rvNeighbors)
        await { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals(
            listOf("🎙️", "Bob", "5.0 бл", "84%"),
            listOf(R.id.tvStatusIcon, R.id.tvPlayerName, R.id.tvDistance, R.id.tvVolume)
                .map { row.findViewById<TextView>(it).text.toString() }
        )
        assertEquals(View.GONE, view<View>(R.id.tvEmpty).visibility)

        click(R.id.btnDisconnect)
        await { list.childCount == 0 && view<View>(R.id.tvEmpty).visibility == View.VISIBLE }
    }

    @Test
    fun disconnectFromButtonAndNotification() {
        connect("Ann")
        click(R.id.btnDisconnect)
        assertDisconnected()

        connect("Ann")
        // The first notification action's intent is replayed as a start command, the path a tap on
        // it would take.
        val action = shadowOf(controller.get()).lastForegroundNotification.actions[0]
        controller.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        assertDisconnected()
    }

    @Test
    fun reconnectsWithTheSameNickAfterTheServerDrops() {
        connect("Ann")
        server.stop(1000)
        await { status() == "Отключено" }
        server = startServer()
        // Advances the main looper 5 seconds, so any delayed reconnect posted there runs against
        // the new server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        await { status() == "Подключено" }
        // The server stores the auth nick as the connection's attachment, so this proves the same
        // nick was sent again.
        assertEquals("Ann", server.connections.single().getAttachment<String>())
    }

    private fun assertDisconnected() {
        await { status() == "Отключено" && server.connections.isEmpty() }
        assertEquals(0, view<ProgressBar>(R.id.pbVu).progress)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Runs 6 seconds of looper time and then waits, to check that no reconnect follows a
        // deliberate disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        Thread.sleep(300)
        assertTrue(server.connections.isEmpty())
    }

    private fun assertNoMore(peer: Peer) {
        // The first sleep lets frames already in flight arrive before they are cleared; then 500
        // ms of silence is required.
        Thread.sleep(300)
        peer.received.clear()
        assertNull(peer.received.poll(500, TimeUnit.MILLISECONDS))
    }

    private fun connect(nick: String) {
        view<TextInputEditText>(R.id.etNick).setText(nick)
        click(R.id.btnConnect)
        await { status() == "Подключено" }
    }

    /**
     * isReuseAddr lets a restarted server rebind the same port right after stop; ready is counted
     * down in onStart.
     */
    private fun startServer() = VoiceServerStub(port).apply {
        isReuseAddr = true
        start()
        ready.await(5, TimeUnit.SECONDS)
    }

    /** Another player, standing at x, y in room "global". */
    private fun peer(nick: String, x: Double, y: Double) = Peer().also { peer ->
        server.move(nick, x, y, 0.0)
        // Kept so tearDown can close it.
        peers += peer
        peer.connectBlocking()
        peer.send(JSONObject().put("type", "auth").put("player", nick).toString())
        peer.send(JSONObject().put("type", "create_room").put("room", "global").toString())
        // create_room also joins an existing room; waiting for room_created makes sure the peer is
        // a member before the test goes on.
        peer.next("room_created")
    }

    inner class Peer : WebSocketClient(URI("ws://127.0.0.1:$port")) {
        val received = LinkedBlockingQueue<JSONObject>()
        /**
         * Skips messages of other types and fails as soon as one 5-second poll comes back empty.
         */
        fun next(type: String): JSONObject {
            while (true) {
                val message = received.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $type")
                if (message.getString("type") == type) return message
            }
        }
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received.add(JSONObject(message)) }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
    }

    private fun status() = view<TextView>(R.id.tvStatus).text.toString()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Runs every task due now on the paused main looper, which is how LiveData updates and click
     * effects get delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 250 times, 20 ms apart, which is about 5 s, and idles the looper before each
     * check so posted updates are seen.
     */
    private fun await(condition: () -> Boolean) {
        repeat(250) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }
}

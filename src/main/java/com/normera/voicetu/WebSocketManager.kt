/*
 * Connects a voice client to a WebSocket server, authenticates with the nick and joins one fixed
 * room. It then sends and receives base64 PCM audio frames and forwards neighbor lists to the
 * service callback. The handshake runs in order: connectAndAuth, then onOpen sends auth,
 * auth_success sends join_room, and joined_room or room_created reports CONNECTED. A server error
 * naming a missing room sends create_room instead. An unexpected close reports DISCONNECTED and,
 * after a fixed delay, asks the callback to reconnect; the volatile explicitDisconnect flag,
 * shared between socket and main threads, suppresses this after disconnectGracefully.
 */
package com.normera.voicetu

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URI
import java.util.Base64
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONArray
import org.json.JSONObject

class WebSocketManager(
    private val nick: String,
    private val callback: VoiceService.ServiceCallback
) : WebSocketClient(URI(System.getProperty("voicetu.server.url", SERVER_URL))) {

    /**
     * Delayed reconnect notifications run on the main thread through this handler, and
     * disconnectGracefully clears all of its pending posts.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Intentional disconnect guard — NEVER reconnect after user explicitly stops
    @Volatile var explicitDisconnect = false
    /**
     * True only while a delayed reconnect is pending; cleared when it fires, on connectAndAuth or
     * on disconnectGracefully.
     */
    @Volatile var reconnectScheduled = false
    /**
     * Only ever set to RECONNECT_DELAY_MS, recording the delay of the last scheduled reconnect.
     */
    @Volatile var reconnectDelayMs = 0L

    companion object {
        private const val TAG = "WebSocketManager"
        const val SERVER_URL = "ws://203.0.113.10:8889"
        const val RECONNECT_DELAY_MS = 5_000L
        const val ROOM = "global"
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    fun connectAndAuth() {
        // Both flags are reset so that an earlier graceful disconnect does not suppress reconnects
        // for this new attempt.
        explicitDisconnect = false
        reconnectScheduled = false
        callback.onConnectionStatus(ConnectionStatus.CONNECTING)
        try {
            connect()
        } catch (e: Exception) {
            Log.e(TAG, "connect() threw: ${e.message}")
            // If connect() throws, the same delayed reconnect path as an unexpected close is used.
            scheduleReconnect()
        }
    }

    fun disconnectGracefully() {
        // Set before close() so the resulting onClose returns early, with no DISCONNECTED status
        // and no reconnect.
        explicitDisconnect = true
        reconnectScheduled = false
        // A null token removes every pending runnable, which cancels any scheduled reconnect.
        mainHandler.removeCallbacksAndMessages(null)
        try { close() } catch (e: Exception) {
            Log.w(TAG, "close() threw: ${e.message}")
        }
    }

    /** Sends a single PCM audio frame (base64-encoded) to the server */
    fun sendAudioFrame(base64Data: String) {
        // Frames are dropped silently while the socket is not open; nothing is queued.
        if (!isOpen) return
        try {
            val msg = JSONObject().apply {
                put("type", "audio")
                put("data", base64Data)
                put("room", ROOM)
                put("sender", nick)
            }
            send(msg.toString())
        } catch (e: Exception) {
            Log.e(TAG, "sendAudioFrame error", e)
        }
    }

    // ─── WebSocketClient overrides ────────────────────────────────────────────

    override fun onOpen(handshakedata: ServerHandshake) {
        Log.d(TAG, "onOpen — sending auth for nick=$nick")
        try {
            val authMsg = JSONObject().apply {
                put("type", "auth")
                put("player", nick)
            }
            // Auth is the first message sent; the server's auth_success reply drives the join step
            // in handleMessage.
            send(authMsg.toString())
        } catch (e: Exception) {
            Log.e(TAG, "onOpen send auth error", e)
        }
    }

    override fun onMessage(message: String) {
        try {
            val json = JSONObject(message)
            handleMessage(json)
        } catch (e: Exception) {
            // Malformed JSON, and any exception escaping handleMessage (such as a non-object
            // neighbor entry), are only logged here.
            Log.d(TAG, "Ignoring unparseable message: $message")
        }
    }

    override fun onClose(code: Int, reason: String, remote: Boolean) {
        Log.d(TAG, "onClose code=$code reason=$reason remote=$remote explicit=$explicitDisconnect")
        // A close we asked for ends here.
        if (explicitDisconnect) return
        callback.onConnectionStatus(ConnectionStatus.DISCONNECTED)
        scheduleReconnect()
    }

    override fun onError(ex: Exception) {
        // Only logs; reconnecting happens solely in onClose.
        Log.e(TAG, "onError: ${ex.message}")
    }

    // ─── Message handling ─────────────────────────────────────────────────────

    private fun handleMessage(json: JSONObject) {
        // optString yields an empty string when "type" is absent, which falls through to the else
        // branch.
        when (val type = json.optString("type")) {
            "auth_success" -> {
                Log.d(TAG, "auth_success — joining room $ROOM")
                sendJoinRoom()
            }
            "joined_room" -> {
                Log.d(TAG, "joined_room — now CONNECTED")
                callback.onConnectionStatus(ConnectionStatus.CONNECTED)
            }
            "room_created" -> {
                Log.d(TAG, "room_created — now CONNECTED")
                callback.onConnectionStatus(ConnectionStatus.CONNECTED)
            }
            "audio" -> {
                val sender = json.optString("sender")
                // Frames are matched by nick, so frames from any sender with the same nick are
                // also dropped.
                if (sender == nick) return // discard own echo
                try {
                    val base64Data = json.optString("data")
                    // Volume defaults to 1.0 when the field is absent.
                    val volume = json.optDouble("volume", 1.0).toFloat()
                    // Invalid base64 throws here, and the catch below drops just this frame.
                    val pcmBytes = Base64.getDecoder().decode(base64Data)
                    callback.onAudioReceived(pcmBytes, volume)
                } catch (e: Exception) {
                    Log.w(TAG, "Error decoding audio frame: ${e.message}")
                }
            }
            "proximity_update" -> {
                // A missing array is treated as empty, so the callback still receives an empty
                // list.
                val neighborsArray = json.optJSONArray("neighbors") ?: JSONArray()
                val neighbors = parseNeighbors(neighborsArray)
                callback.onNeighborsUpdate(neighbors)
            }
            "error" -> {
                val errorMsg = json.optString("message", "")
                Log.w(TAG, "Server error: $errorMsg")
                // Server reports the room as missing — create it
                if (errorMsg.contains("не найдена", ignoreCase = true) || errorMsg.contains("not found", ignoreCase = true)) {
                    Log.d(TAG, "Room not found — creating room $ROOM")
                    sendCreateRoom()
                }
            }
            else -> {
                Log.d(TAG, "Unknown message type: $type")
            }
        }
    }

    private fun sendJoinRoom() {
        try {
            val msg = JSONObject().apply {
                put("type", "join_room")
                put("room", ROOM)
            }
            send(msg.toString())
        } catch (e: Exception) {
            Log.e(TAG, "sendJoinRoom error", e)
        }
    }

    /**
     * Asks the server to create the room.
     * Server response "room_created" is handled same as "joined_room" → CONNECTED.
     */
    private fun sendCreateRoom() {
        try {
            val msg = JSONObject().apply {
                put("type", "create_room")
                put("room", ROOM)
            }
            send(msg.toString())
        } catch (e: Exception) {
            Log.e(TAG, "sendCreateRoom error", e)
        }
    }

    /**
     * Missing fields get defaults: player "?", distance 0, volume 1, and muted and deafened false.
     */
    private fun parseNeighbors(array: JSONArray): List<Neighbor> {
        val result = mutableListOf<Neighbor>()
        for (i in 0 until array.length()) {
            val n = array.getJSONObject(i)
            val player = n.optString("player", "?")
            val distance = n.optDouble("distance", 0.0).toFloat()
            val volume = n.optDouble("volume", 1.0).toFloat()
            val muted = n.optBoolean("muted", false)
            val deafened = n.optBoolean("deafened", false)
            result.add(Neighbor(player, distance, volume, muted, deafened))
        }
        return result
    }

    // ─── Reconnect ────────────────────────────────────────────────────────────

    fun scheduleReconnect() {
        // No reconnect is ever scheduled after an explicit stop.
        if (explicitDisconnect) return
        reconnectScheduled = true
        reconnectDelayMs = RECONNECT_DELAY_MS
        // Calls are not deduplicated, so two quick calls post two runnables and produce two
        // onReconnectRequired calls after 5000 ms.
        mainHandler.postDelayed({
            // Checked again because disconnectGracefully may run during the delay.
            if (explicitDisconnect) return@postDelayed
            Log.d(TAG, "Reconnecting...")
            reconnectScheduled = false
            // Only notifies the callback; this class does not reconnect itself.
            callback.onReconnectRequired()
        }, RECONNECT_DELAY_MS)
    }
}

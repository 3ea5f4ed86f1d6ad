/*
 * Stand-in for the game's proximity voice server, which can't be had here. It speaks only what
 * VoiceTU's WebSocketManager sends and reads: auth, rooms, audio relayed to the players in range
 * at the volume their distance gives, and proximity updates. Player positions are the game's part:
 * lines "NICK X Y Z" on standard input set them (a player with none stands at 0 0 0).
 */
package voiceserver

import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlin.math.sqrt
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class VoiceServerStub(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    companion object {
        const val RANGE = 32.0
    }

    val ready = CountDownLatch(1)
    private val positions = HashMap<String, DoubleArray>()
    private val rooms = HashMap<String, MutableSet<WebSocket>>()

    override fun onStart() {
        println("Voice server stand-in on ws://127.0.0.1:$port")
        ready.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("Voice server stand-in: $ex")
    }

    @Synchronized
    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        rooms.values.filter { it.remove(conn) }.forEach(::sendProximity)
    }

    @Synchronized
    override fun onMessage(conn: WebSocket, message: String) {
        val msg = JSONObject(message)
        val room = msg.optString("room")
        when (msg.optString("type")) {
            "auth" -> {
                conn.setAttachment(msg.getString("player"))
                conn.send(JSONObject().put("type", "auth_success").toString())
            }
            "join_room" ->
                if (room in rooms) enter(conn, room, "joined_room")
                else conn.send(JSONObject().put("type", "error").put("message", "Room not found").toString())
            "create_room" -> {
                rooms.getOrPut(room) { HashSet() }
                enter(conn, room, "room_created")
            }
            "audio" -> for ((listener, distance) in inRange(conn, rooms[room].orEmpty())) {
                listener.send(JSONObject().put("type", "audio").put("data", msg.getString("data"))
                    .put("sender", nick(conn)).put("volume", volume(distance)).toString())
            }
        }
    }

    /** Sets where a player stands, as the game would, and tells that player's rooms. */
    @Synchronized
    fun move(nick: String, x: Double, y: Double, z: Double) {
        positions[nick] = doubleArrayOf(x, y, z)
        rooms.values.filter { members -> members.any { nick(it) == nick } }.forEach(::sendProximity)
    }

    private fun enter(conn: WebSocket, room: String, reply: String) {
        rooms.getValue(room).add(conn)
        conn.send(JSONObject().put("type", reply).toString())
        sendProximity(rooms.getValue(room))
    }

    private fun sendProximity(members: Set<WebSocket>) {
        for (member in members) {
            val neighbors = JSONArray()
            for ((other, distance) in inRange(member, members)) {
                neighbors.put(JSONObject().put("player", nick(other)).put("distance", distance)
                    .put("volume", volume(distance)).put("muted", false).put("deafened", false))
            }
            member.send(JSONObject().put("type", "proximity_update").put("neighbors", neighbors).toString())
        }
    }

    /** The other members within RANGE of conn, nearest first. */
    private fun inRange(conn: WebSocket, members: Set<WebSocket>): List<Pair<WebSocket, Double>> {
        val here = position(nick(conn))
        return members.filter { it != conn }
            .map { other ->
                val there = position(nick(other))
                other to sqrt((0..2).sumOf { (here[it] - there[it]) * (here[it] - there[it]) })
            }
            .filter { it.second <= RANGE }
            .sortedBy { it.second }
    }

    private fun position(nick: String) = positions[nick] ?: doubleArrayOf(0.0, 0.0, 0.0)

    private fun nick(conn: WebSocket): String = conn.getAttachment<String>() ?: ""

    private fun volume(distance: Double) = 1.0 - distance / RANGE
}

/** Starts the stand-in on the port given (8889 when none) and reads positions from stdin. */
fun main(args: Array<String>) {
    val server = VoiceServerStub(args.firstOrNull()?.toInt() ?: 8889)
    server.start()
    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.filter { it.size == 4 }
        .forEach { (nick, x, y, z) -> server.move(nick, x.toDouble(), y.toDouble(), z.toDouble()) }
}

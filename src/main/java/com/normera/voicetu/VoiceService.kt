/*
 * Runs voice chat as a foreground service that owns the audio player, the recorder and the
 * WebSocket manager, and exposes their state to the UI through LiveData. A bound client gets the
 * service from VoiceBinder, calls connect to start playback, start recording and open the socket,
 * and can then toggle mute or deafen. WebSocket events come back through serviceCallback, which
 * posts status and neighbour updates and forwards received audio to the player. disconnect,
 * reached from the client, from the notification's action through onStartCommand, or from
 * onDestroy, tears everything down, resets the LiveData and stops the service.
 */
package com.normera.voicetu

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData

import java.util.Base64

import kotlin.math.min

/**
 * Foreground Service для голосового чата.
 *
 * - Фоновый сервис живёт независимо от Activity/Fragment
 * - WebSocketManager работает здесь
 * - AudioRecorder/Player работают здесь
 * - VU-метр обновляется здесь
 * - Foreground notification с кнопкой отключения
 * - LiveData observers подключаются к UI
 * - START_NOT_STICKY: не рестартуем после убийства
 */
class VoiceService : LifecycleService() {

    // === Внутренние компоненты ===

    private var audioPlayer: AudioPlayer? = null
    /**
     * These stay null outside a connect–disconnect span, which is why every use goes through a
     * safe call.
     */
    private var audioRecorder: AudioRecorder? = null
    private var wsManager: WebSocketManager? = null

    // === Состояния ===

    val connectionStatus = MutableLiveData(ConnectionStatus.DISCONNECTED)
    val neighbors = MutableLiveData<List<Neighbor>>(emptyList())
    val vuLevel = MutableLiveData(0) // 0-100

    /**
     * Stays empty until connect, and is reused by onReconnectRequired and by the notification
     * text.
     */
    private var currentNick: String = ""

    /**
     * Callback для получения событий от WebSocketManager
     */
    private val serviceCallback = object : ServiceCallback {

        override fun onConnectionStatus(status: ConnectionStatus) {
            Log.d(TAG, "onConnectionStatus: $status")
            // postValue works from any thread and delivers on the main thread, and if several
            // values are posted before delivery, only the last one reaches observers.
            connectionStatus.postValue(status)

            // При отключении очищаем соседей
            if (status == ConnectionStatus.DISCONNECTED) {
                neighbors.postValue(emptyList())
                vuLevel.postValue(0)
            }
        }

        override fun onNeighborsUpdate(newNeighbors: List<Neighbor>) {
            neighbors.postValue(newNeighbors)
        }

        override fun onAudioReceived(pcm: ByteArray, volume: Float) {
            // Incoming audio is dropped while no player exists, for example after disconnect.
            audioPlayer?.playFrame(pcm, volume)
        }

        /**
         * Создаём новый WebSocketManager и подключаемся заново.
         */
        override fun onReconnectRequired() {
            Log.d(TAG, "onReconnectRequired — creating new WebSocketManager")
            // Создаём новый WS с тем же ником и callback
            wsManager = WebSocketManager(currentNick, this)
            // The new manager gets this same callback object, so its events keep feeding the same
            // LiveData.
            wsManager!!.connectAndAuth()
        }
    }

    private val binder = VoiceBinder()

    // === Lifecycle ===

    override fun onBind(intent: Intent): IBinder {
        // The super call lets LifecycleService dispatch its lifecycle events before the binder is
        // returned.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before any notification on it is posted by startForeground.
        createNotificationChannel()
    }

    /**
     * START_NOT_STICKY
     * После убийства не рестартуем
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Before connect has run, the notification shows a placeholder instead of an empty nick.
        val nick = if (currentNick.isEmpty()) "..." else currentNick
        val notification = buildNotification(nick)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q, the service declares the microphone foreground type so that
            // recording is allowed in the background.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        when (intent?.action) {
            // startForeground has already run even for the disconnect action, and disconnect then
            // removes the notification and stops the service.
            ACTION_DISCONNECT -> disconnect()
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        disconnect()
    }

    // === Публичные методы ===

    /**
     * connect(nick) — подключается к серверу.
     */
    fun connect(nick: String) {
        // Stored first so that a later reconnect uses this nick.
        currentNick = nick
        Log.d(TAG, "connect($nick)")

        // Показываем notification с ником
        val notification = buildNotification(nick)
        // Reposts under the same NOTIFICATION_ID, which replaces the placeholder text with the
        // real nick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Запускаем плеер
        val player = AudioPlayer()
        player.start()
        audioPlayer = player

        // Запускаем рекордер с VU-callback
        val recorder = AudioRecorder { frame, rms ->
            // VU-метр
            val vuVal = min(100, (400 * rms).toInt())
            // The RMS is scaled by 400 and capped, so an rms of 0.1 gives 40 and 0.3 gives 120,
            // which is clamped to 100.
            vuLevel.postValue(vuVal)

            // Отправляем аудио если подключены
            if (frame.isNotEmpty() && connectionStatus.value == ConnectionStatus.CONNECTED) {
                val b64 = Base64.getEncoder().encodeToString(frame)
                wsManager?.sendAudioFrame(b64)
            }
        }
        recorder.start()
        audioRecorder = recorder

        // Создаём wsManager и подключаемся
        wsManager = WebSocketManager(nick, serviceCallback)
        // The socket is opened only after the player and recorder are running.
        wsManager!!.connectAndAuth()
    }

    /**
     * disconnect() — отключается от сервера.
     */
    fun disconnect() {
        Log.d(TAG, "disconnect()")

        // Останавливаем WebSocket (graceful leave)
        wsManager?.disconnectGracefully()
        wsManager = null

        // Останавливаем аудио
        audioRecorder?.stop()
        audioRecorder = null
        audioPlayer?.stop()
        audioPlayer = null

        // Сбрасываем UI
        connectionStatus.postValue(ConnectionStatus.DISCONNECTED)
        neighbors.postValue(emptyList())
        vuLevel.postValue(0)

        // Убираем foreground notification
        stopForeground(true)
        stopSelf()
    }

    /**
     * setMute(muted)
     */
    fun setMute(muted: Boolean) {
        // Passed on to the recorder if one exists. When muting, the meter is also set to 0.
        audioRecorder?.setMute(muted)
        // При мьюте сбрасываем VU
        if (muted) vuLevel.postValue(0)
    }

    /**
     * setDeafen(deafened)
     */
    fun setDeafen(deafened: Boolean) {
        audioPlayer?.setDeafen(deafened)
    }

    // === Notification ===

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "VoiceTU voice chat service"
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Строит notification с кнопкой отключения.
     */
    private fun buildNotification(nick: String): Notification {
        // Кнопка отключения → PendingIntent на сервис
        val disconnectIntent = Intent(this, VoiceService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent per kind, and the service
        // and activity intents stay separate because they are of different types.
        val disconnectPendingIntent = PendingIntent.getService(
            this, 0, disconnectIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Tap → открыть приложение
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP reuses an activity that is already on top instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            this, 0, openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_connected_as, nick))
            .setSmallIcon(R.drawable.ic_mic)
            .setContentIntent(openAppPendingIntent)
            .addAction(
                R.drawable.ic_mic,
                getString(R.string.notification_action_disconnect),
                disconnectPendingIntent
            )
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val TAG = "VoiceService"
        /**
         * Shared by every startForeground call, so each new notification replaces the previous
         * one.
         */
        const val NOTIFICATION_ID = 1001
        const val NOTIFICATION_CHANNEL_ID = "voicetu_channel"
        const val ACTION_DISCONNECT = "com.normera.voicetu.ACTION_DISCONNECT"
    }

    // === ServiceCallback ===

    /**
     * Callback интерфейс для WebSocketManager.
     */
    interface ServiceCallback {
        /**
         * Implemented by serviceCallback, and the manager reports audio, status, neighbours and
         * reconnect requests through it.
         */
        fun onAudioReceived(pcm: ByteArray, volume: Float)
        fun onConnectionStatus(status: ConnectionStatus)
        fun onNeighborsUpdate(neighbors: List<Neighbor>)
        fun onReconnectRequired()
    }

    /**
     * Binder для привязки к сервису.
     */
    inner class VoiceBinder : Binder() {
        /**
         * Hands the bound client a direct reference to this instance, through which it calls
         * connect and observes the LiveData fields.
         */
        fun getService(): VoiceService = this@VoiceService
    }
}

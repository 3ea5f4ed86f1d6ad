/*
 * Shows a nickname field, Connect and Disconnect buttons, Mute and Deafen toggles, a VU bar and a
 * neighbor list, and drives all of them from VoiceService. After binding, onServiceConnected keeps
 * the service reference. Connect first checks the nick. It then asks for the microphone, plus
 * notifications on API 33 and up, when needed. After that, startVoice starts the service in the
 * foreground and calls connect. The Mute and Deafen flags are held here and pushed to the service
 * on each toggle. The observed status decides which controls are enabled.
 */
package com.normera.voicetu

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.normera.voicetu.databinding.ActivityMainBinding

/**
 * Главный экран: ник, подключение, микрофон и список соседей.
 *
 * Вся работа идёт в VoiceService; экран привязывается к нему и наблюдает его LiveData.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val adapter = NeighborAdapter()
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each click path uses ?.
     * or an early return, so presses before binding reach nothing.
     */
    private var service: VoiceService? = null
    /**
     * Local copies of the audio toggles, pushed to the service on every click and reset to false
     * by startVoice; they are never read back from the service.
     */
    private var muted = false
    private var deafened = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val voiceService = (binder as VoiceService.VoiceBinder).getService()
            service = voiceService
            // The activity is the lifecycle owner, so these observers stop when it is destroyed.
            voiceService.connectionStatus.observe(this@MainActivity) { showStatus(it) }
            voiceService.neighbors.observe(this@MainActivity) { list ->
                adapter.updateList(list)
                binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
            voiceService.vuLevel.observe(this@MainActivity) { binding.pbVu.progress = it }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only the reference is dropped; the LiveData observers stay attached to the old
            // service object.
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.rvNeighbors.layoutManager = LinearLayoutManager(this)
        binding.rvNeighbors.adapter = adapter

        binding.btnConnect.setOnClickListener { onConnectClicked() }
        binding.btnDisconnect.setOnClickListener { service?.disconnect() }
        binding.btnMute.setOnClickListener {
            // Mute and Deafen are enabled only while the status is not DISCONNECTED, so toggles
            // normally happen on a live connection.
            muted = !muted
            service?.setMute(muted)
            showAudioButtons()
        }
        binding.btnDeafen.setOnClickListener {
            deafened = !deafened
            service?.setDeafen(deafened)
            showAudioButtons()
        }

        // BIND_AUTO_CREATE creates the service for the binding alone; it becomes a started
        // foreground service only in startVoice.
        bindService(Intent(this, VoiceService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Pairs with bindService in onCreate; a service already started by startVoice keeps
        // running after this unbind.
        unbindService(connection)
        super.onDestroy()
    }

    private fun onConnectClicked() {
        // nick() trims, so a name of only spaces counts as empty.
        if (nick().isEmpty()) {
            binding.tilNick.error = getString(R.string.nick_empty)
            return
        }
        binding.tilNick.error = null

        // Без микрофона подключаться нет смысла: сначала спрашиваем разрешения
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are
            // asked for the microphone alone.
            val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            } else {
                arrayOf(Manifest.permission.RECORD_AUDIO)
            }
            // Connecting resumes in onRequestPermissionsResult, not here.
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
            return
        }
        startVoice()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. It is RECORD_AUDIO, first in both arrays, so a refused
        // notification permission still lets the connection start.
        if (requestCode == REQUEST_PERMISSIONS &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            startVoice()
        }
    }

    private fun startVoice() {
        // If the binding has not completed yet, the click silently does nothing.
        val voiceService = service ?: return
        // Starting the service, not just binding it, keeps it alive after the activity unbinds.
        startForegroundService(Intent(this, VoiceService::class.java))
        // Новое подключение начинается с включёнными микрофоном и звуком
        muted = false
        deafened = false
        showAudioButtons()
        voiceService.connect(nick())
    }

    private fun nick(): String = binding.etNick.text?.toString()?.trim().orEmpty()

    private fun showStatus(status: ConnectionStatus) {
        binding.tvStatus.setText(
            when (status) {
                ConnectionStatus.DISCONNECTED -> R.string.status_disconnected
                ConnectionStatus.CONNECTING -> R.string.status_connecting
                ConnectionStatus.CONNECTED -> R.string.status_connected
            }
        )
        // CONNECTING counts as connected here: the nick field and Connect lock, and Disconnect,
        // Mute and Deafen enable from the first attempt.
        val disconnected = status == ConnectionStatus.DISCONNECTED
        binding.etNick.isEnabled = disconnected
        binding.btnConnect.isEnabled = disconnected
        binding.btnDisconnect.isEnabled = !disconnected
        binding.btnMute.isEnabled = !disconnected
        binding.btnDeafen.isEnabled = !disconnected
    }

    private fun showAudioButtons() {
        binding.btnMute.setText(if (muted) R.string.unmute else R.string.mute)
        binding.btnDeafen.setText(if (deafened) R.string.undeafen else R.string.deafen)
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to tell this request from any other.
         */
        private const val REQUEST_PERMISSIONS = 1
    }
}

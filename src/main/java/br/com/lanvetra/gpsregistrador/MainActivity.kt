/*
 * Main screen of the GPS recorder. It sends the user to login if no session exists; otherwise it
 * shows the tracking state published by TrackingState and starts or stops LocationTrackingService.
 * Starting runs a chain through the launcher callbacks: foreground location, then background
 * location (Android 10+), then notifications (Android 13+), then startTracking. The screen is
 * redrawn from two sources: the state flow while started, and a one-second tick while resumed, so
 * elapsed times keep advancing between emissions. A silent update check can reveal a banner that
 * downloads and installs the new version.
 */
package br.com.lanvetra.gpsregistrador

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var textUserName: TextView
    private lateinit var textStatus: TextView
    private lateinit var textDuration: TextView
    private lateinit var textLastSent: TextView
    private lateinit var textQueue: TextView
    private lateinit var textLastPosition: TextView
    private lateinit var buttonToggle: Button
    private lateinit var textLogout: TextView
    private lateinit var textUpdateAvailable: TextView
    /**
     * Stays null until checkForUpdate finds a version; while null, tapping the banner does
     * nothing.
     */
    private var pendingUpdate: AvailableUpdate? = null

    // Runtime permission launchers (Android exige pedir uma por uma)
    private val foregroundLocationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val ok = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            // Either fine or coarse location counts as granted, so a user who picks approximate
            // location still continues; denying both ends the chain with the denial dialog.
            if (ok) requestBackgroundLocationIfNeeded() else showPermissionDenied()
        }

    /**
     * The result is ignored, so tracking still starts without background permission, only limited
     * to the foreground.
     */
    private val backgroundLocationLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Mesmo se negar, segue o fluxo.
            requestNotificationsIfNeeded()
        }

    /**
     * The grant result is ignored here too: tracking starts whether or not notifications were
     * allowed.
     */
    private val notificationsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { startTracking() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning before setContentView leaves every lateinit view unassigned; calling finish()
        // inside onCreate makes Android skip onStart and onResume, so the render paths never touch
        // them.
        if (!Prefs.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        textUserName = findViewById(R.id.textUserName)
        textStatus = findViewById(R.id.textStatus)
        textDuration = findViewById(R.id.textDuration)
        textLastSent = findViewById(R.id.textLastSent)
        textQueue = findViewById(R.id.textQueue)
        textLastPosition = findViewById(R.id.textLastPosition)
        buttonToggle = findViewById(R.id.buttonToggle)
        textLogout = findViewById(R.id.textLogout)
        textUpdateAvailable = findViewById(R.id.textUpdateAvailable)

        textUserName.text = "Logado como ${Prefs.userName(this)}"

        buttonToggle.setOnClickListener {
            // The choice uses the current snapshot: recording means stop, anything else walks the
            // permission chain.
            if (TrackingState.state.value.isRecording) stopTracking()
            else requestPermissionsAndStart()
        }

        textLogout.setOnClickListener {
            // Stopping first matters: stopTracking reads the token before Prefs.clear wipes it.
            if (TrackingState.state.value.isRecording) stopTracking()
            Prefs.clear(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        textUpdateAvailable.setOnClickListener {
            pendingUpdate?.let { update ->
                lifecycleScope.launch(Dispatchers.IO) {
                    // Runs on IO inside lifecycleScope, so the download is cancelled if the
                    // activity is destroyed midway.
                    UpdateChecker.downloadAndInstall(this@MainActivity, update)
                }
            }
        }

        observeState()
        checkForUpdate()
    }

    /**
     * Tick de display (duração, "último envio há X s") — refresca a cada 1s
     * SÓ quando a activity está visível, e para (libera a thread) quando ela
     * vai pra segundo plano.
     */
    override fun onResume() {
        super.onResume()
        // repeatOnLifecycle runs the loop only while resumed and cancels it on pause. Re-rendering
        // the same value each second keeps the duration and the relative "last sent" text moving
        // even when the state has not changed.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    render(TrackingState.state.value)
                    delay(1_000)
                }
            }
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // A StateFlow hands new collectors its current value, so the screen is filled right
            // away each time it starts.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                TrackingState.state.collect { render(it) }
            }
        }
    }

    private fun render(s: TrackingSnapshot) {
        if (s.isRecording) {
            textStatus.text = "🔴 Registrando"
            buttonToggle.text = "Parar de registrar"
            buttonToggle.setBackgroundResource(R.drawable.bg_button_danger)
        } else {
            textStatus.text = "Parado"
            buttonToggle.text = "Registrar meu voo real"
            buttonToggle.setBackgroundResource(R.drawable.bg_button_primary)
        }

        // Example: started 3725 s ago gives 3725/3600=1, (3725%3600)/60=2, 3725%60=5, shown as
        // 01:02:05. Hours do not wrap, so 90000 s shows 25:00:00.
        textDuration.text = s.startedAtMs?.let {
            val secs = (System.currentTimeMillis() - it) / 1000
            "Duração: %02d:%02d:%02d".format(secs / 3600, (secs % 3600) / 60, secs % 60)
        } ?: "Duração: —"

        // getRelativeTimeSpanString measures against the current time, so the one-second tick
        // keeps the wording current.
        textLastSent.text = s.lastSentAtMs?.let {
            "Último envio: ${DateUtils.getRelativeTimeSpanString(it)}"
        } ?: "Último envio: —"

        textQueue.text = "Fila offline: ${s.queueCount} pendente(s)"

        // Shown only when both coordinates exist, with five decimals; format uses the default
        // locale, so the decimal separator may be a comma.
        textLastPosition.text =
            if (s.lastLat != null && s.lastLon != null) {
                "Última posição: %.5f, %.5f".format(s.lastLat, s.lastLon)
            } else ""
    }

    // ---------- Permissões ----------

    private fun requestPermissionsAndStart() {
        // Only fine location is checked, so a user who earlier granted just coarse sees the
        // explanation dialog again.
        val hasForeground = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (hasForeground) {
            requestBackgroundLocationIfNeeded()
            return
        }

        // The rationale is shown before the system prompt; Cancelar ends the flow without starting
        // anything.
        AlertDialog.Builder(this)
            .setTitle("Localização necessária")
            .setMessage("O LanveTra GPS precisa da sua localização real pra registrar o voo no Tráfego Ao Vivo. Sem isso o registro não funciona.")
            .setPositiveButton("Continuar") { _, _ ->
                foregroundLocationLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun requestBackgroundLocationIfNeeded() {
        // Before Android 10 background location is not a separate runtime permission, so the chain
        // skips to notifications.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestNotificationsIfNeeded()
            return
        }
        val hasBackground = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (hasBackground) {
            requestNotificationsIfNeeded()
            return
        }

        // Sem esta permissão o tracking morre quando tela bloqueia/app minimiza.
        AlertDialog.Builder(this)
            .setTitle("Registrar em segundo plano")
            .setMessage("Pra continuar registrando com a tela bloqueada ou o app minimizado, escolha \"Permitir o tempo todo\" na próxima tela.")
            .setPositiveButton("Continuar") { _, _ ->
                backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun requestNotificationsIfNeeded() {
        // Before Android 13 there is no runtime notification permission, so tracking starts
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startTracking()
            return
        }
        val hasNotifications = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (hasNotifications) startTracking()
        else notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun showPermissionDenied() {
        AlertDialog.Builder(this)
            .setTitle("Permissão necessária")
            .setMessage("Sem acesso à localização não dá pra registrar o voo. Ative a permissão nas configurações do Android pra usar o app.")
            .setPositiveButton("Entendi", null)
            .show()
    }

    // ---------- Start / Stop ----------

    private fun startTracking() {
        // With startForegroundService, Android requires the service to call startForeground
        // shortly after being started.
        val intent = Intent(this, LocationTrackingService::class.java)
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopTracking() {
        stopService(Intent(this, LocationTrackingService::class.java))
        // Avisa o servidor que o piloto parou agora. Na thread
        // de I/O — não pode rodar na UI thread do Android.
        // The token is read now: log-out clears it before this coroutine runs. The scope is not
        // the screen's, which log-out's finish() cancels.
        val token = Prefs.token(this)
        CoroutineScope(Dispatchers.IO).launch {
            ApiClient.stopReporting(token)
        }
    }

    /**
     * Procura versão nova em silêncio e, se houver, mostra um banner
     * discreto com um toque pra baixar e instalar.
     */
    private fun checkForUpdate() {
        // The network check runs on IO, and only the view changes switch to Main; lifecycleScope
        // drops the result if the activity is gone.
        lifecycleScope.launch(Dispatchers.IO) {
            val update = UpdateChecker.check()
            withContext(Dispatchers.Main) {
                // With no update the banner is left as it was, and pendingUpdate stays null.
                if (update != null) {
                    pendingUpdate = update
                    textUpdateAvailable.text =
                        "Nova versão ${update.versionName} disponível — toque pra atualizar"
                    textUpdateAvailable.visibility = View.VISIBLE
                }
            }
        }
    }
}

/*
 * Opens a password-authenticated interactive shell on an SSH server with JSch and shows its output
 * as plain text. Connecting checks the form and saves host, port and username. It then opens the
 * session and shell channel on the IO dispatcher and stores them in the activity's fields. A
 * reader coroutine streams the channel's output, strips escape sequences and appends it on the
 * main thread. Typed commands are written to the channel's output stream. closeConnection releases
 * the stored stream, channel and session and clears those fields; the reader's finally block,
 * disconnect, a failed connect and onDestroy all call it.
 */
package cn.galritra.ui.activity

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import cn.galritra.R
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.ext.setNavigationBar
import cn.galritra.databinding.ActivitySshTerminalBinding
import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SshTerminalActivity : BaseActivity<BaseViewModel, ActivitySshTerminalBinding>() {

    /**
     * The session, channel and stream below are set together once a connect attempt succeeds, and
     * closeConnection sets all three back to null together.
     */
    private var session: Session? = null
    private var shellChannel: ChannelShell? = null
    private var shellOutput: OutputStream? = null
    /**
     * The running connect attempt; a new attempt, disconnect and onDestroy cancel it.
     */
    private var connectionJob: Job? = null
    /**
     * The coroutine reading the shell's output; each startReading call cancels and replaces it.
     */
    private var readerJob: Job? = null

    override fun initView(savedInstanceState: Bundle?) {
        immersive(0, true)
        setNavigationBar(false)
        restoreConnectionParameters()
        installImeInsetsHandling()
        mBind.tvSshBack.setOnClickListener { finish() }
        mBind.btnSshConnect.setOnClickListener {
            // The same button toggles: a connected channel means disconnect, anything else starts
            // a connect. setConnectionState disables it while CONNECTING, so a second attempt
            // cannot start from it.
            if (shellChannel?.isConnected == true) disconnect() else connect()
        }
        mBind.btnSshSend.setOnClickListener { sendCommand() }
        // Only the IME send action is consumed; returning false for other actions leaves them to
        // the default handling.
        mBind.etSshCommand.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCommand()
                true
            } else false
        }
    }

    /**
     * Reads the form and stops at the first invalid field, putting an error on that field;
     * otherwise it starts one connect attempt.
     */
    private fun connect() {
        val host = mBind.etSshHost.text?.toString()?.trim().orEmpty()
        // A non-numeric or empty port parses to null and is rejected below; host and username are
        // trimmed, but the password is kept exactly as typed.
        val port = mBind.etSshPort.text?.toString()?.toIntOrNull()
        val username = mBind.etSshUsername.text?.toString()?.trim().orEmpty()
        val password = mBind.etSshPassword.text?.toString().orEmpty()
        if (!isValidHost(host)) {
            mBind.etSshHost.error = getString(R.string.diagnostics_invalid_host)
            return
        }
        if (port == null || port !in 1..65535) {
            mBind.etSshPort.error = getString(R.string.diagnostics_invalid_port)
            return
        }
        if (username.isBlank()) {
            mBind.etSshUsername.error = getString(R.string.ssh_username_required)
            return
        }
        if (password.isEmpty()) {
            mBind.etSshPassword.error = getString(R.string.ssh_password_required)
            return
        }

        // Only host, port and username are persisted here; the password is not saved.
        saveConnectionParameters(host, port, username)
        setConnectionState(ConnectionState.CONNECTING)
        appendOutput(getString(R.string.ssh_connecting_to, username, host, port))
        // An earlier attempt still running is cancelled before the new one replaces it in
        // connectionJob.
        connectionJob?.cancel()
        connectionJob = lifecycleScope.launch {
            // Kept as soon as the connection is made, so an attempt cancelled meanwhile can close it.
            var opened: SshConnection? = null
            try {
                // The blocking JSch calls run on the IO dispatcher; the fields are assigned after
                // returning to the lifecycle scope's main thread.
                val connection = withContext(Dispatchers.IO) {
                    openSshConnection(host, port, username, password).also { opened = it }
                }
                session = connection.session
                shellChannel = connection.channel
                shellOutput = connection.output
                setConnectionState(ConnectionState.CONNECTED)
                appendOutput(getString(R.string.ssh_connected_tip))
                startReading(connection.input)
            } catch (error: CancellationException) {
                // The screen closed while connecting: the connection made after that is not kept.
                runCatching { opened?.session?.disconnect() }
                // Rethrown so the coroutine still ends as cancelled.
                throw error
            } catch (error: Exception) {
                // Clears whatever an earlier connection left in the fields. The report uses the
                // exception's message or, when it has none, its class name.
                closeConnection()
                setConnectionState(ConnectionState.DISCONNECTED)
                appendOutput(getString(R.string.ssh_connection_failed, error.message ?: error.javaClass.simpleName))
            }
        }
    }

    /**
     * Blocking; it is called from the IO dispatcher. It returns a connected session and shell
     * channel, or throws after disconnecting the session if the channel could not be opened.
     */
    private fun openSshConnection(
        host: String,
        port: Int,
        username: String,
        password: String,
    ): SshConnection {
        val jsch = JSch()
        jsch.setKnownHosts(knownHostsFile().absolutePath)
        val newSession = jsch.getSession(username, host, port)
        // Hosts seen before must present the recorded key; a new host's key is recorded on first connect
        val hostKeyName = if (port == 22) host else "[$host]:$port"
        val hostKnown = !jsch.hostKeyRepository.getHostKey(hostKeyName, null).isNullOrEmpty()
        // With "yes", a recorded host that presents a different key makes connect throw, which
        // connect reports as a failure.
        newSession.setConfig("StrictHostKeyChecking", if (hostKnown) "yes" else "no")
        // Password authentication is tried first, then keyboard-interactive.
        newSession.setConfig("PreferredAuthentications", "password,keyboard-interactive")
        newSession.setPassword(password.toByteArray(Charsets.UTF_8))
        // Both this connect and the channel connect wait up to CONNECT_TIMEOUT_MILLIS, 10 seconds.
        newSession.connect(CONNECT_TIMEOUT_MILLIS)

        return try {
            val newChannel = newSession.openChannel("shell") as ChannelShell
            newChannel.setPty(true)
            // A 120-column by 40-row xterm terminal, given as 1024 by 768 pixels.
            newChannel.setPtyType("xterm", 120, 40, 1024, 768)
            // The streams are taken before the channel connects, so output the shell sends right
            // away is not missed.
            val input = newChannel.inputStream
            val output = newChannel.outputStream
            newChannel.connect(CONNECT_TIMEOUT_MILLIS)
            SshConnection(newSession, newChannel, input, output)
        } catch (error: Exception) {
            // Don't leave the authenticated session open when the shell channel fails
            newSession.disconnect()
            throw error
        }
    }

    /**
     * Created empty on first use so JSch has a file to read host keys from and add them to.
     */
    private fun knownHostsFile(): File {
        val file = File(filesDir, KNOWN_HOSTS_FILE_NAME)
        if (!file.exists()) file.createNewFile()
        return file
    }

    private fun startReading(input: java.io.InputStream) {
        readerJob?.cancel()
        readerJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                // One decoder for the whole stream, so a character split between two reads comes
                // out whole.
                val reader = input.reader(Charsets.UTF_8)
                val buffer = CharArray(4096)
                // An escape sequence cut off at the end of a read, kept for the next read.
                var pending = ""
                while (true) {
                    // Cancellation is only noticed here, between reads, not while read is blocked.
                    ensureActive()
                    // Blocks until data arrives; -1 means the remote end closed the stream.
                    val count = reader.read(buffer)
                    if (count < 0) break
                    val received = pending + String(buffer, 0, count)
                    // If a read ends with ESC [ 3, those characters are held back and put in front
                    // of the next read. That way ANSI_ESCAPE sees the whole sequence, for example
                    // ESC [ 3 1 m, and removes it.
                    pending = ANSI_ESCAPE_TAIL.find(received)?.value.orEmpty()
                    val text = sanitizeTerminalText(received.dropLast(pending.length))
                    if (text.isNotEmpty()) {
                        withContext(Dispatchers.Main) { appendOutput(text, addNewLine = false) }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A read error after a deliberate disconnect is expected and not reported
                if (shellChannel?.isConnected == true) {
                    withContext(Dispatchers.Main) {
                        appendOutput(getString(R.string.ssh_read_failed, error.message.orEmpty()))
                    }
                }
            } finally {
                withContext(Dispatchers.Main) {
                    // CONNECTED is only replaced once the channel is no longer connected or the
                    // remote side has ended it (its end of stream can come before its close); the
                    // session is closed with it.
                    if (shellChannel?.isConnected != true || shellChannel?.isEOF == true) {
                        closeConnection()
                        setConnectionState(ConnectionState.DISCONNECTED)
                    }
                }
            }
        }
    }

    /**
     * Ignores blank input and input while not connected. The field is cleared before the write
     * runs, and a failed write is reported in the output.
     */
    private fun sendCommand() {
        val command = mBind.etSshCommand.text?.toString().orEmpty()
        if (command.isBlank() || shellChannel?.isConnected != true) return
        mBind.etSshCommand.text?.clear()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                shellOutput?.apply {
                    // Each command is sent as one UTF-8 line ending in a line feed.
                    write("$command\n".toByteArray(Charsets.UTF_8))
                    flush()
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    appendOutput(getString(R.string.ssh_send_failed, error.message.orEmpty()))
                }
            }
        }
    }

    /**
     * closeConnection nulls shellChannel, so a read error that the close causes finds no connected
     * channel and is not reported.
     */
    private fun disconnect() {
        connectionJob?.cancel()
        readerJob?.cancel()
        closeConnection()
        setConnectionState(ConnectionState.DISCONNECTED)
        appendOutput(getString(R.string.ssh_disconnected_message))
    }

    /**
     * Each close is wrapped in runCatching so one failure does not stop the others; the fields are
     * cleared regardless.
     */
    private fun closeConnection() {
        runCatching { shellOutput?.close() }
        runCatching { shellChannel?.disconnect() }
        runCatching { session?.disconnect() }
        shellOutput = null
        shellChannel = null
        session = null
    }

    /**
     * CONNECTING disables the button and every field. CONNECTED locks the connection fields and
     * enables the command row. DISCONNECTED re-enables the connection fields and disables the
     * command row.
     */
    private fun setConnectionState(state: ConnectionState) {
        val connected = state == ConnectionState.CONNECTED
        val connecting = state == ConnectionState.CONNECTING
        mBind.btnSshConnect.isEnabled = !connecting
        mBind.btnSshConnect.setText(
            when (state) {
                ConnectionState.CONNECTED -> R.string.ssh_disconnect
                ConnectionState.CONNECTING -> R.string.ssh_connecting
                ConnectionState.DISCONNECTED -> R.string.ssh_connect
            },
        )
        mBind.tvSshStatus.setText(
            when (state) {
                ConnectionState.CONNECTED -> R.string.ssh_connected
                ConnectionState.CONNECTING -> R.string.ssh_connecting
                ConnectionState.DISCONNECTED -> R.string.ssh_disconnected
            },
        )
        mBind.etSshHost.isEnabled = !connected && !connecting
        mBind.etSshPort.isEnabled = !connected && !connecting
        mBind.etSshUsername.isEnabled = !connected && !connecting
        mBind.etSshPassword.isEnabled = !connected && !connecting
        mBind.etSshCommand.isEnabled = connected
        mBind.btnSshSend.isEnabled = connected
        if (connected) mBind.etSshCommand.requestFocus()
    }

    private fun appendOutput(text: String, addNewLine: Boolean = true) {
        // A newline goes only between messages, never before the first. Streamed shell text passes
        // addNewLine = false so it continues the previous text.
        val prefix = if (addNewLine && mBind.tvSshOutput.text.isNotEmpty()) "\n" else ""
        mBind.tvSshOutput.append(prefix + text)
        // Posted so the scroll runs after the appended text has been laid out.
        mBind.sshOutputScroll.post { mBind.sshOutputScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun installImeInsetsHandling() {
        // With ADJUST_NOTHING the window is not resized for the keyboard, so the insets listener
        // below pads the root itself.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
        )
        // Pad the root by the keyboard height so the input row stays visible
        ViewCompat.setOnApplyWindowInsetsListener(mBind.root) { root, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With the keyboard hidden the padding is 0; when shown it is the larger of keyboard
            // and system bar heights, for example 800 and 48 give 800.
            val bottom = if (imeVisible) maxOf(imeInsets.bottom, systemInsets.bottom) else 0
            // Skipped when unchanged to avoid a needless relayout.
            if (root.paddingBottom != bottom) {
                root.updatePadding(bottom = bottom)
            }
            // Insets are returned unconsumed so children still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(mBind.root)
    }

    /**
     * Removes escape sequences and every carriage return, so CR LF line ends become plain LF.
     */
    private fun sanitizeTerminalText(text: String): String {
        return text
            .replace(ANSI_ESCAPE, "")
            .replace("\r", "")
    }

    private fun isValidHost(host: String): Boolean {
        return host.isNotBlank() &&
            host.length <= 253 &&
            host.none { it.isWhitespace() } &&
            !host.contains("://")
    }

    /**
     * The port falls back to 22 when none was saved; the password field stays empty.
     */
    private fun restoreConnectionParameters() {
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).apply {
            mBind.etSshHost.setText(getString(KEY_HOST, ""))
            mBind.etSshPort.setText(getInt(KEY_PORT, 22).toString())
            mBind.etSshUsername.setText(getString(KEY_USERNAME, ""))
        }
    }

    private fun saveConnectionParameters(host: String, port: Int, username: String) {
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
            .edit()
            .putString(KEY_HOST, host)
            .putInt(KEY_PORT, port)
            .putString(KEY_USERNAME, username)
            .apply()
    }

    /**
     * Built on the IO side of connect; connect copies its parts into the activity's fields on the
     * main thread.
     */
    private data class SshConnection(
        val session: Session,
        val channel: ChannelShell,
        val input: InputStream,
        val output: OutputStream,
    )

    private enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
    }

    /**
     * Cancels both coroutines and closes the connection before the activity is destroyed.
     */
    override fun onDestroy() {
        connectionJob?.cancel()
        readerJob?.cancel()
        closeConnection()
        super.onDestroy()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MILLIS = 10_000
        private const val PREFERENCES_NAME = "ssh_terminal"
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
        private const val KEY_USERNAME = "username"
        private const val KNOWN_HOSTS_FILE_NAME = "ssh_known_hosts"

        // Matches ANSI escape sequences (single-character escapes and CSI sequences)
        private val ANSI_ESCAPE = Regex("\\u001B(?:[@-Z\\\\-_]|\\[[0-?]*[ -/]*[@-~])")

        // The start of an escape sequence at the very end of the text, still without its end
        private val ANSI_ESCAPE_TAIL = Regex("\\u001B(?:\\[[0-?]*[ -/]*)?$")
    }
}

/*
 * Tests the SSH terminal screen through Robolectric with AppDriver. openTerminal walks from the
 * launcher's search screen through settings and diagnostics to the terminal. connect fills the
 * form and clicks connect, and run sends a command and polls the output view. Tests check the
 * status text, the output, the fields kept between openings, and established TCP links to port 22
 * read from /proc/net. tearDown resets AppDriver after each test.
 */
package cn.galritra

import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.galritra.ui.activity.AppUpgradeActivity
import cn.galritra.ui.activity.SearchDeviceActivity
import cn.galritra.ui.activity.SshTerminalActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J21: the SSH terminal, opened from the settings screen's diagnostics, against the real SSH server
 * (Debian's openssh-server) that scripts/lan.sh runs on robot A's address with a user made for the run.
 */
@RunWith(RobolectricTestRunner::class)
class SshTest {
    private val sshHost = AppDriver.robotA
    /**
     * getenv gives null when the variable is unset, so the !! makes each test fail when its
     * instance is created instead of connecting with no user.
     */
    private val sshUser = System.getenv("ROBOT_SSH_USER")!!
    private val password = System.getenv("ROBOT_SSH_PASSWORD")!!

    @After
    fun tearDown() = AppDriver.reset()

    private fun openTerminal(): SshTerminalActivity {
        // The launcher gets 3000 ms of run time to reach the search screen, where the settings
        // icon is.
        val search = AppDriver.startLauncher(3000)
        assertTrue(search is SearchDeviceActivity)
        search.findViewById<View>(R.id.iv_home_setting).performClick()
        val settings = AppDriver.run(300) as AppUpgradeActivity
        settings.findViewById<View>(R.id.nav_diagnostics).performClick()
        settings.findViewById<View>(R.id.card_ssh_entry).performClick()
        return AppDriver.run(300) as SshTerminalActivity
    }

    private fun SshTerminalActivity.field(id: Int) = findViewById<EditText>(id)

    private fun SshTerminalActivity.output() = findViewById<TextView>(R.id.tv_ssh_output).text.toString()

    private fun SshTerminalActivity.connect(password: String) {
        field(R.id.et_ssh_host).setText(sshHost)
        field(R.id.et_ssh_port).setText("22")
        field(R.id.et_ssh_username).setText(sshUser)
        field(R.id.et_ssh_password).setText(password)
        findViewById<View>(R.id.btn_ssh_connect).performClick()
    }

    /** Types [command], sends it and waits for a line of output equal to [expected]. */
    private fun SshTerminalActivity.run(command: String, expected: String) {
        field(R.id.et_ssh_command).setText(command)
        findViewById<View>(R.id.btn_ssh_send).performClick()
        // Lines are trimmed and must equal expected exactly, so the echoed command line cannot
        // match by itself. The whole output is the failure message.
        assertTrue(output(), AppDriver.runUntil(10000) { output().lines().any { it.trim() == expected } })
    }

    @Test
    fun runsCommandsOnTheServerAndShowsTheirOutput() {
        val terminal = openTerminal()
        terminal.connect(password)
        val status = terminal.findViewById<TextView>(R.id.tv_ssh_status)
        assertTrue(terminal.output(), AppDriver.runUntil(15000) { status.text == "Connected" })
        // A person types once the shell has shown something (its greeting and prompt).
        val tip = terminal.getString(R.string.ssh_connected_tip)
        assertTrue("${status.text}: ${terminal.output()}", AppDriver.runUntil(15000) { terminal.output().substringAfter(tip).isNotBlank() })

        // The escaped $ keeps Kotlin from templating it, so the remote shell works out $((6*7))
        // and prints 42. A match shows the server ran the command rather than just echoing the
        // text.
        terminal.run("echo hello from \$((6*7))", "hello from 42")
        // The shell starts in the user's home directory, so pwd prints /home/<user>.
        terminal.run("pwd", "/home/$sshUser")
    }

    @Test
    fun wrongPasswordShowsItsErrorAndTheHostIsRemembered() {
        val terminal = openTerminal()
        terminal.connect("not-the-password")
        // The failure text is awaited first, so the checks on its details and on the status run
        // only once the attempt has ended.
        assertTrue(AppDriver.runUntil(15000) { terminal.output().contains("Connection failed: ") })
        assertTrue(terminal.output(), terminal.output().contains("Auth fail"))
        assertEquals("Disconnected", terminal.findViewById<TextView>(R.id.tv_ssh_status).text.toString())

        // Host, port and user come back when the terminal opens again; the password does not.
        terminal.finish()
        // Finishing the terminal returns to the settings screen still on diagnostics, so the SSH
        // card can be clicked at once.
        val settings = AppDriver.run(300) as AppUpgradeActivity
        settings.findViewById<View>(R.id.card_ssh_entry).performClick()
        val again = AppDriver.run(300) as SshTerminalActivity
        assertEquals(sshHost, again.field(R.id.et_ssh_host).text.toString())
        assertEquals("22", again.field(R.id.et_ssh_port).text.toString())
        assertEquals(sshUser, again.field(R.id.et_ssh_username).text.toString())
        assertEquals("", again.field(R.id.et_ssh_password).text.toString())
    }

    /** The app's open (established) TCP connections to an SSH server's port 22. */
    private fun sshLinks(): Int = listOf("/proc/net/tcp", "/proc/net/tcp6").sumOf { table ->
        java.io.File(table).readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .count { it[2].endsWith(":0016") && it[3] == "01" }
    }

    /**
     * Waits for the status to read Connected, then for shell output after the connected tip, as
     * the first test does.
     */
    private fun SshTerminalActivity.connectAndWaitForTheShell(): TextView {
        connect(password)
        val status = findViewById<TextView>(R.id.tv_ssh_status)
        assertTrue(output(), AppDriver.runUntil(15000) { status.text == "Connected" })
        val tip = getString(R.string.ssh_connected_tip)
        assertTrue(output(), AppDriver.runUntil(15000) { output().substringAfter(tip).isNotBlank() })
        return status
    }

    @Test
    fun exitInTheShellEndsTheConnection() {
        val terminal = openTerminal()
        val before = sshLinks()
        val status = terminal.connectAndWaitForTheShell()
        // The count covers every established link to port 22 in the tables, so the test expects
        // exactly one more than before.
        assertEquals(before + 1, sshLinks())
        terminal.field(R.id.et_ssh_command).setText("exit")
        terminal.findViewById<View>(R.id.btn_ssh_send).performClick()
        assertTrue(AppDriver.runUntil(10000) { status.text == "Disconnected" })
        // The socket may close a little after the status changes, so the count is polled for up to
        // 5000 ms.
        assertTrue(AppDriver.runUntil(5000) { sshLinks() == before })
    }

    @Test
    fun closingTheTerminalWhileItConnectsLeavesNoConnection() {
        val terminal = openTerminal()
        val before = sshLinks()
        terminal.connect(password)
        // The private job is read by reflection right after the click, so the test can wait for
        // this attempt itself to end after the screen is destroyed.
        val attempt = SshTerminalActivity::class.java.getDeclaredField("connectionJob")
            .apply { isAccessible = true }.get(terminal) as kotlinx.coroutines.Job
        PageBridge.controllerOf(terminal).pause().stop().destroy()
        assertTrue(AppDriver.runUntil(15000) { attempt.isCompleted })
        // An unchanged count means the cancelled attempt left no open link.
        assertEquals(before, sshLinks())
    }

    @Test
    fun longOutputShowsWholeCharactersAndNoEscapeCodes() {
        val terminal = openTerminal()
        terminal.connectAndWaitForTheShell()
        // Bold text of two- to four-byte characters, 34 kB on one line: it comes in several reads.
        terminal.field(R.id.et_ssh_command)
            .setText("yes \"$(printf '\\033[1m\u00e9\u4e2d\ud83d\ude00\\033[0m')\" | head -n 2000 | tr -d '\\n'; echo")
        terminal.findViewById<View>(R.id.btn_ssh_send).performClick()
        // The expected text has no escape codes, so it matches only if they are removed and no
        // character is split across reads.
        val expected = "\u00e9\u4e2d\ud83d\ude00".repeat(2000)
        assertTrue(AppDriver.runUntil(15000) { terminal.output().contains(expected) })
    }
}

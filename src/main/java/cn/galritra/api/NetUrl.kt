package cn.galritra.api

/**
 * Base addresses of the app's HTTP requests. Relative RxHttp paths go to [BASE_URL], the robot
 * controller's REST API; update checks go to [BASE_URL_DOWNLOAD].
 */
object NetUrl {

    /** Port of the robot controller's REST API (the same port the discovery scan probes). */
    const val ROBOT_HTTP_PORT = 8090

    /**
     * System property that replaces the download server's address, e.g.
     * `-Dgalritra.download.baseUrl=http://127.0.0.1:8080`.
     */
    const val DOWNLOAD_BASE_URL_PROPERTY = "galritra.download.baseUrl"

    /** No robot chosen yet: relative requests fail until [updateRobotBaseUrl] sets one. */
    private const val NO_ROBOT_BASE_URL = ""

    /** Base URL of the robot controller's REST API, e.g. `http://192.168.1.10:8090`. */
    @Volatile
    var BASE_URL: String = NO_ROBOT_BASE_URL

    /** Base URL of the app distribution server (latest version, APK downloads). */
    @Volatile
    var BASE_URL_DOWNLOAD: String = System.getProperty(DOWNLOAD_BASE_URL_PROPERTY) ?: "https://downloads.example"

    /**
     * Points [BASE_URL] at the robot with this IP; an empty IP clears it, so no later request goes
     * to a robot that is no longer chosen.
     */
    fun updateRobotBaseUrl(ip: String) {
        BASE_URL = if (ip.isBlank()) NO_ROBOT_BASE_URL else "http://${ip.trim()}:$ROBOT_HTTP_PORT"
    }
}

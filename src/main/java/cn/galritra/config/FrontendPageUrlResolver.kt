/*
 * Builds the URL that opens the web frontend. The WebConfig settings are packed into one JSON
 * object, percent-encoded and passed as a single webConfig query parameter. The page is the
 * bundled asset page unless test tools are built in and a frontend server IP is saved. In that
 * case the URL points at that server's root with a /dashboard hash route.
 */
package cn.galritra.config

import android.content.Context

import cn.galritra.BuildConfig
import cn.galritra.apptest.AppTestRuntimeConfig
import cn.galritra.util.GsonUtil

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object FrontendPageUrlResolver {

    data class WebConfig(
        val sdkType: String = "nativeSdk",
        val showIpDialog: List<String> = listOf("native"),
        val htmlSource: String = "webview",
        val backendFailedDialogMode: String = "onlyH5",
        val nativeTheme: String = NativeThemeConfig.getDefaultTheme().code,
        val extraParameters: Map<String, Any> = emptyMap(),
    )

    private const val LOCAL_FRONTEND_BASE_URL = "file:///android_asset/web/dist/index.html"

    fun resolve(context: Context, webConfig: WebConfig = WebConfig()): String {
        val webConfigQuery = buildWebConfigQuery(webConfig)
        // Without test tools in the build, the saved server settings are never read.
        if (!BuildConfig.ENABLE_APP_TEST_TOOLS) return "$LOCAL_FRONTEND_BASE_URL?$webConfigQuery"

        val settings = AppTestRuntimeConfig.load(context)
        if (settings.frontendServerIp.isBlank()) {
            return "$LOCAL_FRONTEND_BASE_URL?$webConfigQuery"
        }

        // The query goes before the hash, since anything after # is part of the fragment rather
        // than the query string. Only this remote form carries the #/dashboard route.
        return "http://${settings.frontendServerIp}:${settings.frontendServerPort}/?$webConfigQuery#/dashboard"
    }

    fun isUsingRemoteFrontend(context: Context): Boolean {
        return BuildConfig.ENABLE_APP_TEST_TOOLS && AppTestRuntimeConfig.getFrontendServerIp(context).isNotBlank()
    }

    internal fun buildWebConfigQuery(webConfig: WebConfig): String {
        val webConfigMap = linkedMapOf<String, Any>(
            "sdkType" to webConfig.sdkType,
            "showIpDialog" to webConfig.showIpDialog,
            "htmlSource" to webConfig.htmlSource,
            "backendFailedDialogMode" to webConfig.backendFailedDialogMode,
            "nativeTheme" to webConfig.nativeTheme,
        )
        // Extra keys are added last. An extra key that matches a fixed key replaces its value but
        // keeps its place in the insertion-ordered map.
        webConfigMap.putAll(webConfig.extraParameters)
        // Throws if the JSON serializer returns null.
        val encodedWebConfig = encodeURIComponent(GsonUtil.toJson(webConfigMap)!!)
        return "webConfig=$encodedWebConfig"
    }

    // Form encoding adjusted to match JavaScript's encodeURIComponent
    private fun encodeURIComponent(value: String): String {
        // URLEncoder escapes a literal '+' as %2B first, so the '+' replacement only changes
        // encoded spaces. For example, "a b+(c)" becomes a+b%2B%28c%29 and then a%20b%2B(c).
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
            .replace("%21", "!")
            .replace("%27", "'")
            .replace("%28", "(")
            .replace("%29", ")")
            .replace("%7E", "~")
    }
}

package cn.galritra

import android.content.Intent
import android.webkit.WebView
import cn.galritra.ui.activity.EmptyWebActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J23: the bare web page (EmptyWebActivity), started directly, opens its web view on its address. */
@RunWith(RobolectricTestRunner::class)
class EmptyWebTest {
    @After
    fun tearDown() = AppDriver.reset()

    @Test
    fun showsItsWebViewWithTheAddressItsCodeGives() {
        val page = AppDriver.start(Intent(AppDriver.app, EmptyWebActivity::class.java))
        AppDriver.run(500)

        val webViews = AppDriver.views(page, WebView::class.java)
        assertEquals(1, webViews.size)
        // Under Robolectric the web view records the address and fetches nothing.
        assertEquals("https://www.baidu.com", shadowOf(webViews[0]).lastLoadedUrl)
        assertTrue(webViews[0].isAttachedToWindow)
    }
}

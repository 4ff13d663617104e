/*
 * Anchors task with ID "1" that builds the default OkHttp client and hands it to RxHttp.
 */
package cn.galritra

import cn.galritra.api.NetHttpClient
import com.effective.android.anchors.Task
import rxhttp.RxHttpPlugins

class InitNetWork : Task(TASK_ID, true) {
    companion object {
        const val TASK_ID = "1"
    }

    override fun run(name: String) {
        RxHttpPlugins.init(NetHttpClient.defaultOkHttpClient.build())
    }

}

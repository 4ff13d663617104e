/*
 * Anchors startup task that installs process-wide defaults for SmartRefreshLayout and the LoadSir
 * state views. The true argument marks it asynchronous to Anchors. The refresh defaults are
 * lambdas kept by the library and run later for each layout, so this task only registers them.
 */
package cn.galritra

import android.content.Context
import cn.galritra.baseframe.ext.getColorExt
import cn.galritra.baseframe.loadsir.callback.SuccessCallback
import cn.galritra.baseframe.loadsir.core.LoadSir
import cn.galritra.baseframe.widget.state.BaseEmptyCallback
import cn.galritra.baseframe.widget.state.BaseErrorCallback
import com.effective.android.anchors.Task
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout

class InitComm : Task(TASK_ID, true) {
    companion object {
        const val TASK_ID = "2"
    }

    override fun run(name: String) {
        // Registered once, and invoked by the library for each refresh layout it builds.
        SmartRefreshLayout.setDefaultRefreshInitializer { context, layout ->
            //全局设置
            layout.setEnableScrollContentWhenLoaded(true)//是否在加载完成时滚动列表显示新的内容
            layout.setFooterTriggerRate(0.6f)
        }
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context: Context?, layout: RefreshLayout? ->
            ClassicsHeader(
                context!!
            ).apply {
                setAccentColor(R.color.black.getColorExt())
            }
        } //设置全局的页眉生成器
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context: Context?, layout: RefreshLayout? ->
            ClassicsFooter(
                context!!
            ).apply {
                setAccentColor(R.color.black.getColorExt())
            }
        }

        //配置全局状态管理信息
        LoadSir.beginBuilder().apply {
            // The builder collects the error and empty callbacks, with SuccessCallback as the
            // default state, and commit installs them globally.
            setErrorCallBack(BaseErrorCallback())
            setEmptyCallBack(BaseEmptyCallback())
            setDefaultCallback(SuccessCallback::class.java)
        }.commit()


    }

}

/*
 * Asks the robot repository for the latest app version inside rxHttpRequest and publishes the
 * outcome on two one-shot observables: the version data, and a flag that is true only for a
 * non-null response.
 */
package cn.galritra.viewmodel

import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.rxHttpRequest
import cn.galritra.data.repository.AppUpgradeInfoData
import cn.galritra.data.repository.RobotConnectRepository
import cn.galritra.util.SingleLiveEvent

class AppUpgradeViewModel:BaseViewModel(){
    var  appUpgradeInfoData=SingleLiveEvent<AppUpgradeInfoData>()
    var  appCheckUpgradeResult=SingleLiveEvent<Boolean>()
    fun getAppLatestVersion(){
        rxHttpRequest {
            onRequest={
                val response = RobotConnectRepository.getLatestVersion().await()
                if(response!=null){
                    // Set before the flag, so an observer reacting to true can already read the
                    // version data.
                    appUpgradeInfoData.value=response
                    appCheckUpgradeResult.value=true
                }else{
                    appCheckUpgradeResult.value=false
                }
            }
            requestCode="/api/distribution/latest"
            // A failed request posts false just like a null response, so observers cannot tell
            // them apart.
            onError={
                appCheckUpgradeResult.value=false
            }
        }
    }
}

/*
 * Fetches robot common info inside rxHttpRequest and publishes it on one observable, or raises the
 * error observable when the response is null or the request fails.
 */
package cn.galritra.viewmodel

import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.rxHttpRequest
import cn.galritra.connect.CommonInfo
import cn.galritra.data.repository.RobotConnectRepository
import cn.galritra.util.SingleLiveEvent

class IpEntryViewModel:BaseViewModel(){
    var  robotCommonInfoLiveData=SingleLiveEvent<CommonInfo>()
    var  robotErrorLiveData=SingleLiveEvent<Boolean>()
    fun getRobotInfo(){
       rxHttpRequest {
            onRequest={
                val response = RobotConnectRepository.getRobotInfo().await()
                if(response!=null){
                    robotCommonInfoLiveData.value=response
                }else{
                    // The error flag is only ever set to true, so no emission, not false, means no
                    // error.
                    robotErrorLiveData.value=true
                }
            }
           // Set to 0 here, while AppUpgradeViewModel leaves it unset.
           loadingType= 0
            onError={
                robotErrorLiveData.value=true
            }
        }
    }
    
}

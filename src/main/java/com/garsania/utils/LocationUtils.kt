/*
 * Returns the location the platform last cached for a chosen provider, without requesting a new
 * fix. When the network or GPS provider is enabled, it prefers network, then GPS, then the best
 * enabled provider for fine-accuracy, low-power criteria. It returns null when neither is enabled,
 * when no provider name results, or when the provider has no cached fix. One shared instance is
 * created lazily. Because the permission lint is suppressed, callers must obtain location
 * permission before calling.
 */
package com.garsania.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager

import cn.com.dravavia.utils.log.GNSmartLog

import com.blankj.utilcode.util.Utils

import kotlin.LazyThreadSafetyMode

@SuppressLint("MissingPermission")
class LocationUtils private constructor() {
    companion object {
        /**
         * SYNCHRONIZED ensures that concurrent first calls still build only one instance.
         */
        val instance : LocationUtils by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            LocationUtils()
        }
    }
    /**
     * 获取地理位置
     */
    fun getLocation() : Location? {
        val locationManager = Utils.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        //Google提供了两种定位方式，1、GPS定位 2、网络定位（基站定位和wifi定位）,代码中以网络定位优先
        val locationProvider = if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The best provider is computed even when network or GPS wins below, and only enabled
            // providers are considered because of the true argument.
            val criteria: Criteria = getCriteria()
            //获取最佳服务对象
            val provider = locationManager.getBestProvider(criteria, true)
            //获取可用的定位提供者
            val providerList: MutableList<String> = locationManager.getProviders(true)
            if (providerList.contains(LocationManager.NETWORK_PROVIDER)){
                //如果是网络定位
                LocationManager.NETWORK_PROVIDER
            }else if (providerList.contains(LocationManager.GPS_PROVIDER)){
                //如果是GPS定位
                LocationManager.GPS_PROVIDER
            }else{
                // Only reached when neither network nor GPS is in the enabled list, and the result
                // can be null, which the blank check below turns into a null return.
                provider
            }
        }else{
            GNSmartLog.d("LocationUtils", "无法定位，请打开定位服务")
            return null
        }
        return if(locationProvider.isNullOrBlank()) {
            null
        }else {
            // Can itself return null if this provider has never produced a fix.
            locationManager.getLastKnownLocation(locationProvider)
        }
    }

    private fun getCriteria(): Criteria {
        return Criteria().apply {
            //设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
            accuracy = Criteria.ACCURACY_FINE
            //设置是否要求速度
            isSpeedRequired = false
            // 设置是否允许运营商收费
            isCostAllowed = false
            //设置是否需要方位信息
            isBearingRequired = false
            //设置是否需要海拔信息
            isAltitudeRequired = false
            //设置对电源的需求
            powerRequirement = Criteria.POWER_LOW
        }
    }
}

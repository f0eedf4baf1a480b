/*
 * Unset fields default to a null code and result and an empty random.
 */
package cn.com.dravavia.ble.ota.bean

/**
 * 云端返回的鉴权随机数 {"code":200,"result":{"random":"..."}}
 */
data class RandomBean(val code: Int? = null, val result: Result? = null) {

    data class Result(val random: String = "")
}

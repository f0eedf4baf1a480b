/*
 * Value holder for a URL string with its scheme, host and path; scheme and path stay mutable.
 */
package cn.com.dravavia.utils.router.bean

data class BullUrl(val url:String,var scheme:String = "",val host:String,var path:String)

/*
 * Three connection kinds for requests, with ordinals 0, 1 and 2 in declared order.
 */
package com.ixmenix.utils

/**
 *  网络请求scheme
 *
 */
enum class SchemeExtend {
    HTTP, HTTPS, WEBSOCKET
}

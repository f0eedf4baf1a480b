/*
 * Runtime-retained marker that gives a function its route path, read by reflection when a router
 * object is registered.
 */
package cn.com.dravavia.utils.router.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class BullMethod(val path: String){

}

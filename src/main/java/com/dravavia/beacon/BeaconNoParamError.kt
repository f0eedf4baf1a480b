/*
 * Exception whose message reports that the named parameter is empty.
 */
package com.dravavia.beacon

class BeaconNoParamError(message:String) : Exception("参数$message 为空,请检查代码") {

}

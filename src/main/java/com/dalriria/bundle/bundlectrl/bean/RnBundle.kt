/*
 * Mutable description of one bundle. It defaults to an empty name, version 1, ASSET script type
 * and an empty load path.
 */
package com.dalriria.bundle.bundlectrl.bean

import com.facebook.react.AsyncReactActivity.ScriptType
import com.facebook.react.AsyncReactActivity.ScriptType.ASSET

data class RnBundle(
    @JvmField var bundleName: String = "",
    @JvmField var version: Int = 1,
    @JvmField var scriptType: ScriptType? = ASSET,
    @JvmField var loadPath: String = ""
)

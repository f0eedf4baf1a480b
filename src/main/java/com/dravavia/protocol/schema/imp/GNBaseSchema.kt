/*
 * Gives schemas schemaName, which builds "bleSchema", adds "_" and ENV when ENV is non-empty, then
 * adds "_" and pid, so ENV "test" and pid "42" give "bleSchema_test_42".
 */
package com.dravavia.protocol.schema.imp

import cn.com.dravavia.gnblelib.basic.LanSDKConstant
import com.dravavia.protocol.schema.GNSchemaHelper

abstract class GNBaseSchema : GNSchemaHelper.GNSchema {

    companion object {
        fun schemaName(pid: String): String {
            val env = LanSDKConstant.ENV
            return "bleSchema" + (if (env.isEmpty()) "" else "_" + LanSDKConstant.ENV) + "_" + pid
        }
    }

}

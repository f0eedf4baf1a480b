/*
 * Builds one mesh automation rule (a trigger element and attribute, plus executor operations) and
 * serializes it into nested, length-prefixed bytes. Build resolves node addresses through
 * MelsaRelProxyLayer, records each then() call as an ExecutorParam, and build() assembles Logic,
 * Action and Operation objects into a SingleMeshRule. toByteArray works from the inside out:
 * parseOperation encodes each operation, parseAction joins them after the trigger value,
 * parseLogic adds the trigger attribute, and toByteArray adds the trigger address and overall
 * length. The builder setters only assign fields, so they may be called in any order before
 * build().
 */
package com.dravavia.mesh.bean

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.HexUtil

import com.dravavia.mesh.Log
import com.dravavia.mesh.model.MelsaRelProxyLayer
import com.google.gson.annotations.SerializedName

/**
 * The constructor is private, so other code gets instances through Build.build().
 */
class SingleMeshRule private constructor() {
    private val TAG: String = "SingleMeshRule"
    @SerializedName("trigger_address")
    var triggerElementAddress: Int = 0
    var executorElementId: Int = 0
    var executorMac: String = ""
   var length: String = ""
    var logic: Logic = Logic()

    /**
     * Layout is rule length (1 byte), trigger address (2), logic length (1), then logic. For
     * example, one 6-byte operation with a 1-byte trigger value gives an 8-byte action. A 2-byte
     * trigger attribute makes the logic 11 bytes, the body 14, and the output 15 bytes starting
     * 0x0E.
     */
    fun toByteArray(): ByteArray {
        var byte = ByteArray(0)
        val logicByte = parseLogic(logic)
        Log.d(TAG, "parseLogic:" + HexUtil.bytes2HexStr(logicByte))
        // 场景元素地址
        byte = ArrayTool.add(byte, ArrayTool.toByteArray(triggerElementAddress, 2))
        // 逻辑长度
        byte = ArrayTool.add(byte, ArrayTool.toByteArray(logicByte.size, 1))
        // 逻辑
        byte = ArrayTool.add(byte, logicByte)
        val ruleByte = byte
        // 规则长度
        byte = ArrayTool.toByteArray(ruleByte.size, 1)
        byte = ArrayTool.add(byte, ruleByte)
        return byte
    }

    /**
     * The trigger attribute is decoded as a hex string, unlike operation attributes, which are
     * parsed as decimal.
     */
    private fun parseLogic(logic: Logic): ByteArray {
        var byte = ByteArray(0)
        val actionByte = parseAction(logic.action)
        Log.d(TAG, "parseAction:" + HexUtil.bytes2HexStr(actionByte))
        // 触发事件属性ID
        byte = ArrayTool.add(byte, HexUtil.hexStr2Bytes(logic.triggerAttrType))
        // 动作长度
        byte = ArrayTool.add(byte, ArrayTool.toByteArray(actionByte.size, 1))
        // 动作
        byte = ArrayTool.add(byte, actionByte)
        val logicByte = byte
        return logicByte
    }

    /**
     * With an empty operation list, the execution length byte is 0 and nothing follows it. The
     * trigger value carries no length prefix of its own.
     */
    private fun parseAction(action: Logic.Action): ByteArray {
        var byte = ByteArray(0)
        for (operation in action.operation) {
            val parseOperationByte = parseOperation(operation)
            byte = ArrayTool.add(byte, parseOperationByte)
        }
        Log.d(TAG, "parseOperation:" + HexUtil.bytes2HexStr(byte))
        val operationByte = byte
        // 触发事件属性值
        byte = action.triggerAttValue
        // 执行长度
        byte = ArrayTool.add(byte, ArrayTool.toByteArray(operationByte.size, 1))
        // 执行操作
        byte = ArrayTool.add(byte, operationByte)
        val actionByte = byte
        return actionByte
    }

    /**
     * Operation is a two-byte address, a two-byte attribute ID, a one-byte value length and the
     * value. The attribute type is decimal as the schema gives it: "258" is written as 02 01.
     */
    private fun parseOperation(operation: Logic.Action.Operation): ByteArray {
        var byte = ByteArray(0)
        // The size of this array becomes the value length byte, so it must match what
        // ArrayTool.getValue produced.
        val executeAttValueByte = operation.executeAttValue
        // 执行元素地址
        byte = ArrayTool.add(byte, ArrayTool.toByteArray(operation.executeAddress, 2))
        // 执行属性值ID
        byte = ArrayTool.add(
            byte,
            DigitalUtils.toByteArray(operation.executeAttType.toInt(), 2)
        )
        // 执行属性值长度
        byte = ArrayTool.add(byte, ArrayTool.toByteArray(executeAttValueByte.size, 1))
        // 执行属性值
        byte = ArrayTool.add(byte, executeAttValueByte)
        val operationByte = byte
        return operationByte
    }

    class Logic {
        @SerializedName("trigger_attrType")
        var triggerAttrType: String = ""
        var length: String = ""
        var action: Action = Action()

        class Action {
            @SerializedName("trigger_attrType")
            var triggerAttValue: ByteArray = ByteArray(0)
            var length: String = ""
            var operation: List<Operation> = listOf()


            class Operation {
                var executeAddress = 0

                var length  = 0
                var executeAttType: String = ""
                var executeAttValue = ByteArray(0)

            }
        }

    }

    /**
     * Every address is the node's unicast address plus an element ID. If the MAC cannot be
     * resolved, the fallback is 0, so only the element ID remains.
     */
    class Build {
        private var triggerAddress = 0
        private var triggerElementId = 0
        private var executorAddress = 0
       private var executorElementIdBuild = 0
        private var triggerAttrType: String = ""
        private var triggerAttrValue: ByteArray = ByteArray(0)
        private val executorsParam: ArrayList<ExecutorParam> = ArrayList()
        private var executorMac = ""
        /**
         * For example, unicast 0x0010 plus element 2 gives 0x0012.
         */
        private val sendTriggerAddress: Int
            private get() = triggerAddress + triggerElementId
        private val sendExecutorAddress: Int
            private get() = executorAddress + executorElementIdBuild

        /**
         * Only the trigger address and logic reach toByteArray. executorMac and executorElementId
         * are stored on the rule object but are not serialized.
         */
        fun build(): SingleMeshRule {
            // Mapping keeps insertion order, so operations appear in the bytes in the order then()
            // was called.
            val operations = executorsParam.map {
                it.toOperation()
            }
            val action = Logic.Action()
            action.operation = operations
            action.triggerAttValue = triggerAttrValue

            val logic = Logic()
            logic.action = action
            logic.triggerAttrType = (triggerAttrType)

            val rule = SingleMeshRule()
            rule.logic = logic
            rule.triggerElementAddress = (sendTriggerAddress)
            rule.executorElementId = (executorElementIdBuild)
            rule.executorMac=(executorMac)
            return rule
        }

        fun setTriggerAddress(mac: String, elementId: String) = apply {
            triggerAddress = MelsaRelProxyLayer.getUnicastAddress(mac) ?: 0
            // elementId is a string here and is parsed with toInt, which throws on non-numeric
            // input.
            this.triggerElementId = elementId.toInt()
        }

        fun setExecuteAddress(mac: String, elementId: Int) = apply {
            executorAddress = MelsaRelProxyLayer.getUnicastAddress(mac) ?: 0
            this.executorMac = mac
            executorElementIdBuild = elementId
        }

        /**
         * attr must be a hex string because parseLogic decodes it as hex. value is copied into the
         * frame unchanged.
         */
        fun ifWhen(attr: String, value: ByteArray) = apply {
            triggerAttrType = attr
            triggerAttrValue = value
        }

        /**
         * Each call appends one operation. The address is resolved now, but the value string is
         * only converted to bytes when build() runs.
         */
        fun then(
            mac: String,
            elementId: Int,
            attr: String,
            value: String,
            valueType: String,
            length: Int
        ) = apply {
            val addr = MelsaRelProxyLayer.getUnicastAddress(mac) ?: 0
            executorsParam.add(
                ExecutorParam(
                    addr+ elementId,
                    attr,
                    value,
                    valueType,
                    length
                )
            )
        }
    }

    data class ExecutorParam(
        val executeAddress: Int,
        val executorAttType: String,
        val executorAttValue: String,
        val executorAttValueType: String,
        val executorAttrValueLength: Int
    ) {
        /**
         * ArrayTool.getValue encodes the string according to the value type and length.
         */
        fun toOperation(): Logic.Action.Operation {
            val operation = Logic.Action.Operation()
            operation.executeAddress = (executeAddress)
            operation.executeAttType = (executorAttType)
            operation.executeAttValue = (ArrayTool.getValue(executorAttValue,executorAttValueType,executorAttrValueLength))
            return operation
        }
    }
}

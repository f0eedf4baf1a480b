/*
 * Pairs each value type with its lowercase name, such as "int16".
 */
package cn.com.dravavia.ble.bean

enum class TypeEnum(val type: String) {
    INT8("int8"),
    INT16("int16"),
    INT32("int32"),
    ARRAY("array"),
    BOOL("bool");
}

/*
 * Pluggable parser: returns the consumed length and JSON, or null to decline.
 */
package com.dravavia.mesh.protocol

interface MiddleWare {
    fun parse(data: ByteArray, elementIndex: String): ParseResult?
    val name: String
}

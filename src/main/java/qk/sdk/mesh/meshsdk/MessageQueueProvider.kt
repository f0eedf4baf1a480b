/*
 * Each call builds a new thread-safe, non-blocking FIFO queue of MeshMsgSender items.
 */
package qk.sdk.mesh.meshsdk

import java.util.concurrent.ConcurrentLinkedQueue

import qk.sdk.mesh.meshsdk.bean.MeshMsgSender

internal val MessageQueueProvider: () -> ConcurrentLinkedQueue<MeshMsgSender> = { ConcurrentLinkedQueue() }

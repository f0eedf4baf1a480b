package com.dravavia.mesh.listener

/**
 * The speech SDK's agent callback has the same shape: onSuccess(T) and onFailure(String).
 */
typealias AgentCallback<T> = com.gn.speech.interfaze.AgentCallback<T>

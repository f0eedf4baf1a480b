package com.dravavia.mesh.listener

/**
 * onComplete(code, message): code 200 marks success.
 */
typealias OnCompleteListener = cn.com.dravavia.utils.listener.OnCompleteListener<String>

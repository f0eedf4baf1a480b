package com.dravavia.scan.protocol

/**
 * @Description 定义扫描类型
 */
interface GNBleScanType {
    /**
     * @Description 扫描意图
     */
     fun getIntention(): String
}

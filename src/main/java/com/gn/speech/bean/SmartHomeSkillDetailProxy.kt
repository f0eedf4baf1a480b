package com.gn.speech.bean

/**
 * Every field has a default, so an instance can be created with no arguments; missing numbers read
 * as 0 and missing text as null, which callers must handle.
 */
data class SmartHomeSkillDetailProxy(
    val changeLog: String? = null, // 更新内容：日志
    val content: String? = null, // 插件简介
    val createBy: Long = 0, // 创建人
    val developer: String? = null, // 插件开发者
    val developerDesc: String? = null, // 开发者更多描述
    val engineType: Long = 0, // 引擎类型
    val entryWord: String? = null, // 插件唤醒词
    val icon: String? = null, // 图标地址
    val iconOssKey: String? = null, // 图标资源标识
    val imgUrls: String? = null, // 插件图片
    val official: Long = 0, // 是否是官方插件
    val ownerId: Long = 0, // 插件的归属者Id
    val ownerType: Long = 0, // 归属者类型
    val price: Long = 0,
    val publishTime: Long = 0, // 发布时间
    val ready: Long = 0, // 是否准备好
    val revenueType: Long = 0,
    val shortDesc: String? = null, // 插件简介
    val skillDirection: Long = 0, // 插件方向
    val skillId: Long = 0, // 插件Id
    val storeName: String? = null, // 插件名称
    val version: String? = null, // 版本标识
    val videoUrls: String? = null, // 插件视频地址
    val utterances: List<String>? = null // 唤醒词
)

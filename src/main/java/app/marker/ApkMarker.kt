package app.marker

/**
 * 无具体实现的标记接口。
 */
interface ApkMarker

package yt.money.wxapkinstall.entity

import android.graphics.drawable.Drawable
import java.io.File

/**
 * 封装扫描到的 APK 文件信息。
 */
data class WxApkInfoBean(
    var fileName: String,
    var path: String,
    var file: File,
    var appName: String?,
    var appIcon: Drawable?
)

/*
 * Finds APK files that WeChat saved under external storage, renames those ending in .apk.1 to
 * plain .apk, reads each archive's icon and wraps the results in WxApkInfoBean items for a list.
 * scanWeChatApks drives the scan: it resolves the download folder, walks it recursively and builds
 * the beans. For a single incoming Uri, resolveApkFile either requests storage permission and
 * returns null, or copies the content into the app cache. installApk then hands the file to the
 * system installer, first sending the user to the unknown-sources settings screen when installs
 * are not yet allowed.
 */
package apk.install

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import yt.money.wxapkinstall.entity.WxApkInfoBean

/**
 * APK 安装辅助工具：
 * - 按目录名查找 WeChat 下载路径
 * - 遍历扫描 APK 文件（支持 .apk.1）
 * - 将外部 Uri 复制到内部缓存
 * - 构造 WxApkInfoBean 列表
 * - 引导用户授予“安装未知来源应用”权限并触发安装流程
 */
object ApkInstallHelper {

    /**
     * 安装指定 APK；若系统版本 >= Android 8 且未授权，则跳转到设置页面（请求码 requestCode + 1000，
     * 以便与安装界面的返回区分）。
     */
    fun installApk(targetFile: File, activity: Activity, requestCode: Int = 3002) {
        // 检测是否具备安装未知来源权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            // On Android 8 and later without install permission, the user is sent to this app's
            // unknown-sources settings page with requestCode + 1000 (4002 with the default), so
            // the caller can tell this return apart from the installer's and call installApk
            // again.
            Uri.parse("package:" + activity.packageName).also { pkgUri ->
                activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkgUri), requestCode + 1000)
            }
            return
        }
        Intent(Intent.ACTION_VIEW).also { intent ->
            val pkgUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                FileProvider.getUriForFile(activity, "yt.money.wxapkinstall.FileProvider", targetFile)
            } else {
                Uri.fromFile(targetFile)
            }
            intent.setDataAndType(pkgUri, "application/vnd.android.package-archive")
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * 解析并确保可访问的本地 APK 文件：
     * - file:// 如缺少读取权限则申请授权并返回 null
     * - 否则复制至内部缓存并返回缓存文件
     */
    fun resolveApkFile(dataUri: Uri, activity: Activity): File? {
        if (dataUri.scheme == "file" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val canRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            if (!canRead) {
                // Returns null after asking with request code 3003, so the caller has to handle
                // the permission result and call this again.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 3003)
                return null
            }
        }
        // Null when the Uri path has no .apk.1 name or the copy fails.
        return copyUriToCache(activity, dataUri)?.let { File(it) }
    }

    /**
     * 将 URI 对应的文件复制到缓存目录，并返回目标文件路径。
     */
    fun copyUriToCache(context: Context, contentUri: Uri): String? {
        val cacheDir = context.cacheDir
        // The cache file's name comes from the Uri path, so only Uris whose path contains .apk.1
        // are copied; for example .../app.apk.1 is stored as cacheDir/app.apk, replacing any file
        // of that name.
        val candidateName = extractApkName(contentUri)
        if (!TextUtils.isEmpty(candidateName)) {
            val destFile = File(cacheDir.toString() + File.separator + candidateName)
            if (!copyStreamToFile(context, contentUri, destFile)) {
                return null
            }
            return destFile.absolutePath
        }
        return null
    }

    /**
     * 从包含 .apk.1 的 URI 路径中提取 APK 文件名。
     */
    fun extractApkName(uri: Uri): String? {
        // Throws if the Uri has no path.
        val uriPath = uri.path!!
        if (!uriPath.contains(".apk.1")) {
            return null
        }
        // Takes the text after the last '/' up to and including the last 'k', which drops the
        // trailing .1: "/Download/app.apk.1" gives "app.apk".
        val start = uriPath.lastIndexOf('/')
        val end = uriPath.lastIndexOf('k')
        if (start != -1) {
            return uriPath.substring(start + 1, end + 1)
        }
        return null
    }

    fun getWeChatDownloadDir(): String? {
        // Looks only at the top level of external storage for a folder named tencent in any letter
        // case; listFiles returns null when that storage cannot be listed.
        val tencentDir = Environment.getExternalStorageDirectory().listFiles(TencentDirFilter)
        if (tencentDir != null && tencentDir.isNotEmpty()) {
            val wechatDir = tencentDir[0]
            // The returned path is not checked for existence; a missing folder later yields an
            // empty scan.
            return wechatDir.absolutePath + "/MicroMsg/Download/"
        }
        return null
    }

    private object TencentDirFilter : FilenameFilter {
        override fun accept(file: File, name: String): Boolean = name.lowercase() == "tencent"
    }

    fun copyStreamToFile(context: Context, contentUri: Uri, destFile: File): Boolean {
        return try {
            // Only file and content schemes are read; any other scheme returns false before the
            // destination file is created.
            val inputStream = when (contentUri.scheme) {
                "file" -> FileInputStream(File(contentUri.path!!))
                "content" -> context.contentResolver.openInputStream(contentUri)
                else -> return false
            }
            val outputStream = FileOutputStream(destFile)
            val buffer = ByteArray(2048)
            val bufferedInput = BufferedInputStream(inputStream, 2048)
            val bufferedOutput = BufferedOutputStream(outputStream, 2048)
            // Copies in 2048-byte chunks until read returns -1, and flushes the output before the
            // streams are closed.
            var len = bufferedInput.read(buffer)
            while (len != -1) {
                bufferedOutput.write(buffer, 0, len)
                len = bufferedInput.read(buffer)
            }
            bufferedOutput.flush()
            bufferedOutput.close()
            bufferedInput.close()
            inputStream?.close()
            outputStream.close()
            true
        } catch (e: Exception) {
            // Any failure while opening, reading or writing is logged and reported as false.
            e.printStackTrace()
            false
        }
    }

    /**
     * 扫描设定路径下的全部 APK（含 .apk.1），并构建列表项。
     */
    fun scanWeChatApks(context: Context): ArrayList<WxApkInfoBean> {
        val realPath = getWeChatDownloadDir()
        if (TextUtils.isEmpty(realPath)) {
            return ArrayList()
        }
        // realPath is non-null here because TextUtils.isEmpty also treats null as empty.
        val apkFiles = listApkFiles(File(realPath!!))
        return buildApkInfos(context, apkFiles)
    }

    fun buildApkInfos(context: Context, apkFiles: MutableList<File>): ArrayList<WxApkInfoBean> {
        val data = ArrayList<WxApkInfoBean>()
        if (apkFiles.isNotEmpty()) {
            for (found in apkFiles) {
                var apkFile = found
                // A name like app.apk.1 loses only its last extension and becomes app.apk in the
                // same folder. If the rename fails, the original file is kept and, still named
                // .apk.1, gets no icon from parseApkInfo.
                if (apkFile.name.endsWith(".apk.1")) {
                    val newPath = apkFile.parent + File.separator + apkFile.nameWithoutExtension
                    val newFile = File(newPath)
                    if (apkFile.renameTo(newFile)) apkFile = newFile
                }
                val apkInfo = parseApkInfo(context, apkFile.absolutePath)
                var tempName = apkFile.name
                if (tempName.endsWith(".apk.1")) {
                    // Only reached when the rename failed, so the displayed name still drops the
                    // .1.
                    tempName = apkFile.nameWithoutExtension
                }
                val bean = WxApkInfoBean(
                    tempName,
                    apkFile.absolutePath,
                    apkFile,
                    apkInfo?.appName,
                    apkInfo?.appIcon
                )
                // Duplicates are judged by data class equality over all five fields, including the
                // icon object.
                if (!data.contains(bean)) {
                    data.add(bean)
                }
            }
        }
        return data
    }

    /**
     * 解析 APK 图标；跳过以 .apk.1 结尾的文件。
     */
    fun parseApkInfo(context: Context, filePath: String?): WxApkInfoBean? {
        // Null paths and files still named .apk.1 give null, as does an archive the PackageManager
        // cannot parse.
        if (filePath != null && !filePath.endsWith(".apk.1")) {
            val pm = context.packageManager
            // 无法解析的 APK 返回 null
            val packageInfo = pm.getPackageArchiveInfo(filePath, 0) ?: return null
            val appInfo = packageInfo.applicationInfo ?: return null
            // Both source paths are pointed at the archive so that getApplicationIcon can load the
            // icon from it.
            appInfo.sourceDir = filePath
            appInfo.publicSourceDir = filePath
            val icon = pm.getApplicationIcon(appInfo)
            // The returned bean only carries the icon; its name fields are empty strings and its
            // file is File("").
            return WxApkInfoBean("", "", File(""), appIcon = icon, appName = "")
        }
        return null
    }

    /**
     * 深度遍历目录，收集所有 APK。
     */
    fun listApkFiles(directory: File): MutableList<File> {
        val files = mutableListOf<File>()
        if (directory.isDirectory) {
            // listFiles returns null for an unreadable directory, which is then treated as empty.
            val current = directory.listFiles()
            if (current != null && current.isNotEmpty()) {
                for (child in current) {
                    files.addAll(listApkFiles(child))
                }
            }
        } else if (directory.name.endsWith(".apk.1") || directory.name.endsWith(".apk")) {
            // A single file passed in is returned on its own if it ends in .apk or .apk.1; results
            // follow listFiles order, which is not sorted.
            files.add(directory)
        }
        return files
    }
}

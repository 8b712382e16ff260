/*
 * Lists APK files found by ApkInstallHelper's scan and installs any of them on tap, or installs a
 * file handed over in the launch Uri at once. onCreate shows the opening animation, asks for
 * read-storage permission, sets up the list and then checks the launch intent. A granted
 * permission or a pull-to-refresh runs the scan on an IO thread and posts the results to the
 * adapter on the main thread. The apkFile field links handleLaunchIntent to onActivityResult,
 * which retries, deletes or finishes depending on the request code.
 */
package yt.money.wxapkinstall.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import apk.install.ApkInstallHelper
import apk.install.PermissionHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import opening.anim.draw.OpeningDrawStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.gemus.openingstartanimation.OpeningStartAnimation
import yt.money.wxapkinstall.R
import java.io.File

class MainActivity : AppCompatActivity() {
    private lateinit var smartRefreshLayout: SmartRefreshLayout
    private lateinit var recyclerView: RecyclerView

    /**
     * Set only by handleLaunchIntent, so it stays null on a normal start; install and delete are
     * then no-ops, but finish still runs for 3002 or 4002.
     */
    private var apkFile: File? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only 3002 (or 4002, the settings page, left without leave) deletes the launch file and closes
        // the screen; list installs use 3001, so they keep the activity open and delete nothing.
        if (requestCode == 4002 && packageManager.canRequestPackageInstalls()) {
            // When the user comes back from settings with install rights granted, the remembered
            // launch file is installed again.
            apkFile?.let { ApkInstallHelper.installApk(it, this) }
        } else if (requestCode == 3002 || requestCode == 4002) {
            apkFile?.delete()
            finish()
        }
    }

    /**
     * Lazy, so it is built on first use, whether that is initViews or a scan finishing first.
     */
    val homeAdapter by lazy {
        MainAdapter().apply {
            setEmptyView(
                layoutInflater.inflate(R.layout.view_empty_list, null)
            )
            openLoadAnimation(BaseQuickAdapter.ALPHAIN)
            // Tapping module_id_delete installs that row's file rather than removing it.
            setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.module_id_delete -> {
                        val item = data[position]
                        ApkInstallHelper.installApk(item.file, this@MainActivity, 3001)
                    }
                    else -> {}
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wx_mgr)
        //第三方APP启动时判断是否是有效的APK文件，如有则直接安装，如果没有则正常启动
        // 并判等是否有存储与IO权限，没有申请。
        showOpeningAnimation()
        requestStoragePermission()
        initViews()
        handleLaunchIntent()
    }
    /**
     * Results must be passed to PermissionHelper, or the callback in requestStoragePermission
     * would never fire.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.getInstance().onRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults
        )
    }

    private fun handleLaunchIntent() {
        // With no data Uri, or one that does not resolve to an APK, the screen just shows the
        // list.
        if (intent != null && intent.data != null) {
            val launchFile = ApkInstallHelper.resolveApkFile(intent.data!!, this)
            if (launchFile != null) {
                // remembered so it can be deleted once installation returns
                apkFile = launchFile
                ApkInstallHelper.installApk(launchFile, this)
            }
        }
    }
    private fun initViews() {
        smartRefreshLayout = findViewById(R.id.smartRefresh_Layout)
        recyclerView = findViewById(R.id.recycle)
        smartRefreshLayout.setOnRefreshListener {
            loadData()
            // The indicator closes after a fixed 1500 ms, not when the scan ends.
            it.finishRefresh(1500)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = homeAdapter
    }

    private fun showOpeningAnimation() {
        OpeningStartAnimation.c_2(this)
            .b(3000L)
            .a(450L)
            .a(resources.getColor(R.color.main_color))
            .b(resources.getColor(R.color.main_color))
            .a(getString(R.string.app_name))
            .c(resources.getColor(R.color.main_color))
            .a(OpeningDrawStrategy())
            .b()
            .b(this)
    }

    /**
     * setNewData replaces the whole list, so an empty scan shows the empty view.
     */
    private fun loadData() {
        GlobalScope.launch {
            val data = withContext(Dispatchers.IO) {
                ApkInstallHelper.scanWeChatApks(applicationContext)
            }
            withContext(Dispatchers.Main) {
                homeAdapter.setNewData(data)
            }
        }
    }

    /**
     * Only a grant triggers the first scan; after a denial the list stays empty until a
     * pull-to-refresh, which scans without checking permission.
     */
    private fun requestStoragePermission() {
        PermissionHelper.getInstance().requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            object : PermissionHelper.PermissionCallback {
                override fun onGranted() {
                    loadData()
                }

                override fun onDenied() {

                }
            })

    }

}

/*
 * Drives MainActivity under Robolectric through launch, the storage permission, scanning
 * Tencent/MicroMsg/Download on external storage, pull to refresh and installing a listed or opened
 * APK. Tests write files with saved, build the activity with start and wait in loaded. loaded
 * polls until the scan has swapped the adapter's list and then reads the displayed names.
 */
package yt.money.wxapkinstall.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import site.gemus.openingstartanimation.OpeningStartAnimation
import yt.money.wxapkinstall.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val download = File(Environment.getExternalStorageDirectory(), "Tencent/MicroMsg/Download")

    /**
     * Creates missing parent folders and writes text naming the path, so a later read shows which
     * saved file was served.
     */
    private fun saved(path: String, dir: File = download) = File(dir, path).apply { parentFile!!.mkdirs(); writeText("apk $path") }

    private fun start(intent: Intent? = null, granted: Boolean = true): MainActivity {
        if (granted) shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Waits until the scan started by [action] has replaced the adapter's data; the rows' names. */
    private fun loaded(activity: MainActivity, action: () -> Unit = {}): List<String> {
        // The scan installs a new list, so while the adapter still holds this same object the scan
        // has not finished.
        val before = activity.homeAdapter.data
        action()
        val end = System.currentTimeMillis() + 5000
        while (activity.homeAdapter.data === before && System.currentTimeMillis() < end) {
            // Sleeping lets work off the main thread go on; idling then runs what was posted to
            // the main looper.
            Thread.sleep(10)
            looper.idle()
        }
        // One more idle lets the recycler bind and lay out the new rows, so every position has a
        // view holder.
        looper.idle()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycle)
        return (0 until activity.homeAdapter.itemCount).map {
            // A data row shows its name in wx_name; the empty view has no such child and is read
            // as a TextView itself, which emptyList matches.
            val row = recycler.findViewHolderForAdapterPosition(it)!!.itemView
            (row.findViewById(R.id.wx_name) ?: row as TextView).text.toString()
        }
    }

    private val emptyList get() = listOf(app.getString(R.string.no_apk))

    @Before // both outlive a test in the sandbox: install leave, and FileProvider's roots of its files dir
    fun reset() {
        // Each test starts without leave to install unknown apps, so the first install goes
        // through the settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @Test
    fun launcherStartShowsTheListUnderTheOpeningAnimation() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        ShadowChoreographer.setPaused(true) // frames then come only as the clock is advanced
        val activity = start(launch)
        val decor = activity.window.decorView as ViewGroup
        // The animation view adds itself straight onto the decor view, so only the decor view's
        // direct children are counted.
        fun animations() = (0 until decor.childCount).count { decor.getChildAt(it) is OpeningStartAnimation }

        assertTrue(activity.findViewById<RecyclerView>(R.id.recycle).adapter === activity.homeAdapter)
        assertEquals(1, animations())
        fun advance(millis: Int) = repeat(millis / 10) { looper.idleFor(Duration.ofMillis(10)) }
        // At 2950 ms the animation is still shown; 600 ms more lets it end, fade out and remove
        // itself.
        advance(2950)
        assertEquals(1, animations())
        advance(600)
        assertEquals(0, animations())
    }

    @Test
    fun permissionAnswerDecidesWhetherTheListLoads() {
        saved("a.apk")
        val denied = start(granted = false)
        val request = shadowOf(denied).lastRequestedPermission
        // Without the grant the activity asks for exactly READ_EXTERNAL_STORAGE; the answer is
        // replayed with its request code.
        assertEquals(listOf(READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // A denial still ends in a completed load showing the empty view, although a.apk exists.
        assertEquals(emptyList, loaded(denied) {
            denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        })

        val granted = start(granted = false)
        val again = shadowOf(granted).lastRequestedPermission
        assertEquals(listOf("a.apk"), loaded(granted) {
            granted.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        })
    }

    @Test
    fun scanListsApksBelowTheDownloadFolderAndRenamesApk1() {
        // A plain .apk, a nested .apk.1 and a text file: the text file is left out and b.apk.1 is
        // listed as b.apk.
        saved("a.apk")
        saved("sub/b.apk.1")
        saved("note.txt")
        val activity = start()

        assertEquals(listOf("a.apk", "b.apk"), loaded(activity).sorted())
        assertFalse(File(download, "sub/b.apk.1").exists())
        assertTrue(activity.homeAdapter.data.all { it.file.exists() && it.path == it.file.absolutePath })
    }

    @Test
    fun noDownloadFolderShowsTheEmptyView() {
        assertEquals(emptyList, loaded(start()))
    }

    @Test
    fun pullToRefreshScansAgain() {
        saved("a.apk")
        val activity = start()
        assertEquals(listOf("a.apk"), loaded(activity))
        saved("b.apk")
        val refresh = activity.findViewById<SmartRefreshLayout>(R.id.smartRefresh_Layout)

        // A completed pull shows the indicator and calls the listener (the end of SwipeRefreshLayout's
        // legacy view animation, which Robolectric does not draw).
        val pulled = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        val rows = loaded(activity) {
            refresh.isRefreshing = true
            (pulled.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        assertEquals(listOf("a.apk", "b.apk"), rows.sorted())
        // The indicator outlasts the scan and is turned off within the next 1500 ms.
        assertTrue(refresh.isRefreshing)
        looper.idleFor(Duration.ofMillis(1500))
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun tapOnARowInstallsItsApk() {
        // Saved as .apk.1, so the scan has renamed it to b.apk by the time of the tap.
        val apk = saved("sub/b.apk.1")
        val activity = start()
        loaded(activity)
        val button = activity.findViewById<RecyclerView>(R.id.recycle).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<TextView>(R.id.module_id_delete)

        button.performClick()
        // Without install leave, the tap opens this package's unknown-sources settings with
        // request code 4001 instead of the installer.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4001, settings.requestCode)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals(Uri.parse("package:yt.money.wxapkinstall"), settings.intent.data)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        button.performClick()
        val install = shadowOf(activity).nextStartedActivityForResult
        assertEquals(3001, install.requestCode)
        assertEquals(Intent.ACTION_VIEW, install.intent.action)
        assertEquals("application/vnd.android.package-archive", install.intent.type)
        // The external-storage root appears as external under this app's FileProvider authority,
        // and the path names the renamed file.
        assertEquals("content://yt.money.wxapkinstall.FileProvider/external/Tencent/MicroMsg/Download/sub/b.apk",
            install.intent.data.toString())
        assertTrue(install.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI returns the text written under the old name, so it serves the same file after
        // the rename.
        assertEquals("apk sub/b.apk.1", app.contentResolver.openInputStream(install.intent.data!!)!!.reader().readText())

        // A successful install from the list keeps the activity open and leaves the APK in place.
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null)
        assertFalse(activity.isFinishing)
        assertTrue(File(apk.parent, "b.apk").exists())
    }

    @Test
    fun openedApk1IsCopiedInstalledAndDeleted() {
        // Outside the scanned folder, whose scan would rename it while it is copied.
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(saved("x.apk.1", app.filesDir))))
        // An opened .apk.1 is first copied into the cache under its name without the .1.
        val copy = File(app.cacheDir, "x.apk")
        assertEquals("apk x.apk.1", copy.readText())

        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The settings screen reports RESULT_CANCELED while leave is now granted, and the install
        // with request code 3002 still follows.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)
        val install = shadowOf(activity).nextStartedActivityForResult
        assertEquals(3002, install.requestCode)
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null)
        // After that install the cached copy is deleted and the activity finishes, unlike an
        // install from the list.
        assertFalse(copy.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openedFileWithoutApk1OrReadLeaveShowsTheList() {
        val plain = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(saved("y.apk"))))
        assertEquals(null, shadowOf(plain).nextStartedActivityForResult)
        assertFalse(plain.isFinishing)

        // The read permission is withheld, so the opened .apk.1 cannot be read yet.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE)
        val unread = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(saved("z.apk.1"))), granted = false)
        // The activity asks for reading with request code 3003 and makes no copy meanwhile.
        assertEquals(3003, shadowOf(unread).lastRequestedPermission.requestCode)
        assertFalse(File(app.cacheDir, "z.apk").exists())
        assertFalse(unread.isFinishing)
    }
}

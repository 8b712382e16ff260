/*
 * Checks under Robolectric that a configuration change handed to the application updates both
 * LanguageHelper's stored locale and the application's resources.
 */
package yt.money.wxapkinstall

import android.content.res.Configuration
import apk.install.LanguageHelper
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class APKAPPlicationTest {

    @Test
    fun resourcesFollowTheLocaleAfterAConfigurationChange() {
        val app = RuntimeEnvironment.getApplication() as APKAPPlication

        // Copies the current configuration so that only the locale differs.
        val changed = Configuration(app.resources.configuration).apply { setLocale(Locale.FRANCE) }
        app.onConfigurationChanged(changed)

        assertEquals(Locale.FRANCE, LanguageHelper.getLocale(app))
        assertEquals(Locale.FRANCE, app.resources.configuration.locales[0])
    }
}

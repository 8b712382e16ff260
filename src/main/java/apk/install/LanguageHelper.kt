/*
 * Keeps one process-wide locale, taken from the first locale of a context's or a new
 * configuration; getLocale returns it and ignores its context.
 */
package apk.install

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * 应用语言：未设置语言时跟随系统。
 */
object LanguageHelper {
    private var locale: Locale = Locale.getDefault()

    fun attach(context: Context?) {
        context?.let { locale = it.resources.configuration.locales[0] }
    }

    fun onConfigurationChanged(context: Context, newConfig: Configuration) {
        locale = newConfig.locales[0]
    }

    fun getLocale(context: Context): Locale = locale
}

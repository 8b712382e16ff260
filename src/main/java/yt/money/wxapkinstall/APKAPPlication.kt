/*
 * Application subclass that routes locale handling through LanguageHelper. It passes the base
 * context to LanguageHelper before the framework attaches it, repeats LanguageHelper's handling on
 * configuration changes, and in onCreate registers an a_2 whose locale comes from
 * LanguageHelper.getLocale before calling b_2.d.
 */
package yt.money.wxapkinstall

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import apk.install.LanguageHelper
import b.a.a.a.a.a_2
import b.a.a.a.a.b_2
import java.util.Locale

class APKAPPlication : Application() {

    override fun attachBaseContext(base: Context?) {
        LanguageHelper.attach(base)
        super.attachBaseContext(base)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LanguageHelper.onConfigurationChanged(applicationContext, newConfig)
        b_2.c(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        b_2.a(object : a_2 {
            override fun a(context: Context): Locale {
                return LanguageHelper.getLocale(context)
            }
        })
        b_2.d(this)
    }
}

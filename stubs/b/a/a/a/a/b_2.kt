// Stand-in for the language library that no registry serves: applies the provider's locale
// to the application's resources.
package b.a.a.a.a

import android.app.Application
import android.content.Context
import android.content.res.Configuration

object b_2 {
    private var provider: a_2? = null

    fun a(provider: a_2) {
        this.provider = provider
    }

    fun c(context: Context) {
        val locale = provider?.a(context) ?: return
        val resources = context.resources
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    fun d(application: Application) = c(application)
}

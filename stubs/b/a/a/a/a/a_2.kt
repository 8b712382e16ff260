// Stand-in for the language library that no registry serves: the locale provider it is given.
package b.a.a.a.a

import android.content.Context
import java.util.Locale

interface a_2 {
    fun a(context: Context): Locale
}

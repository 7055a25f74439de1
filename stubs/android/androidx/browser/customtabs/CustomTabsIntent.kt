package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Stand-in for androidx.browser's CustomTabsIntent: opens the page in the browser with a plain ACTION_VIEW intent. */
class CustomTabsIntent private constructor(val intent: Intent) {
    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }

    class Builder {
        fun build() = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
    }
}

// Stand-in for the huynguyen.hlibs helper library (no registry serves it): opens a link in the
// browser, the one call HelpActivity and InformationActivity make.
package huynguyen.hlibs.android.inet

import android.content.Context
import android.content.Intent
import android.net.Uri

object Browser {
    fun openLink(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A non-activity context needs a new task to start an activity.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

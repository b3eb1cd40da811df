// Stand-in for androidx.viewbinding (Google's Maven only, not on Maven Central): the one member the
// committed databinding classes call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding class: it holds the views of one layout. */
public interface ViewBinding {
  /** The outermost view of the bound layout. */
  @NonNull
  View getRoot();
}

// Stand-in for androidx.viewbinding (Google's Maven only, not on Maven Central): the lookup the
// committed databinding classes call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public final class ViewBindings {
  private ViewBindings() {}

  /** Finds the view with this id among the descendants of rootView (rootView itself excluded). */
  @Nullable
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int index = 0; index < group.getChildCount(); index++) {
      View found = group.getChildAt(index).findViewById(id);
      if (found != null) {
        return (T) found;
      }
    }
    return null;
  }
}

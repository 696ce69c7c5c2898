/*
 * Connects the intrectangle_view layout to typed fields for an image, a button, a progress bar, a
 * WebView and a RelativeLayout. inflate builds the view tree without attaching it, optionally adds
 * it to the parent, then passes it to bind. bind checks the five child ids in a fixed order and
 * either returns the binding or throws on the first one that is absent. FrameLayout1 is not looked
 * up: it is the root cast to FrameLayout, so it and getRoot refer to the same view.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;

public final class IntrectangleViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout FrameLayout1;

  @NonNull
  public final ImageView appView;

  @NonNull
  public final Button clickBtn;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final WebView rectangleWebview;

  @NonNull
  public final RelativeLayout relative;

  private IntrectangleViewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout FrameLayout1, @NonNull ImageView appView, @NonNull Button clickBtn,
      @NonNull ProgressBar progressBar1, @NonNull WebView rectangleWebview,
      @NonNull RelativeLayout relative) {
    this.rootView = rootView;
    this.FrameLayout1 = FrameLayout1;
    this.appView = appView;
    this.clickBtn = clickBtn;
    this.progressBar1 = progressBar1;
    this.rectangleWebview = rectangleWebview;
    this.relative = relative;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntrectangleViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntrectangleViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view as the layout root, which bind needs; the
    // parent only supplies layout parameters here and must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.intrectangle_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntrectangleViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // The cast happens before any lookup, so a root of another type fails with
      // ClassCastException before the missing-view check runs.
      FrameLayout FrameLayout1 = (FrameLayout) rootView;

      // Lookups stop at the first null; if both click_btn and relative were absent, only click_btn
      // would be named in the error.
      id = R.id.app_view;
      ImageView appView = rootView.findViewById(id);
      if (appView == null) {
        break missingId;
      }

      id = R.id.click_btn;
      Button clickBtn = rootView.findViewById(id);
      if (clickBtn == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = rootView.findViewById(id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.rectangle_webview;
      WebView rectangleWebview = rootView.findViewById(id);
      if (rectangleWebview == null) {
        break missingId;
      }

      id = R.id.relative;
      RelativeLayout relative = rootView.findViewById(id);
      if (relative == null) {
        break missingId;
      }

      return new IntrectangleViewBinding((FrameLayout) rootView, FrameLayout1, appView, clickBtn,
          progressBar1, rectangleWebview, relative);
    }
    // getResourceName turns the recorded id into its package-qualified name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_preview layout, a FrameLayout root with a button and an image view, to final
 * typed fields. inflate creates the layout and hands its root to bind, which fails with a
 * NullPointerException naming the first required id it cannot find. layoutRoot and getRoot are the
 * same root view.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.other.PushButton;

public final class ActivityPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PushButton buttonOk;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final FrameLayout layoutRoot;

  private ActivityPreviewBinding(@NonNull FrameLayout rootView, @NonNull PushButton buttonOk,
      @NonNull ImageView imagePreview, @NonNull FrameLayout layoutRoot) {
    this.rootView = rootView;
    this.buttonOk = buttonOk;
    this.imagePreview = imagePreview;
    this.layoutRoot = layoutRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and nothing is attached, so the root has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Inflate never attaches, so it returns the root
    // itself, and addView is then called by hand. A true attachToParent requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonOk;
      PushButton buttonOk = rootView.findViewById(id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.imagePreview;
      ImageView imagePreview = rootView.findViewById(id);
      if (imagePreview == null) {
        break missingId;
      }

      // This is the root view, not a child lookup. A root that is not a FrameLayout throws
      // ClassCastException.
      FrameLayout layoutRoot = (FrameLayout) rootView;

      return new ActivityPreviewBinding((FrameLayout) rootView, buttonOk, imagePreview, layoutRoot);
    }
    // Example: if buttonOk is found but imagePreview is not, id is R.id.imagePreview and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Connects the dialog_review layout to typed fields. inflate builds the view tree and passes it to
 * bind. bind looks up each required child by id and builds the binding, or throws naming the first
 * id it could not find. The two PushButton fields and the LinearLayout come from findViewById on
 * the root, while layoutRoot is the root itself, so getRoot and layoutRoot return the same
 * ConstraintLayout.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.other.PushButton;

public final class DialogReviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PushButton buttonCancel;

  @NonNull
  public final PushButton buttonReview;

  @NonNull
  public final ConstraintLayout layoutRoot;

  @NonNull
  public final LinearLayout linearLayout;

  private DialogReviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull PushButton buttonCancel, @NonNull PushButton buttonReview,
      @NonNull ConstraintLayout layoutRoot, @NonNull LinearLayout linearLayout) {
    this.rootView = rootView;
    this.buttonCancel = buttonCancel;
    this.buttonReview = buttonReview;
    this.layoutRoot = layoutRoot;
    this.linearLayout = linearLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no layout parameters from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False always goes to the inflater and the view is added by hand below, so bind receives the
    // layout's own root rather than the parent; when attachToParent is true, parent must not be
    // null.
    View root = inflater.inflate(R.layout.dialog_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonCancel;
      PushButton buttonCancel = rootView.findViewById(id);
      if (buttonCancel == null) {
        break missingId;
      }

      id = R.id.buttonReview;
      PushButton buttonReview = rootView.findViewById(id);
      if (buttonReview == null) {
        break missingId;
      }

      // The root doubles as layoutRoot; if the inflated root is not a ConstraintLayout, this cast
      // throws ClassCastException instead of the missing-view error.
      ConstraintLayout layoutRoot = (ConstraintLayout) rootView;

      id = R.id.linearLayout;
      LinearLayout linearLayout = rootView.findViewById(id);
      if (linearLayout == null) {
        break missingId;
      }

      return new DialogReviewBinding((ConstraintLayout) rootView, buttonCancel, buttonReview,
          layoutRoot, linearLayout);
    }
    // Reached only through a break, with id holding the lookup that failed; for example, a layout
    // lacking buttonReview yields that id's full resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

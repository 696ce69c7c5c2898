/*
 * Binds the activity_result layout to final typed fields: two plain Button views, two PushButton
 * views, two images, a linear layout and a text view under a FrameLayout root. bind looks up the
 * children in the order they are listed and stops at the first one missing, throwing a
 * NullPointerException that names that id, so a binding exists only when all are present.
 * layoutRoot and getRoot are the same root. The inflate overloads differ only in whether a parent
 * supplies layout params and receives the root.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.other.PushButton;

public final class ActivityResultBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PushButton buttonReplay;

  @NonNull
  public final Button buttonSearch;

  @NonNull
  public final Button buttonShare;

  @NonNull
  public final PushButton buttonToTop;

  @NonNull
  public final ImageView imageCover;

  @NonNull
  public final ImageView imageFace;

  @NonNull
  public final LinearLayout layoutLinear;

  @NonNull
  public final FrameLayout layoutRoot;

  @NonNull
  public final TextView textName;

  private ActivityResultBinding(@NonNull FrameLayout rootView, @NonNull PushButton buttonReplay,
      @NonNull Button buttonSearch, @NonNull Button buttonShare, @NonNull PushButton buttonToTop,
      @NonNull ImageView imageCover, @NonNull ImageView imageFace,
      @NonNull LinearLayout layoutLinear, @NonNull FrameLayout layoutRoot,
      @NonNull TextView textName) {
    this.rootView = rootView;
    this.buttonReplay = buttonReplay;
    this.buttonSearch = buttonSearch;
    this.buttonShare = buttonShare;
    this.buttonToTop = buttonToTop;
    this.imageCover = imageCover;
    this.imageFace = imageFace;
    this.layoutLinear = layoutLinear;
    this.layoutRoot = layoutRoot;
    this.textName = textName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate never attaches, so it returns the layout root and not the parent. Attaching is done
    // afterwards, and only when requested. A true attachToParent with a null parent throws in
    // addView.
    View root = inflater.inflate(R.layout.activity_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityResultBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each null lookup breaks from this labeled block to the exception after it. The return at its
    // end is the only other way out.
    missingId: {
      id = R.id.buttonReplay;
      PushButton buttonReplay = rootView.findViewById(id);
      if (buttonReplay == null) {
        break missingId;
      }

      id = R.id.buttonSearch;
      // findViewById casts to the declared type on assignment. A view with this id of an unrelated
      // class throws ClassCastException rather than reaching the missing-id path.
      Button buttonSearch = rootView.findViewById(id);
      if (buttonSearch == null) {
        break missingId;
      }

      id = R.id.buttonShare;
      Button buttonShare = rootView.findViewById(id);
      if (buttonShare == null) {
        break missingId;
      }

      id = R.id.buttonToTop;
      PushButton buttonToTop = rootView.findViewById(id);
      if (buttonToTop == null) {
        break missingId;
      }

      id = R.id.imageCover;
      ImageView imageCover = rootView.findViewById(id);
      if (imageCover == null) {
        break missingId;
      }

      id = R.id.imageFace;
      ImageView imageFace = rootView.findViewById(id);
      if (imageFace == null) {
        break missingId;
      }

      id = R.id.layoutLinear;
      LinearLayout layoutLinear = rootView.findViewById(id);
      if (layoutLinear == null) {
        break missingId;
      }

      // layoutRoot is the root cast to FrameLayout, with no lookup. Any other root type throws
      // ClassCastException.
      FrameLayout layoutRoot = (FrameLayout) rootView;

      id = R.id.textName;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      return new ActivityResultBinding((FrameLayout) rootView, buttonReplay, buttonSearch,
          buttonShare, buttonToTop, imageCover, imageFace, layoutLinear, layoutRoot, textName);
    }
    // id holds the first missing id in lookup order. For example, with every view present except
    // imageCover, the message names R.id.imageCover, and imageFace, layoutLinear and textName are
    // never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

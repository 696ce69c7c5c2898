/*
 * Binds the activity_sindan_setting layout to final typed fields for three buttons and an inner
 * linear layout. The root itself is a FrameLayout returned by getRoot, while rootLayout is a
 * separate LinearLayout child found by id. bind resolves each child in order and throws a
 * NullPointerException naming the first id it cannot find.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.other.PushButton;

public final class ActivitySindanSettingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PushButton buttonCategory;

  @NonNull
  public final PushButton buttonGender;

  @NonNull
  public final PushButton buttonStart;

  @NonNull
  public final LinearLayout rootLayout;

  private ActivitySindanSettingBinding(@NonNull FrameLayout rootView,
      @NonNull PushButton buttonCategory, @NonNull PushButton buttonGender,
      @NonNull PushButton buttonStart, @NonNull LinearLayout rootLayout) {
    this.rootView = rootView;
    this.buttonCategory = buttonCategory;
    this.buttonGender = buttonGender;
    this.buttonStart = buttonStart;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySindanSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySindanSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate never attaches here, so the returned view is the layout's root. If attachToParent is
    // true, the parent must be non-null.
    View root = inflater.inflate(R.layout.activity_sindan_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySindanSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any null lookup leaves this block early and reaches the exception.
    missingId: {
      id = R.id.buttonCategory;
      PushButton buttonCategory = rootView.findViewById(id);
      if (buttonCategory == null) {
        break missingId;
      }

      id = R.id.buttonGender;
      PushButton buttonGender = rootView.findViewById(id);
      if (buttonGender == null) {
        break missingId;
      }

      id = R.id.buttonStart;
      PushButton buttonStart = rootView.findViewById(id);
      if (buttonStart == null) {
        break missingId;
      }

      // The root is a FrameLayout, so rootLayout must be found by id as a child and checked for
      // null, like the buttons.
      id = R.id.rootLayout;
      LinearLayout rootLayout = rootView.findViewById(id);
      if (rootLayout == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ActivitySindanSettingBinding((FrameLayout) rootView, buttonCategory, buttonGender,
          buttonStart, rootLayout);
    }
    // Example: if all three buttons are found but rootLayout is not, id is R.id.rootLayout and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Connects the main layout to typed fields for a PushButton, a ProgressBar, a LinearLayout and a
 * privacy-policy TextView. inflate creates the tree, optionally adds it to the parent, and calls
 * bind. bind finds the four children by id beneath the root and returns a binding holding them
 * with the root, or throws a NullPointerException naming the first id it could not find.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.other.PushButton;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PushButton buttonSindan;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TextView textPrivacyPolicy;

  private MainBinding(@NonNull FrameLayout rootView, @NonNull PushButton buttonSindan,
      @NonNull ProgressBar progress, @NonNull LinearLayout rootLayout,
      @NonNull TextView textPrivacyPolicy) {
    this.rootView = rootView;
    this.buttonSindan = buttonSindan;
    this.progress = progress;
    this.rootLayout = rootLayout;
    this.textPrivacyPolicy = textPrivacyPolicy;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches the root here, so bind gets the layout's own root; attaching is
    // done by addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonSindan;
      // findViewById searches the root and all its descendants, so these views may sit at any
      // depth in the layout.
      PushButton buttonSindan = rootView.findViewById(id);
      if (buttonSindan == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rootLayout;
      LinearLayout rootLayout = rootView.findViewById(id);
      if (rootLayout == null) {
        break missingId;
      }

      id = R.id.textPrivacyPolicy;
      TextView textPrivacyPolicy = rootView.findViewById(id);
      if (textPrivacyPolicy == null) {
        break missingId;
      }

      // The root is cast only at this point, so a root that is not a FrameLayout passes every
      // lookup and then fails with ClassCastException.
      return new MainBinding((FrameLayout) rootView, buttonSindan, progress, rootLayout,
          textPrivacyPolicy);
    }
    // id still holds the last id tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the activity_measurement layout, whose root is a LinearLayout, to final typed view fields.
 * A layout is inflated or an existing root is supplied, and either way bind resolves every
 * required child by id in a fixed order. The first absent id raises a NullPointerException that
 * names it, so an incomplete layout fails when the binding is created rather than at first use.
 * getRoot and layoutRoot return the same LinearLayout.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.other.PushButton;

public final class ActivityMeasurementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PushButton buttonOk;

  @NonNull
  public final ImageView imageFace;

  @NonNull
  public final FrameLayout layoutRectangleAd;

  @NonNull
  public final LinearLayout layoutRoot;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView textMeasurement;

  private ActivityMeasurementBinding(@NonNull LinearLayout rootView,
      @NonNull PushButton buttonOk, @NonNull ImageView imageFace,
      @NonNull FrameLayout layoutRectangleAd, @NonNull LinearLayout layoutRoot,
      @NonNull SeekBar seekBar, @NonNull TextView textMeasurement) {
    this.rootView = rootView;
    this.buttonOk = buttonOk;
    this.imageFace = imageFace;
    this.layoutRectangleAd = layoutRectangleAd;
    this.layoutRoot = layoutRoot;
    this.seekBar = seekBar;
    this.textMeasurement = textMeasurement;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeasurementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeasurementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the layout's own root, with layout
    // params derived from the parent. Attaching is then done by hand so that bind receives the
    // root rather than the parent. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_measurement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeasurementBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Falling out of this block means some findViewById returned null. The successful path leaves
    // it only through the return.
    missingId: {
      id = R.id.buttonOk;
      PushButton buttonOk = rootView.findViewById(id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.imageFace;
      ImageView imageFace = rootView.findViewById(id);
      if (imageFace == null) {
        break missingId;
      }

      id = R.id.layoutRectangleAd;
      FrameLayout layoutRectangleAd = rootView.findViewById(id);
      if (layoutRectangleAd == null) {
        break missingId;
      }

      // layoutRoot is the root view cast to LinearLayout, with no lookup or null check. A root of
      // another type throws ClassCastException.
      LinearLayout layoutRoot = (LinearLayout) rootView;

      id = R.id.seekBar;
      SeekBar seekBar = rootView.findViewById(id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.textMeasurement;
      TextView textMeasurement = rootView.findViewById(id);
      if (textMeasurement == null) {
        break missingId;
      }

      return new ActivityMeasurementBinding((LinearLayout) rootView, buttonOk, imageFace,
          layoutRectangleAd, layoutRoot, seekBar, textMeasurement);
    }
    // Example: if buttonOk and imageFace are found but layoutRectangleAd is not, id holds
    // R.id.layoutRectangleAd, getResourceName gives its full resource name, and the exception
    // message carries it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

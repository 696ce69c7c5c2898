/*
 * Binds the activity_camera layout to typed, final view references. Both inflate overloads create
 * the layout and pass its root to bind, which can also be called on a root that is already
 * inflated. bind looks up each required child by id and throws a NullPointerException naming the
 * first id it cannot find, so an instance never holds a missing view. rootView and rootLayout
 * refer to the same FrameLayout root.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.other.PushButton;

public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PushButton buttonCameraChange;

  @NonNull
  public final PushButton buttonCameraTake;

  @NonNull
  public final FrameLayout layoutCameraOverlay;

  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final SurfaceView surfaceCamera;

  @NonNull
  public final TextureView textureView;

  private ActivityCameraBinding(@NonNull FrameLayout rootView,
      @NonNull PushButton buttonCameraChange, @NonNull PushButton buttonCameraTake,
      @NonNull FrameLayout layoutCameraOverlay, @NonNull FrameLayout rootLayout,
      @NonNull SurfaceView surfaceCamera, @NonNull TextureView textureView) {
    this.rootView = rootView;
    this.buttonCameraChange = buttonCameraChange;
    this.buttonCameraTake = buttonCameraTake;
    this.layoutCameraOverlay = layoutCameraOverlay;
    this.rootLayout = rootLayout;
    this.surfaceCamera = surfaceCamera;
    this.textureView = textureView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to supply the root's layout parameters. Attach is false because
    // LayoutInflater.inflate returns the parent, not the new root, when it attaches, and bind
    // needs the root. If attachToParent is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each null lookup breaks out of this labeled block to the error path below. The block itself
    // always ends in a return.
    missingId: {
      id = R.id.buttonCameraChange;
      PushButton buttonCameraChange = rootView.findViewById(id);
      if (buttonCameraChange == null) {
        break missingId;
      }

      id = R.id.buttonCameraTake;
      PushButton buttonCameraTake = rootView.findViewById(id);
      if (buttonCameraTake == null) {
        break missingId;
      }

      id = R.id.layout_camera_overlay;
      FrameLayout layoutCameraOverlay = rootView.findViewById(id);
      if (layoutCameraOverlay == null) {
        break missingId;
      }

      // rootLayout needs no lookup: it is the root itself cast to FrameLayout. A root of any other
      // type throws ClassCastException here.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.surface_camera;
      SurfaceView surfaceCamera = rootView.findViewById(id);
      if (surfaceCamera == null) {
        break missingId;
      }

      id = R.id.textureView;
      TextureView textureView = rootView.findViewById(id);
      if (textureView == null) {
        break missingId;
      }

      return new ActivityCameraBinding((FrameLayout) rootView, buttonCameraChange, buttonCameraTake,
          layoutCameraOverlay, rootLayout, surfaceCamera, textureView);
    }
    // Reached only through a break, so id holds the first missing id in lookup order. For example,
    // if buttonCameraTake is absent, the message names R.id.buttonCameraTake, and the later views
    // are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

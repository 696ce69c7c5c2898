/*
 * Binds the activity_old_camera layout, a FrameLayout root holding a surface view, an overlay
 * frame and two buttons, to final typed fields. An instance can only be obtained through inflate
 * or bind, because the constructor is private. bind checks each required child and throws a
 * NullPointerException naming the first absent id, so a partly filled binding never exists.
 * rootLayout and getRoot refer to the same root object.
 */
package xyz.lorberix.yumeijin_sindan.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import xyz.lorberix.yumeijin_sindan.R;
import xyz.lorberix.yumeijin_sindan.other.PushButton;

public final class ActivityOldCameraBinding implements ViewBinding {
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

  private ActivityOldCameraBinding(@NonNull FrameLayout rootView,
      @NonNull PushButton buttonCameraChange, @NonNull PushButton buttonCameraTake,
      @NonNull FrameLayout layoutCameraOverlay, @NonNull FrameLayout rootLayout,
      @NonNull SurfaceView surfaceCamera) {
    this.rootView = rootView;
    this.buttonCameraChange = buttonCameraChange;
    this.buttonCameraTake = buttonCameraTake;
    this.layoutCameraOverlay = layoutCameraOverlay;
    this.rootLayout = rootLayout;
    this.surfaceCamera = surfaceCamera;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOldCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached, so it carries no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOldCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that inflate returns the new root for bind. When
    // attachToParent is set, the caller's parent must be non-null.
    View root = inflater.inflate(R.layout.activity_old_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOldCameraBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any null lookup jumps past the return to the exception below.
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

      // rootLayout is the root cast to FrameLayout. It needs no lookup, and a non-FrameLayout root
      // throws ClassCastException.
      FrameLayout rootLayout = (FrameLayout) rootView;

      id = R.id.surface_camera;
      SurfaceView surfaceCamera = rootView.findViewById(id);
      if (surfaceCamera == null) {
        break missingId;
      }

      return new ActivityOldCameraBinding((FrameLayout) rootView, buttonCameraChange,
          buttonCameraTake, layoutCameraOverlay, rootLayout, surfaceCamera);
    }
    // id still holds the last id tried, which is the missing one. For example, a layout without
    // surface_camera reports R.id.surface_camera here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

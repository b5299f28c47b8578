/*
 * Holds typed references to the service capture layout's eleven child views: a comment field, a
 * LinearLayout, the toolbar, a save button, three spinners and four text views. inflate loads
 * activity_service_capture, attaches it to a parent only on request, and gives the root to bind.
 * bind looks each child up in field order and constructs the holder only when all are found;
 * otherwise it throws a NullPointerException naming the first missing one.
 */
package com.lorrovia.valuetilitiesmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lorrovia.valuetilitiesmobile.R;

/**
 * Only bind can create an instance, so callers can rely on every public field being non-null.
 */
public final class ActivityServiceCaptureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText commentText;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final AppCompatSpinner serviceSpinner;

  @NonNull
  public final TextView serviceViewText;

  @NonNull
  public final AppCompatSpinner unitSpinner;

  @NonNull
  public final TextView unitViewText;

  @NonNull
  public final TextView viewStatus;

  @NonNull
  public final AppCompatSpinner villageSpinner;

  @NonNull
  public final TextView villageViewText;

  private ActivityServiceCaptureBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText commentText, @NonNull LinearLayout linearLayout,
      @NonNull Toolbar myToolbar, @NonNull Button saveButton,
      @NonNull AppCompatSpinner serviceSpinner, @NonNull TextView serviceViewText,
      @NonNull AppCompatSpinner unitSpinner, @NonNull TextView unitViewText,
      @NonNull TextView viewStatus, @NonNull AppCompatSpinner villageSpinner,
      @NonNull TextView villageViewText) {
    this.rootView = rootView;
    this.commentText = commentText;
    this.linearLayout = linearLayout;
    this.myToolbar = myToolbar;
    this.saveButton = saveButton;
    this.serviceSpinner = serviceSpinner;
    this.serviceViewText = serviceViewText;
    this.unitSpinner = unitSpinner;
    this.unitViewText = unitViewText;
    this.viewStatus = viewStatus;
    this.villageSpinner = villageSpinner;
    this.villageViewText = villageViewText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServiceCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServiceCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the returned view the layout's own root, which bind casts to
    // ConstraintLayout; parent is used only for layout params here and must be non-null if
    // attachToParent is true, since addView is then called on it.
    View root = inflater.inflate(R.layout.activity_service_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServiceCaptureBinding bind(@NonNull View rootView) {
    // Breaks out with the name of the first required view that is missing.
    String missingName;
    // Lookups run in field order, commentText through villageViewText, and each sets missingName
    // first; if only unitSpinner and viewStatus are absent, the break at unitSpinner means the
    // message names unitSpinner.
    missingId: {
      missingName = "commentText";
      EditText commentText = rootView.findViewById(R.id.commentText);
      if (commentText == null) {
        break missingId;
      }

      missingName = "linearLayout";
      // findViewById's result is cast to LinearLayout; a view of another type under this id throws
      // ClassCastException instead of reaching the missing-view path.
      LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout);
      if (linearLayout == null) {
        break missingId;
      }

      missingName = "myToolbar";
      // Reported as myToolbar although the id looked up is my_toolbar.
      Toolbar myToolbar = rootView.findViewById(R.id.my_toolbar);
      if (myToolbar == null) {
        break missingId;
      }

      missingName = "saveButton";
      Button saveButton = rootView.findViewById(com.lorrovia.valuemobile.R.id.saveButton);
      if (saveButton == null) {
        break missingId;
      }

      missingName = "serviceSpinner";
      AppCompatSpinner serviceSpinner = rootView.findViewById(R.id.serviceSpinner);
      if (serviceSpinner == null) {
        break missingId;
      }

      missingName = "serviceViewText";
      TextView serviceViewText = rootView.findViewById(R.id.serviceViewText);
      if (serviceViewText == null) {
        break missingId;
      }

      missingName = "unitSpinner";
      AppCompatSpinner unitSpinner = rootView.findViewById(R.id.unitSpinner);
      if (unitSpinner == null) {
        break missingId;
      }

      missingName = "unitViewText";
      TextView unitViewText = rootView.findViewById(R.id.unitViewText);
      if (unitViewText == null) {
        break missingId;
      }

      missingName = "viewStatus";
      TextView viewStatus = rootView.findViewById(R.id.viewStatus);
      if (viewStatus == null) {
        break missingId;
      }

      missingName = "villageSpinner";
      AppCompatSpinner villageSpinner = rootView.findViewById(R.id.villageSpinner);
      if (villageSpinner == null) {
        break missingId;
      }

      missingName = "villageViewText";
      TextView villageViewText = rootView.findViewById(R.id.villageViewText);
      if (villageViewText == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed; a root that is not a ConstraintLayout fails
      // the cast here.
      return new ActivityServiceCaptureBinding((ConstraintLayout) rootView, commentText,
          linearLayout, myToolbar, saveButton, serviceSpinner, serviceViewText, unitSpinner,
          unitViewText, viewStatus, villageSpinner, villageViewText);
    }
    // Control arrives here only by a break, so missingName always holds the first view found
    // missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}

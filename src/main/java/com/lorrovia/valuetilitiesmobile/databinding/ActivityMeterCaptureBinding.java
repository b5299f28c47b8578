/*
 * Holds typed references to the meter capture layout's views: nine text views, an edit field, an
 * image, the toolbar, three buttons and two spinners. inflate loads activity_meter_capture,
 * attaches it to a parent only on request, and passes the root to bind, which checks seventeen
 * children one by one in the same order as the fields and returns a holder only when all are
 * present. The first absent child aborts with a NullPointerException naming it, so an instance
 * never has a null field, and the root must be a ConstraintLayout for the final cast to succeed.
 */
package com.lorrovia.valuetilitiesmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lorrovia.valuetilitiesmobile.R;

/**
 * The private constructor makes bind the only way to get an instance; every field is final, so the
 * references stay fixed for the holder's life.
 */
public final class ActivityMeterCaptureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView countStatusView;

  @NonNull
  public final TextView currentClicksView;

  @NonNull
  public final EditText currentReadingText;

  @NonNull
  public final ImageView meterImage;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final Button prevButton;

  @NonNull
  public final TextView previousReadingView;

  @NonNull
  public final TextView readDateView;

  @NonNull
  public final TextView readingDateText;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final AppCompatSpinner unitSpinner;

  @NonNull
  public final TextView unitViewText;

  @NonNull
  public final TextView viewStatus;

  @NonNull
  public final TextView villageCountViewText;

  @NonNull
  public final AppCompatSpinner villageSpinner;

  @NonNull
  public final TextView villageViewText;

  /**
   * Takes the already-checked views in field order; the root is stored privately and exposed only
   * through getRoot.
   */
  private ActivityMeterCaptureBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView countStatusView, @NonNull TextView currentClicksView,
      @NonNull EditText currentReadingText, @NonNull ImageView meterImage,
      @NonNull Toolbar myToolbar, @NonNull Button nextButton, @NonNull Button prevButton,
      @NonNull TextView previousReadingView, @NonNull TextView readDateView,
      @NonNull TextView readingDateText, @NonNull Button saveButton,
      @NonNull AppCompatSpinner unitSpinner, @NonNull TextView unitViewText,
      @NonNull TextView viewStatus, @NonNull TextView villageCountViewText,
      @NonNull AppCompatSpinner villageSpinner, @NonNull TextView villageViewText) {
    this.rootView = rootView;
    this.countStatusView = countStatusView;
    this.currentClicksView = currentClicksView;
    this.currentReadingText = currentReadingText;
    this.meterImage = meterImage;
    this.myToolbar = myToolbar;
    this.nextButton = nextButton;
    this.prevButton = prevButton;
    this.previousReadingView = previousReadingView;
    this.readDateView = readDateView;
    this.readingDateText = readingDateText;
    this.saveButton = saveButton;
    this.unitSpinner = unitSpinner;
    this.unitViewText = unitViewText;
    this.viewStatus = viewStatus;
    this.villageCountViewText = villageCountViewText;
    this.villageSpinner = villageSpinner;
    this.villageViewText = villageViewText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMeterCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller receives the unattached root through getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMeterCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the layout's root instead of
    // parent, so bind gets the view it expects; parent still provides layout params for it.
    View root = inflater.inflate(R.layout.activity_meter_capture, parent, false);
    // Attaching is done here by hand, which requires a non-null parent whenever attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMeterCaptureBinding bind(@NonNull View rootView) {
    // Breaks out with the name of the first required view that is missing.
    String missingName;
    // The labelled block is left either by the return at its end, after all seventeen lookups
    // succeed, or by a break, which skips to the throw with missingName still set to the failing
    // view; if meterImage and saveButton were both absent, the message would name meterImage, the
    // earlier lookup.
    missingId: {
      missingName = "countStatusView";
      TextView countStatusView = rootView.findViewById(R.id.countStatusView);
      if (countStatusView == null) {
        break missingId;
      }

      missingName = "currentClicksView";
      TextView currentClicksView = rootView.findViewById(R.id.currentClicksView);
      if (currentClicksView == null) {
        break missingId;
      }

      missingName = "currentReadingText";
      // The found view must be an EditText, or the implicit cast from the generic findViewById
      // throws ClassCastException rather than reaching the NullPointerException below.
      EditText currentReadingText = rootView.findViewById(R.id.currentReadingText);
      if (currentReadingText == null) {
        break missingId;
      }

      missingName = "meterImage";
      ImageView meterImage = rootView.findViewById(R.id.meterImage);
      if (meterImage == null) {
        break missingId;
      }

      missingName = "myToolbar";
      // The message would read myToolbar, the field name, while the resource id searched is
      // my_toolbar.
      Toolbar myToolbar = rootView.findViewById(R.id.my_toolbar);
      if (myToolbar == null) {
        break missingId;
      }

      missingName = "nextButton";
      Button nextButton = rootView.findViewById(R.id.nextButton);
      if (nextButton == null) {
        break missingId;
      }

      missingName = "prevButton";
      Button prevButton = rootView.findViewById(R.id.prevButton);
      if (prevButton == null) {
        break missingId;
      }

      missingName = "previousReadingView";
      TextView previousReadingView = rootView.findViewById(R.id.previousReadingView);
      if (previousReadingView == null) {
        break missingId;
      }

      missingName = "readDateView";
      TextView readDateView = rootView.findViewById(R.id.readDateView);
      if (readDateView == null) {
        break missingId;
      }

      missingName = "readingDateText";
      TextView readingDateText = rootView.findViewById(R.id.readingDateText);
      if (readingDateText == null) {
        break missingId;
      }

      missingName = "saveButton";
      Button saveButton = rootView.findViewById(com.lorrovia.valuemobile.R.id.saveButton);
      if (saveButton == null) {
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

      missingName = "villageCountViewText";
      TextView villageCountViewText = rootView.findViewById(R.id.villageCountViewText);
      if (villageCountViewText == null) {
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

      // All seventeen views were found; the root is cast to ConstraintLayout, which throws
      // ClassCastException for any other root type.
      return new ActivityMeterCaptureBinding((ConstraintLayout) rootView, countStatusView,
          currentClicksView, currentReadingText, meterImage, myToolbar, nextButton, prevButton,
          previousReadingView, readDateView, readingDateText, saveButton, unitSpinner, unitViewText,
          viewStatus, villageCountViewText, villageSpinner, villageViewText);
    }
    // Reached only through a break; for example, when viewStatus is the first absent child the
    // message is "Missing required view with ID: viewStatus".
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}

/*
 * Holds typed references to the views of the main menu layout. inflate loads activity_main_menu,
 * adds the result to a parent only when asked, and passes the root to bind; bind can also be
 * called directly on a tree inflated elsewhere. bind looks up eight required child views in a
 * fixed order and builds the holder only when every one is found, so no public field of an
 * instance is null. A missing child ends the call with a NullPointerException that names it.
 */
package com.lorrovia.valuetilitiesmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.lorrovia.valuetilitiesmobile.R;

/**
 * Instances are made only through bind, since the constructor is private; getRoot returns the
 * ConstraintLayout that the child fields live under.
 */
public final class ActivityMainMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView activityimageView;

  @NonNull
  public final TextView companyNameView;

  @NonNull
  public final Button logoutButton;

  @NonNull
  public final TextView mainMenuTitleView;

  @NonNull
  public final RecyclerView menuRecyclerView;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final TextView statusView;

  @NonNull
  public final TextView userNameView;

  private ActivityMainMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView activityimageView, @NonNull TextView companyNameView,
      @NonNull Button logoutButton, @NonNull TextView mainMenuTitleView,
      @NonNull RecyclerView menuRecyclerView, @NonNull Toolbar myToolbar,
      @NonNull TextView statusView, @NonNull TextView userNameView) {
    this.rootView = rootView;
    this.activityimageView = activityimageView;
    this.companyNameView = companyNameView;
    this.logoutButton = logoutButton;
    this.mainMenuTitleView = mainMenuTitleView;
    this.menuRecyclerView = menuRecyclerView;
    this.myToolbar = myToolbar;
    this.statusView = statusView;
    this.userNameView = userNameView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's own layout_ attributes have no parent to be resolved
    // against, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching so that LayoutInflater returns the layout's own root
    // rather than parent, which bind needs for its cast; parent still supplies layout params. If
    // attachToParent is true, parent must not be null, or addView throws.
    View root = inflater.inflate(R.layout.activity_main_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainMenuBinding bind(@NonNull View rootView) {
    // Breaks out with the name of the first required view that is missing.
    String missingName;
    // Every lookup first records its own name, so a break reports exactly the view that failed; if
    // logoutButton and statusView were both absent, the message would name logoutButton, the
    // earlier of the two.
    missingId: {
      missingName = "activityimageView";
      ImageView activityimageView = rootView.findViewById(R.id.activityimageView);
      if (activityimageView == null) {
        break missingId;
      }

      missingName = "companyNameView";
      TextView companyNameView = rootView.findViewById(R.id.companyNameView);
      if (companyNameView == null) {
        break missingId;
      }

      missingName = "logoutButton";
      Button logoutButton = rootView.findViewById(R.id.logoutButton);
      if (logoutButton == null) {
        break missingId;
      }

      missingName = "mainMenuTitleView";
      TextView mainMenuTitleView = rootView.findViewById(R.id.mainMenuTitleView);
      if (mainMenuTitleView == null) {
        break missingId;
      }

      missingName = "menuRecyclerView";
      RecyclerView menuRecyclerView = rootView.findViewById(R.id.menuRecyclerView);
      if (menuRecyclerView == null) {
        break missingId;
      }

      missingName = "myToolbar";
      // The reported name is the field name myToolbar, not the id my_toolbar used for the lookup.
      Toolbar myToolbar = rootView.findViewById(R.id.my_toolbar);
      if (myToolbar == null) {
        break missingId;
      }

      missingName = "statusView";
      TextView statusView = rootView.findViewById(R.id.statusView);
      if (statusView == null) {
        break missingId;
      }

      missingName = "userNameView";
      TextView userNameView = rootView.findViewById(R.id.userNameView);
      if (userNameView == null) {
        break missingId;
      }

      // Reached only when all eight lookups found a view; the cast throws ClassCastException if
      // the root is not a ConstraintLayout.
      return new ActivityMainMenuBinding((ConstraintLayout) rootView, activityimageView,
          companyNameView, logoutButton, mainMenuTitleView, menuRecyclerView, myToolbar,
          statusView, userNameView);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}

/*
 * Holds the three child views of one recycler row layout, a name, a description and an image,
 * under a ConstraintLayout root. inflate loads recyclerview_item_row and passes its root to bind,
 * which requires all three children and throws a NullPointerException naming the first one
 * missing.
 */
package com.lorrovia.valuetilitiesmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lorrovia.valuetilitiesmobile.R;

public final class RecyclerviewItemRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView itemDescription;

  @NonNull
  public final ImageView itemImageView;

  @NonNull
  public final TextView itemName;

  private RecyclerviewItemRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView itemDescription, @NonNull ImageView itemImageView,
      @NonNull TextView itemName) {
    this.rootView = rootView;
    this.itemDescription = itemDescription;
    this.itemImageView = itemImageView;
    this.itemName = itemName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerviewItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerviewItemRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the row root itself is returned; with a parent given, the row still
    // gets layout params from it, and adding it is left to attachToParent, which needs that parent
    // non-null.
    View root = inflater.inflate(R.layout.recyclerview_item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerviewItemRowBinding bind(@NonNull View rootView) {
    // Breaks out with the name of the first required view that is missing.
    String missingName;
    // Checked in the order itemDescription, itemImageView, itemName; with both itemDescription and
    // itemName missing, the message names itemDescription.
    missingId: {
      missingName = "itemDescription";
      TextView itemDescription = rootView.findViewById(R.id.itemDescription);
      if (itemDescription == null) {
        break missingId;
      }

      missingName = "itemImageView";
      ImageView itemImageView = rootView.findViewById(R.id.itemImageView);
      if (itemImageView == null) {
        break missingId;
      }

      missingName = "itemName";
      TextView itemName = rootView.findViewById(R.id.itemName);
      if (itemName == null) {
        break missingId;
      }

      // The cast requires the row root to be a ConstraintLayout, or it throws ClassCastException.
      return new RecyclerviewItemRowBinding((ConstraintLayout) rootView, itemDescription,
          itemImageView, itemName);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}

/*
 * Binds the item_neighbor layout to typed fields. inflate builds the view tree, and bind finds the
 * four required TextViews by id under the root. bind then returns them with the root cast to
 * ConstraintLayout. Any absent id ends in a NullPointerException naming it, so the fields of a
 * returned binding are never null.
 */
package com.normera.voicetu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.normera.voicetu.R;

public final class ItemNeighborBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvPlayerName;

  @NonNull
  public final TextView tvStatusIcon;

  @NonNull
  public final TextView tvVolume;

  private ItemNeighborBinding(@NonNull ConstraintLayout rootView, @NonNull TextView tvDistance,
      @NonNull TextView tvPlayerName, @NonNull TextView tvStatusIcon, @NonNull TextView tvVolume) {
    this.rootView = rootView;
    this.tvDistance = tvDistance;
    this.tvPlayerName = tvPlayerName;
    this.tvStatusIcon = tvStatusIcon;
    this.tvVolume = tvVolume;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNeighborBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNeighborBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the inflated row rather than the parent. The parent, if
    // any, only supplies layout params, and adding is done below when asked.
    View root = inflater.inflate(R.layout.item_neighbor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNeighborBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id, so a null result breaks to the throw with the id of the
    // view that was missing.
    missingId: {
      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvPlayerName;
      TextView tvPlayerName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerName == null) {
        break missingId;
      }

      id = R.id.tvStatusIcon;
      TextView tvStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusIcon == null) {
        break missingId;
      }

      id = R.id.tvVolume;
      TextView tvVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvVolume == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a ConstraintLayout.
      return new ItemNeighborBinding((ConstraintLayout) rootView, tvDistance, tvPlayerName,
          tvStatusIcon, tvVolume);
    }
    // An id absent from the resources makes getResourceName throw Resources.NotFoundException
    // instead of producing the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

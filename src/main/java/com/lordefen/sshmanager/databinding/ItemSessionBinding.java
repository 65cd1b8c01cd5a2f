/*
 * Binds the four text views of one session item, whose root is a CardView. inflate builds
 * R.layout.item_session and passes its root to bind. bind checks the four ids in a fixed order and
 * either returns the binding or throws an exception naming the first missing id.
 */
package com.lordefen.sshmanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lordefen.sshmanager.R;

public final class ItemSessionBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView tvLastAction;

  @NonNull
  public final TextView tvLastSeen;

  @NonNull
  public final TextView tvSessionName;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so an instance exists only after bind has found all four views; the fields are never
   * reassigned.
   */
  private ItemSessionBinding(@NonNull CardView rootView, @NonNull TextView tvLastAction,
      @NonNull TextView tvLastSeen, @NonNull TextView tvSessionName, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.tvLastAction = tvLastAction;
    this.tvLastSeen = tvLastSeen;
    this.tvSessionName = tvSessionName;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is told not to attach so that it returns the item's own root; parent, when given,
   * only supplies LayoutParams unless attachToParent asks for addView.
   */
  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so when a check breaks out of the block it still holds the
    // missing view's id for the message below; a missing tvLastAction is reported before a missing
    // tvStatus.
    missingId: {
      id = R.id.tvLastAction;
      TextView tvLastAction = ViewBindings.findChildViewById(rootView, id);
      if (tvLastAction == null) {
        break missingId;
      }

      id = R.id.tvLastSeen;
      TextView tvLastSeen = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSeen == null) {
        break missingId;
      }

      id = R.id.tvSessionName;
      TextView tvSessionName = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionName == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast requires the item layout's root to be a CardView, otherwise ClassCastException is
      // thrown.
      return new ItemSessionBinding((CardView) rootView, tvLastAction, tvLastSeen, tvSessionName,
          tvStatus);
    }
    // getResourceName turns the failing numeric id into its readable resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

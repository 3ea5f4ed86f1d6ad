/*
 * Binds the activity_main layout to typed fields. inflate turns the layout resource into a view
 * tree, and bind looks up each of the eighteen required views by id under the root. bind then
 * passes them, with the root cast to ScrollView, to the private constructor. Callers keep the
 * returned object and read its public final fields instead of looking views up again. If the
 * layout lacks any listed id, bind throws a NullPointerException naming the first missing one, so
 * every field of a returned binding is non-null.
 */
package com.normera.voicetu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.normera.voicetu.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is the root of the layout, kept private and exposed through getRoot. Its ScrollView type
   * is enforced by the cast in bind.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnDeafen;

  @NonNull
  public final Button btnDisconnect;

  @NonNull
  public final Button btnMute;

  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final TextInputEditText etNick;

  @NonNull
  public final ProgressBar pbVu;

  @NonNull
  public final RecyclerView rvNeighbors;

  @NonNull
  public final TextInputLayout tilNick;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvFooter;

  @NonNull
  public final TextView tvMicLabel;

  @NonNull
  public final TextView tvNickLabel;

  @NonNull
  public final TextView tvPlayersLabel;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnConnect,
      @NonNull Button btnDeafen, @NonNull Button btnDisconnect, @NonNull Button btnMute,
      @NonNull View divider1, @NonNull View divider2, @NonNull TextInputEditText etNick,
      @NonNull ProgressBar pbVu, @NonNull RecyclerView rvNeighbors,
      @NonNull TextInputLayout tilNick, @NonNull TextView tvEmpty, @NonNull TextView tvFooter,
      @NonNull TextView tvMicLabel, @NonNull TextView tvNickLabel, @NonNull TextView tvPlayersLabel,
      @NonNull TextView tvStatus, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnDeafen = btnDeafen;
    this.btnDisconnect = btnDisconnect;
    this.btnMute = btnMute;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.etNick = etNick;
    this.pbVu = pbVu;
    this.rvNeighbors = rvNeighbors;
    this.tilNick = tilNick;
    this.tvEmpty = tvEmpty;
    this.tvFooter = tvFooter;
    this.tvMicLabel = tvMicLabel;
    this.tvNickLabel = tvNickLabel;
    this.tvPlayersLabel = tvPlayersLabel;
    this.tvStatus = tvStatus;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false even when attachToParent is true. That way inflate returns the new
    // root rather than the parent, and the parent is used only to build the root's layout params.
    // Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this line throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The id is set before each lookup, so when a check fails it still names the view that was
    // missing.
    int id;
    // In this labeled block, any null lookup breaks out to the error path after the block and
    // skips the return. Checks run in field order, so if both btnMute and tvTitle were absent,
    // btnMute is the one reported.
    missingId: {
      id = R.id.btnConnect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnDeafen;
      Button btnDeafen = ViewBindings.findChildViewById(rootView, id);
      if (btnDeafen == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnMute;
      Button btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.etNick;
      TextInputEditText etNick = ViewBindings.findChildViewById(rootView, id);
      if (etNick == null) {
        break missingId;
      }

      id = R.id.pbVu;
      ProgressBar pbVu = ViewBindings.findChildViewById(rootView, id);
      if (pbVu == null) {
        break missingId;
      }

      id = R.id.rvNeighbors;
      RecyclerView rvNeighbors = ViewBindings.findChildViewById(rootView, id);
      if (rvNeighbors == null) {
        break missingId;
      }

      id = R.id.tilNick;
      TextInputLayout tilNick = ViewBindings.findChildViewById(rootView, id);
      if (tilNick == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvFooter;
      TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvFooter == null) {
        break missingId;
      }

      id = R.id.tvMicLabel;
      TextView tvMicLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMicLabel == null) {
        break missingId;
      }

      id = R.id.tvNickLabel;
      TextView tvNickLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvNickLabel == null) {
        break missingId;
      }

      id = R.id.tvPlayersLabel;
      TextView tvPlayersLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayersLabel == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the supplied root is not a ScrollView, even when
      // every child id was found.
      return new ActivityMainBinding((ScrollView) rootView, btnConnect, btnDeafen, btnDisconnect,
          btnMute, divider1, divider2, etNick, pbVu, rvNeighbors, tilNick, tvEmpty, tvFooter,
          tvMicLabel, tvNickLabel, tvPlayersLabel, tvStatus, tvSubtitle, tvTitle);
    }
    // getResourceName turns the int id into its full resource name for the message. The local
    // variable shares the label's name, which Java allows because labels live in a separate
    // namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

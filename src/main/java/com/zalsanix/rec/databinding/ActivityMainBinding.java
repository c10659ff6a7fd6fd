/*
 * Binds the views of the activity_main layout to typed fields so callers can use them without
 * repeated lookups. Either inflate overload builds the view tree and hands its root to bind. bind
 * finds each required child by id, stops at the first one that is absent, and otherwise passes all
 * of them to the private constructor. The result holds the root FrameLayout and twenty children,
 * all final, so a view tree inflated again needs a fresh bind.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. bind casts the passed view to FrameLayout, so a
   * layout whose root is another class fails there with a ClassCastException, not with the
   * missing-view error.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout bandLeft;

  @NonNull
  public final FrameLayout bandRight;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final AppCompatImageButton btnExit;

  @NonNull
  public final AppCompatImageButton btnFiles;

  @NonNull
  public final AppCompatButton btnRec;

  @NonNull
  public final AppCompatImageButton btnSettings;

  /**
   * Typed as plain View, so the lookup for dot accepts any widget class the layout uses. The other
   * fields have narrower declared types, and bind cast-checks those when it assigns them.
   */
  @NonNull
  public final View dot;

  @NonNull
  public final LinearLayout llMatchInfo;

  @NonNull
  public final LinearLayout mainRow;

  @NonNull
  public final TextureView preview;

  @NonNull
  public final FrameLayout previewFrame;

  @NonNull
  public final LinearLayout statusBox;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView txtMatchPlayers;

  @NonNull
  public final TextView txtMatchScore;

  @NonNull
  public final TextView txtMatchTitle;

  @NonNull
  public final TextView txtNextGame;

  @NonNull
  public final TextView txtScore;

  @NonNull
  public final TextView txtStatus;

  /**
   * Only bind calls this, after checking that every argument is non-null; that check is what keeps
   * the NonNull annotations on the fields true.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bandLeft,
      @NonNull FrameLayout bandRight, @NonNull LinearLayout bottomBar,
      @NonNull AppCompatImageButton btnExit, @NonNull AppCompatImageButton btnFiles,
      @NonNull AppCompatButton btnRec, @NonNull AppCompatImageButton btnSettings, @NonNull View dot,
      @NonNull LinearLayout llMatchInfo, @NonNull LinearLayout mainRow,
      @NonNull TextureView preview, @NonNull FrameLayout previewFrame,
      @NonNull LinearLayout statusBox, @NonNull LinearLayout topBar,
      @NonNull TextView txtMatchPlayers, @NonNull TextView txtMatchScore,
      @NonNull TextView txtMatchTitle, @NonNull TextView txtNextGame, @NonNull TextView txtScore,
      @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.bandLeft = bandLeft;
    this.bandRight = bandRight;
    this.bottomBar = bottomBar;
    this.btnExit = btnExit;
    this.btnFiles = btnFiles;
    this.btnRec = btnRec;
    this.btnSettings = btnSettings;
    this.dot = dot;
    this.llMatchInfo = llMatchInfo;
    this.mainRow = mainRow;
    this.preview = preview;
    this.previewFrame = previewFrame;
    this.statusBox = statusBox;
    this.topBar = topBar;
    this.txtMatchPlayers = txtMatchPlayers;
    this.txtMatchScore = txtMatchScore;
    this.txtMatchTitle = txtMatchTitle;
    this.txtNextGame = txtNextGame;
    this.txtScore = txtScore;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout params from the XML are not resolved against any container,
   * and nothing is attached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than the parent. The
    // parent, if given, is still used to generate the root's layout params, and attaching is done
    // by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id is set before every lookup, so when the block is left early it still names the view that
    // was not found.
    int id;
    // Breaking out of this labeled block is the only path to the exception below; finishing the
    // block always returns a binding.
    missingId: {
      id = R.id.bandLeft;
      // findChildViewById is generic, so this assignment casts the found view to FrameLayout. A
      // view of another class with this id throws a ClassCastException instead of being reported
      // as missing.
      FrameLayout bandLeft = ViewBindings.findChildViewById(rootView, id);
      if (bandLeft == null) {
        break missingId;
      }

      id = R.id.bandRight;
      FrameLayout bandRight = ViewBindings.findChildViewById(rootView, id);
      if (bandRight == null) {
        break missingId;
      }

      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnExit;
      AppCompatImageButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnFiles;
      AppCompatImageButton btnFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnFiles == null) {
        break missingId;
      }

      id = R.id.btnRec;
      AppCompatButton btnRec = ViewBindings.findChildViewById(rootView, id);
      if (btnRec == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.dot;
      View dot = ViewBindings.findChildViewById(rootView, id);
      if (dot == null) {
        break missingId;
      }

      id = R.id.llMatchInfo;
      LinearLayout llMatchInfo = ViewBindings.findChildViewById(rootView, id);
      if (llMatchInfo == null) {
        break missingId;
      }

      id = R.id.mainRow;
      LinearLayout mainRow = ViewBindings.findChildViewById(rootView, id);
      if (mainRow == null) {
        break missingId;
      }

      id = R.id.preview;
      TextureView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewFrame;
      FrameLayout previewFrame = ViewBindings.findChildViewById(rootView, id);
      if (previewFrame == null) {
        break missingId;
      }

      id = R.id.statusBox;
      LinearLayout statusBox = ViewBindings.findChildViewById(rootView, id);
      if (statusBox == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txtMatchPlayers;
      TextView txtMatchPlayers = ViewBindings.findChildViewById(rootView, id);
      if (txtMatchPlayers == null) {
        break missingId;
      }

      id = R.id.txtMatchScore;
      TextView txtMatchScore = ViewBindings.findChildViewById(rootView, id);
      if (txtMatchScore == null) {
        break missingId;
      }

      id = R.id.txtMatchTitle;
      TextView txtMatchTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtMatchTitle == null) {
        break missingId;
      }

      id = R.id.txtNextGame;
      TextView txtNextGame = ViewBindings.findChildViewById(rootView, id);
      if (txtNextGame == null) {
        break missingId;
      }

      id = R.id.txtScore;
      TextView txtScore = ViewBindings.findChildViewById(rootView, id);
      if (txtScore == null) {
        break missingId;
      }

      id = R.id.txtStatus;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // Reached only when all twenty lookups above returned a view.
      return new ActivityMainBinding((FrameLayout) rootView, bandLeft, bandRight, bottomBar,
          btnExit, btnFiles, btnRec, btnSettings, dot, llMatchInfo, mainRow, preview, previewFrame,
          statusBox, topBar, txtMatchPlayers, txtMatchScore, txtMatchTitle, txtNextGame, txtScore,
          txtStatus);
    }
    // Example: if the layout lacked txtNextGame, the seventeen earlier lookups pass, id is left at
    // R.id.txtNextGame, and the message ends with its full resource name in package:type/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    // This is a NullPointerException even though nothing null was dereferenced. Only the first
    // missing id is named, because later ids are never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

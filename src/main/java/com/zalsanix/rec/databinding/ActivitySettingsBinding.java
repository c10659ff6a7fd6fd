/*
 * Binds the views of the activity_settings layout, whose root is a ScrollView, to fourteen typed
 * fields. inflate builds the tree and calls bind, which looks up each required child by id in a
 * fixed order. bind stops at the first child that is absent and otherwise passes all of them to
 * the private constructor. The fields are final, so a binding describes only the tree it was made
 * from.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. bind casts the passed view to ScrollView, so a layout with
   * another root class throws a ClassCastException there.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnDiscover;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final CheckBox chkBurn;

  @NonNull
  public final CheckBox chkCos;

  @NonNull
  public final EditText edtCode;

  @NonNull
  public final EditText edtDevice;

  @NonNull
  public final EditText edtPwd;

  @NonNull
  public final RadioButton rbModeRecord;

  @NonNull
  public final RadioButton rbModeSemi;

  /**
   * Each radio button is found on its own by id; bind does not check that either one sits inside
   * rgMode.
   */
  @NonNull
  public final RadioGroup rgMode;

  @NonNull
  public final Spinner spinnerCourt;

  @NonNull
  public final TextView txtMatch;

  @NonNull
  public final TextView txtState;

  /**
   * Called only from bind, once all fourteen views have been found.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnBack,
      @NonNull Button btnDiscover, @NonNull Button btnSave, @NonNull CheckBox chkBurn,
      @NonNull CheckBox chkCos, @NonNull EditText edtCode, @NonNull EditText edtDevice,
      @NonNull EditText edtPwd, @NonNull RadioButton rbModeRecord, @NonNull RadioButton rbModeSemi,
      @NonNull RadioGroup rgMode, @NonNull Spinner spinnerCourt, @NonNull TextView txtMatch,
      @NonNull TextView txtState) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDiscover = btnDiscover;
    this.btnSave = btnSave;
    this.chkBurn = chkBurn;
    this.chkCos = chkCos;
    this.edtCode = edtCode;
    this.edtDevice = edtDevice;
    this.edtPwd = edtPwd;
    this.rbModeRecord = rbModeRecord;
    this.rbModeSemi = rbModeSemi;
    this.rgMode = rgMode;
    this.spinnerCourt = spinnerCourt;
    this.txtMatch = txtMatch;
    this.txtState = txtState;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is inflated standalone and is never attached.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the inflated ScrollView rather than the parent. The
    // parent only supplies layout params, and attaching happens below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // parent must be non-null when attachToParent is true, because addView on null throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after an early break it names the missing view.
    int id;
    missingId: {
      id = R.id.btnBack;
      // The generic lookup casts to Button at this assignment. A view of another class with this
      // id throws a ClassCastException rather than the missing-view error.
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDiscover;
      Button btnDiscover = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscover == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.chkBurn;
      CheckBox chkBurn = ViewBindings.findChildViewById(rootView, id);
      if (chkBurn == null) {
        break missingId;
      }

      id = R.id.chkCos;
      CheckBox chkCos = ViewBindings.findChildViewById(rootView, id);
      if (chkCos == null) {
        break missingId;
      }

      id = R.id.edtCode;
      EditText edtCode = ViewBindings.findChildViewById(rootView, id);
      if (edtCode == null) {
        break missingId;
      }

      id = R.id.edtDevice;
      EditText edtDevice = ViewBindings.findChildViewById(rootView, id);
      if (edtDevice == null) {
        break missingId;
      }

      id = R.id.edtPwd;
      EditText edtPwd = ViewBindings.findChildViewById(rootView, id);
      if (edtPwd == null) {
        break missingId;
      }

      id = R.id.rbModeRecord;
      RadioButton rbModeRecord = ViewBindings.findChildViewById(rootView, id);
      if (rbModeRecord == null) {
        break missingId;
      }

      id = R.id.rbModeSemi;
      RadioButton rbModeSemi = ViewBindings.findChildViewById(rootView, id);
      if (rbModeSemi == null) {
        break missingId;
      }

      id = R.id.rgMode;
      RadioGroup rgMode = ViewBindings.findChildViewById(rootView, id);
      if (rgMode == null) {
        break missingId;
      }

      id = R.id.spinnerCourt;
      Spinner spinnerCourt = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCourt == null) {
        break missingId;
      }

      id = R.id.txtMatch;
      TextView txtMatch = ViewBindings.findChildViewById(rootView, id);
      if (txtMatch == null) {
        break missingId;
      }

      id = R.id.txtState;
      TextView txtState = ViewBindings.findChildViewById(rootView, id);
      if (txtState == null) {
        break missingId;
      }

      // Runs only when every lookup above returned a view.
      return new ActivitySettingsBinding((ScrollView) rootView, btnBack, btnDiscover, btnSave,
          chkBurn, chkCos, edtCode, edtDevice, edtPwd, rbModeRecord, rbModeSemi, rgMode,
          spinnerCourt, txtMatch, txtState);
    }
    // Example: without edtPwd, seven lookups succeed and id stays at R.id.edtPwd, so the message
    // carries that resource name. The six lookups after it are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

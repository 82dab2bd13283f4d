/*
 * Connects the image and two text fields of a SeeAlsoLandAdapter.ViewHolder to the views in one
 * row, and drops them on unbind. Each lookup throws if its id is absent or refers to another view
 * type. Calling unbind twice throws, because the target is cleared the first time.
 */
package com.prinonia.it.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prinonia.it.R;

/**
 * Binding for SeeAlsoLandAdapter.ViewHolder; each field maps to the id of its name.
 */
public class SeeAlsoLandAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SeeAlsoLandAdapter.ViewHolder target;

  @UiThread
  public SeeAlsoLandAdapter$ViewHolder_ViewBinding(SeeAlsoLandAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.imgThumb = Utils.findRequiredViewAsType(source, R.id.imgThumb, "field 'imgThumb'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvYear = Utils.findRequiredViewAsType(source, R.id.tvYear, "field 'tvYear'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SeeAlsoLandAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is nulled before the fields, so the check above catches any repeated unbind call.
    this.target = null;

    target.imgThumb = null;
    target.tvName = null;
    target.tvYear = null;
  }
}

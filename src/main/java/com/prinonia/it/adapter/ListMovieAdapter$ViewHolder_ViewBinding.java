/*
 * Wires the three view fields of a ListMovieAdapter.ViewHolder from a row view and releases them
 * on unbind. Each lookup throws when its id is missing or holds a different view type. Calling
 * unbind a second time throws, because the target reference is already cleared.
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
 * Binding for ListMovieAdapter.ViewHolder; each field is bound to the id of its name.
 */
public class ListMovieAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ListMovieAdapter.ViewHolder target;

  @UiThread
  public ListMovieAdapter$ViewHolder_ViewBinding(ListMovieAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.imgThumb = Utils.findRequiredViewAsType(source, R.id.imgThumb, "field 'imgThumb'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvYear = Utils.findRequiredViewAsType(source, R.id.tvYear, "field 'tvYear'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ListMovieAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what lets a repeated unbind be detected at the check
    // above.
    this.target = null;

    target.imgThumb = null;
    target.tvName = null;
    target.tvYear = null;
  }
}

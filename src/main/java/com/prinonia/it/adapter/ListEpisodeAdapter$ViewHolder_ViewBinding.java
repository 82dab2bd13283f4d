/*
 * Binds each field of a ListEpisodeAdapter.ViewHolder to its view inside a row, and clears those
 * fields again on unbind. The constructor looks up every view by id with findRequiredViewAsType,
 * which fails when the id is absent or belongs to a view of another type. unbind nulls the same
 * six fields and can succeed only once.
 */
package com.prinonia.it.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prinonia.it.R;

public class ListEpisodeAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ListEpisodeAdapter.ViewHolder target;

  @UiThread
  public ListEpisodeAdapter$ViewHolder_ViewBinding(ListEpisodeAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tvContent, "field 'tvContent'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    // The ids and field names differ here: id percent fills recentProgress and id mark fills
    // imgMark.
    target.recentProgress = Utils.findRequiredViewAsType(source, R.id.percent, "field 'recentProgress'", ProgressBar.class);
    target.imgMark = Utils.findRequiredViewAsType(source, R.id.mark, "field 'imgMark'", ImageView.class);
    target.imgThumb = Utils.findRequiredViewAsType(source, R.id.imgThumb, "field 'imgThumb'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ListEpisodeAdapter.ViewHolder target = this.target;
    // The target is nulled below, so a second unbind lands here and throws instead of silently
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvContent = null;
    target.tvDate = null;
    target.recentProgress = null;
    target.imgMark = null;
    target.imgThumb = null;
  }
}

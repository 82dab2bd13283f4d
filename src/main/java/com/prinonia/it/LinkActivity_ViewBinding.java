/*
 * Butter Knife view binding for LinkActivity. The constructor looks up each required view by id,
 * casts it and assigns it to the activity's fields; imgBack also gets a debounced click listener
 * that calls clickBack. unbind undoes this by nulling the fields and removing the listener, and it
 * may run only once per binding.
 */
package com.prinonia.it;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class LinkActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and that null is how a second unbind is detected.
   */
  private LinkActivity target;

  /**
   * Kept only so that unbind can detach the click listener it installed.
   */
  private View clickView;

  @UiThread
  public LinkActivity_ViewBinding(LinkActivity target) {
    // Binds against the window's decor view, so the activity's content must already be set when
    // this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LinkActivity_ViewBinding(final LinkActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent. The description string names both the field and
    // the method so that the error says what was missing.
    view = Utils.findRequiredView(source, R.id.imgBack, "field 'imgBack' and method 'clickBack'");
    target.imgBack = Utils.castView(view, R.id.imgBack, "field 'imgBack'", ImageView.class);
    clickView = view;
    // DebouncingOnClickListener ignores a second click that arrives before the first one has been
    // handled, so clickBack runs once per burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack();
      }
    });
    target.tvNameMovie = Utils.findRequiredViewAsType(source, R.id.tvNameMovie, "field 'tvNameMovie'", TextView.class);
    target.tvSubName = Utils.findRequiredViewAsType(source, R.id.tvSubName, "field 'tvSubName'", TextView.class);
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
    target.lvLink = Utils.findRequiredViewAsType(source, R.id.lvLink, "field 'lvLink'", ListView.class);
    target.imgThumb = Utils.findRequiredViewAsType(source, R.id.imgThumb, "field 'imgThumb'", ImageView.class);
    target.bannerContainer = Utils.findRequiredViewAsType(source, R.id.bannerContainer, "field 'bannerContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LinkActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.tvNameMovie = null;
    target.tvSubName = null;
    target.tvCount = null;
    target.lvLink = null;
    target.imgThumb = null;
    target.bannerContainer = null;

    clickView.setOnClickListener(null);
    clickView = null;
  }
}

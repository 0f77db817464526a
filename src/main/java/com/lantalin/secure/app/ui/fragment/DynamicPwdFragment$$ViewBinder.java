/*
 * Copies the views of a DynamicPwdFragment layout into the fragment's thirteen @BindView fields
 * and returns an Unbinder that clears them again. bind looks each id up in source through the
 * Finder and casts it to the field's type where that type is narrower than View. The quoted field
 * names label the failure if an id is missing or has the wrong type. The returned InnerUnbinder
 * holds the target until unbind is called once.
 */
package com.lantalin.secure.app.ui.fragment;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lantalin.secure.R;
import com.rey.material.widget.ProgressView;

public class DynamicPwdFragment$$ViewBinder<T extends com.lantalin.secure.app.ui.fragment.DynamicPwdFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Fields typed as View take the found view as is; the narrower fields go through castView.
    view = finder.findRequiredView(source, R.id.header_layout, "field 'header'");
    target.header = view;
    view = finder.findRequiredView(source, R.id.pw1, "field 'pw1'");
    target.pw1 = finder.castView(view, R.id.pw1, "field 'pw1'");
    view = finder.findRequiredView(source, R.id.pw2, "field 'pw2'");
    target.pw2 = finder.castView(view, R.id.pw2, "field 'pw2'");
    view = finder.findRequiredView(source, R.id.pw3, "field 'pw3'");
    target.pw3 = finder.castView(view, R.id.pw3, "field 'pw3'");
    view = finder.findRequiredView(source, R.id.pw4, "field 'pw4'");
    target.pw4 = finder.castView(view, R.id.pw4, "field 'pw4'");
    view = finder.findRequiredView(source, R.id.pw5, "field 'pw5'");
    target.pw5 = finder.castView(view, R.id.pw5, "field 'pw5'");
    view = finder.findRequiredView(source, R.id.pw6, "field 'pw6'");
    target.pw6 = finder.castView(view, R.id.pw6, "field 'pw6'");
    view = finder.findRequiredView(source, R.id.pwd_layout, "field 'pwdLayout'");
    target.pwdLayout = view;
    view = finder.findRequiredView(source, R.id.progress_pv_linear_determinate, "field 'pv_linear_determinate'");
    target.pv_linear_determinate = finder.castView(view, R.id.progress_pv_linear_determinate, "field 'pv_linear_determinate'");
    view = finder.findRequiredView(source, R.id.oval_logo, "field 'logoBg'");
    target.logoBg = view;
    view = finder.findRequiredView(source, R.id.va, "field 'va'");
    target.va = finder.castView(view, R.id.va, "field 'va'");
    view = finder.findRequiredView(source, R.id.qrcode_btn, "field 'qrcodeBtn'");
    target.qrcodeBtn = view;
    view = finder.findRequiredView(source, R.id.tv_count_time, "field 'countTimeView'");
    target.countTimeView = finder.castView(view, R.id.tv_count_time, "field 'countTimeView'");
    return unbinder;
  }

  /**
   * Protected so a subclass binder can return its own InnerUnbinder subclass that clears extra
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.lantalin.secure.app.ui.fragment.DynamicPwdFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Final so the once-only check always runs; a second call throws because target was set to
     * null after the first.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls the same thirteen fields that bind set, releasing the fragment's references to the
     * views.
     */
    protected void unbind(T target) {
      target.header = null;
      target.pw1 = null;
      target.pw2 = null;
      target.pw3 = null;
      target.pw4 = null;
      target.pw5 = null;
      target.pw6 = null;
      target.pwdLayout = null;
      target.pv_linear_determinate = null;
      target.logoBg = null;
      target.va = null;
      target.qrcodeBtn = null;
      target.countTimeView = null;
    }
  }
}

/*
 * Binds MineFragment's views for ButterKnife. bind looks up the version and secure-label text
 * views and writes them into the fragment, then gives six layout rows a click listener that
 * forwards to the fragment's single onClick. The returned InnerUnbinder keeps those six rows so
 * unbind can remove their listeners and clear the two fragment fields. bind must run before the
 * fragment uses those fields, and unbind may run only once.
 */
package com.lantalin.secure.app.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lantalin.secure.R;

public class MineFragment$$ViewBinder<T extends MineFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // Created first so each clickable row can be stored on it as it is found. createUnbinder is
    // the hook a subclass can override to supply its own unbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails when the id is missing from the source, and the description string
    // names the field or method that needed it.
    view = finder.findRequiredView(source, R.id.tv_version, "field 'versionView'");
    target.versionView = finder.castView(view, R.id.tv_version, "field 'versionView'");
    view = finder.findRequiredView(source, R.id.secure_label, "field 'secureLabel'");
    target.secureLabel = finder.castView(view, R.id.secure_label, "field 'secureLabel'");
    view = finder.findRequiredView(source, R.id.my_account_layout, "method 'onClick'");
    unbinder.myAccountLayout = view;
    // Every row gets the same kind of forwarding listener, and the fragment tells the rows apart
    // by view id. ButterKnife's debouncing listener suppresses rapid repeated clicks, so a double
    // tap does not run the action twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.my_phone_layout, "method 'onClick'");
    unbinder.myPhoneLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.my_help_layout, "method 'onClick'");
    unbinder.myHelpLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.my_about_layout, "method 'onClick'");
    unbinder.myAboutLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.my_exit_layout, "method 'onClick'");
    unbinder.myExitLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.my_upgrade_layout, "method 'onClick'");
    unbinder.myUpgradeLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target and the clicked rows, because the fragment keeps no fields for the rows and
   * their listeners must be removed later.
   */
  protected static class InnerUnbinder<T extends MineFragment> implements Unbinder {
    private T target;

    View myAccountLayout;

    View myPhoneLayout;

    View myHelpLayout;

    View myAboutLayout;

    View myExitLayout;

    View myUpgradeLayout;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target also serves as the bound flag. It is null after the first unbind, so a second call
      // throws instead of touching the views again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears the two view fields and removes each row's listener so the rows no longer reference
     * the fragment. A subclass overriding this runs while target is still set.
     */
    protected void unbind(T target) {
      target.versionView = null;
      target.secureLabel = null;

      myAccountLayout.setOnClickListener(null);
      myPhoneLayout.setOnClickListener(null);
      myHelpLayout.setOnClickListener(null);
      myAboutLayout.setOnClickListener(null);
      myExitLayout.setOnClickListener(null);
      myUpgradeLayout.setOnClickListener(null);
    }
  }
}

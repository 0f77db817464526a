/*
 * Binds and clears the five view fields of a LoginActivity (or subclass) through ButterKnife's
 * Finder. Each view is looked up by resource id with a "field '…'" label, and three are cast to
 * their field types. bind returns an unbinder that holds the target; its unbind nulls the same
 * five fields once.
 */
package com.lantalin.secure.app.ui;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.lantalin.secure.R;
import com.lantalin.secure.wiget.text.RoundRectTextView;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ViewBinder<T> {
	@Override
	public Unbinder bind(Finder finder, T target, Object source) {
		InnerUnbinder<T> unbinder = createUnbinder(target);
		View view;
		// Each field's lookup must precede its assignment, and the label names the field. The
		// castView results go into the two EditText fields and the RoundRectTextView field, while
		// registerLayout and registerText are stored as plain Views.
		view = finder.findRequiredView(source, R.id.login_username, "field 'phoneNumInput'");
		target.phoneNumInput = finder.castView(view, R.id.login_username, "field 'phoneNumInput'");
		view = finder.findRequiredView(source, R.id.login_password, "field 'passwordInput'");
		target.passwordInput = finder.castView(view, R.id.login_password, "field 'passwordInput'");
		view = finder.findRequiredView(source, R.id.submit, "field 'loginBtn'");
		target.loginBtn = finder.castView(view, R.id.submit, "field 'loginBtn'");
		view = finder.findRequiredView(source, R.id.register_label, "field 'registerLayout'");
		target.registerLayout = view;
		view = finder.findRequiredView(source, R.id.register_text, "field 'registerText'");
		target.registerText = view;
		return unbinder;
	}

	/**
	 * Protected, so a binder for a subclass can supply an unbinder that clears more fields.
	 */
	protected InnerUnbinder<T> createUnbinder(T target) {
		return new InnerUnbinder<>(target);
	}

	/**
	 * Simplest possible implementation of {@link Unbinder}.
	 */
	protected static class InnerUnbinder<T extends LoginActivity> implements Unbinder {
		/**
		 * Set to null after the first unbind, which marks the bindings as cleared.
		 */
		private T target;

		protected InnerUnbinder(T target) {
			this.target = target;
		}

		@Override
		public final void unbind() {
			// A second unbind call is rejected instead of nulling fields again.
			if (target == null) throw new IllegalStateException("Bindings already cleared.");
			unbind(target);
			target = null;
		}

		protected void unbind(T target) {
			target.phoneNumInput = null;
			target.passwordInput = null;
			target.loginBtn = null;
			target.registerLayout = null;
			target.registerText = null;
		}
	}
}

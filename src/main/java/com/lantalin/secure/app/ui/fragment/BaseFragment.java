/*
 * Base for the app's fragments: onCreate caches the app, session, user and activity stack for
 * subclasses, and onCreateView inflates the subclass layout once and reuses it each time the
 * fragment's view is rebuilt. Subclasses give getContentViewId, do one-time setup in
 * onCreatedContentView and update views in refreshUI, which runs on every onCreateView. onResume
 * and onPause report page start and end to Umeng analytics under getStatPageName.
 */
package com.lantalin.secure.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantalin.secure.app.ActivityStack;
import com.lantalin.secure.app.App;
import com.lantalin.secure.app.Session;
import com.lantalin.secure.app.User;
import com.umeng.analytics.MobclickAgent;

/**
 * @ClassName: BaseFragment
 * @Description: 所有Fragment的父类
 */
public abstract class BaseFragment extends Fragment {

	protected App app;
	protected Session session;
	protected User user;
	protected ActivityStack activityStack;

	private View mLayoutView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.getInstance();
		session = app.getSession();
		user = session.getUser();
		activityStack = session.getActivityStack();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (mLayoutView == null) {

			mLayoutView = inflater.inflate(getContentViewId(), null);

			onCreatedContentView(mLayoutView);

			refreshUI();

		} else {

			// A reused layout may still be attached to the previous container; it is detached
			// because a view can have only one parent.
			ViewGroup parent = (ViewGroup) mLayoutView.getParent();
			if (parent != null) {
				parent.removeView(mLayoutView);
			}

			refreshUI();

		}

		return mLayoutView;
	}

	public View findViewById(int id) {
		// Returns null until the layout is first inflated.
		return mLayoutView == null ? null : mLayoutView.findViewById(id);
	}

	public void onCreatedContentView(View view) {
	}

	public void refreshUI() {
	}

	public abstract int getContentViewId();

	protected String getStatPageName() {
		return getClass().getName();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics failures are ignored here and in onPause so they cannot break the lifecycle
		// call.
		try {
			MobclickAgent.onPageStart(getStatPageName());
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPageEnd(getStatPageName());
		} catch (Exception e) {
		}
	}

}

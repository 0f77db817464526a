/*
 * Gives subclasses a shared page frame. Every layout is inflated into the content area of a common
 * base layout whose Toolbar becomes the action bar. Titles are shown in a custom TextView, and a
 * back button finishes the page by default.
 */
package com.lantalin.secure.app.ui;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantalin.secure.R;

public class ActionBarActivity extends BaseActivity {

    private Toolbar mCustomToolbar;
    private FrameLayout mFrameLayout;
    private TextView mTitleView;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(R.layout.activity_base);
        mCustomToolbar = (Toolbar) findViewById(R.id.toolbar);
        mFrameLayout = (FrameLayout) findViewById(R.id.content);
        // The subclass layout is inflated into the content frame and attached to it, below the
        // toolbar supplied by activity_base.
        LayoutInflater.from(this).inflate(layoutResID, mFrameLayout);
        mTitleView = (TextView) findViewById(R.id.title);
        setSupportActionBar(mCustomToolbar);
        // "" is a String, so this call resolves to the setTitle(String) overload below and clears
        // the custom title view. That is why mTitleView is looked up just before it.
        setTitle("");
        if (hasBackBtn()) {
            addBackBtn();
        }
    }

    /**
     * Subclasses override this and return false to leave out the back arrow.
     */
    protected boolean hasBackBtn() {
        return true;
    }

    protected void addBackBtn() {
        mCustomToolbar.setNavigationIcon(R.drawable.back);
        mCustomToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    /**
     * Subclasses override this to change what the back arrow does.
     */
    protected void onBack() {
        finish();
    }

    @Override
    public void setTitle(int resId) {
        super.setTitle(""); // 不显示
        mTitleView.setText(resId);
    }

    public void setTitle(String title) {
        super.setTitle(""); // 不显示
        mTitleView.setText(title);
    }

    public TextView getTitleView() {
        return mTitleView;
    }
}

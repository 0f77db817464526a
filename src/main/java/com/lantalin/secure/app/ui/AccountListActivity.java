/*
 * Shows the accounts bound to the signed-in user, fetched from the server and mirrored into the
 * local DBAccount table. A load starts automatically shortly after the first draw and again on
 * each swipe-to-refresh. A server error or an empty result brings up a tip view in place of the
 * list. A BIND_ACCOUNT_SUCCESS UserEvent makes the screen redisplay straight from the local table,
 * while the menu opens CaptureActivity to bind another account.
 */
package com.lantalin.secure.app.ui;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.GetUerBindAccountListReponse;
import com.lantalin.secure.app.db.DBAccount;
import com.lantalin.secure.app.event.UserEvent;
import com.lantalin.secure.utils.PermissionUtils;
import com.lantalin.secure.wiget.SimpleGuide;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AccountListActivity extends ActionBarActivity {
    private TextView tipView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private AccountListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ActionBarActivity.setContentView wraps this layout in its toolbar frame. It must come
        // before setTitle, which writes into the title view found there.
        setContentView(R.layout.activity_account_list);
        setTitle(R.string.my_account);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        tipView = (TextView) findViewById(R.id.errorView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefreshLayout.setColorSchemeResources(R.color.app_theme, R.color.app_theme, R.color.app_theme, R.color.app_theme);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefreshLayout.setProgressBackgroundColor(R.color.white);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUserAccounts();
            }
        });
        // The adapter starts with a null list, which getItemCount reports as zero rows until the
        // first load finishes.
        adapter = new AccountListAdapter(null);
        recyclerView.setAdapter(adapter);
        // This listener removes itself on the first pre-draw, so the initial spinner and load
        // happen once, 100 ms after the layout first draws. Returning true lets that draw go
        // ahead.
        swipeRefreshLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                swipeRefreshLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        loadUserAccounts();
                    }
                }, 100);
                return true;
            }
        });
        // Registration here is paired with unregistration in onDestroy, so bind events arrive for
        // the whole life of the activity.
        EventBus.getDefault().register(this);
        View menu = findViewById(R.id.right_btn);
        if (menu != null) {
            menu.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The guide is keyed by the id GuideNew_4 and is shown only while SimpleGuide
                    // has not recorded that id. The listener removes itself either way, so the
                    // check runs on the first draw only.
                    if (!SimpleGuide.isGuided(AccountListActivity.this, "GuideNew_4")) {
                        SimpleGuide.Guide sg = new SimpleGuide.Guide();
                        sg.id = "GuideNew_4";
                        sg.targetView = menu;
                        sg.gravity = SimpleGuide.Guide.LEFT_TARGET | SimpleGuide.Guide.CENTER_HOR;
                        sg.iconWidth = getResources().getDimension(R.dimen.w212);
                        sg.iconHeight = getResources().getDimension(R.dimen.h181);
                        sg.margin = getResources().getDimensionPixelOffset(R.dimen.w15);
                        sg.type = SimpleGuide.Guide.CIRCLE;
                        sg.guideIconResId = R.drawable.g4;
                        // The guide overlay is attached to the button's parent view, with the
                        // button itself as its target.
                        SimpleGuide.guide(AccountListActivity.this, (View) menu.getParent(), sg, null);
                    }
                    menu.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
    }

    @Subscribe
    public void onEventMainThread(UserEvent event) {
        if (event.getType() == UserEvent.BIND_ACCOUNT_SUCCESS) {
            fillDataByLocal();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only add_account has an action, but true is returned for every item, so all selections
        // count as handled.
        switch (item.getItemId()) {
            case R.id.add_account:
                CaptureActivity.launch(this);
                break;
        }
        return true;
    }

    private void fillDataByLocal() {
        // Replaces the shown list with every row in the local table. The tip is hidden when rows
        // exist but left unchanged when the table is empty.
        adapter.addAll(session.getDaoSession().getDBAccountDao().loadAll());
        if (adapter.getItemCount() > 0) {
            tipView.setVisibility(View.GONE);
        }
    }

    public void loadUserAccounts() {
        // Hiding the tip first clears any earlier error or empty message while the request is in
        // flight.
        tipView.setVisibility(View.GONE);
        API.getUserBindAccountList(this, user.getToken(), user.getPhoneNum(), new ResponseListener<GetUerBindAccountListReponse>() {
            @Override
            public void onSuccess(GetUerBindAccountListReponse response) {
                List<DBAccount> as = response.getData();
                // Deleting before inserting makes the local table an exact copy of the server
                // answer. A null or empty list leaves the table empty.
                session.getDaoSession().getDBAccountDao().deleteAll();
                if (as != null && as.size() > 0) {
                    session.getDaoSession().getDBAccountDao().insertOrReplaceInTx(as);
                }
                // A null list is passed through as well, because getItemCount treats null as zero,
                // and the empty tip is then shown.
                adapter.addAll(as);
                if (adapter.getItemCount() > 0) {
                    tipView.setVisibility(View.GONE);
                } else {
                    showEmptyTip();
                }
                // The spinner is stopped on both outcomes, whether the load came from a swipe or
                // from the first automatic load.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(HError error) {
                // On failure the current list and the local table are kept, and only the error tip
                // is shown over them.
                showErrorTip();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtils.CAMERA: {
                // The camera screen opens only when the first result is granted. A denial or an
                // empty result array does nothing.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CaptureActivity.launch(this);
                }
                break;
            }
            default:
                break;
        }
    }

    private void showErrorTip() {
        tipView.setVisibility(View.VISIBLE);
        Drawable topDraw = getResources().getDrawable(R.drawable.network_instability);
        if (topDraw != null) {
            // setCompoundDrawables draws using the drawable's own bounds. They are set to its
            // intrinsic size first; otherwise the icon would have empty bounds.
            topDraw.setBounds(0, 0, topDraw.getIntrinsicWidth(), topDraw.getIntrinsicHeight());
        }
        tipView.setCompoundDrawables(null, topDraw, null, null);
        tipView.setText(R.string.network_unavailable);
    }

    private void showEmptyTip() {
        tipView.setVisibility(View.VISIBLE);
        Drawable topDraw = getResources().getDrawable(R.drawable.network_account);
        if (topDraw != null) {
            topDraw.setBounds(0, 0, topDraw.getIntrinsicWidth(), topDraw.getIntrinsicHeight());
        }
        tipView.setCompoundDrawables(null, topDraw, null, null);
        tipView.setText(R.string.not_yet_add_user);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private class AccountListAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<DBAccount> list = null;

        public AccountListAdapter(List<DBAccount> list) {
            this.list = list;
        }

        /**
         * Replaces the list reference rather than appending to it, then redraws every row.
         */
        public void addAll(List<DBAccount> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account, null);
            ViewHolder vh = new ViewHolder(v);
            vh.nameView = (TextView) v.findViewById(R.id.name);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            DBAccount account = list.get(position);
            holder.nameView.setText(account.getRelatedName());
        }

        @Override
        public int getItemCount() {
            return list == null ? 0 : list.size();
        }
    }

    /**
     * Holds the name view, which onCreateViewHolder assigns after construction.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public ViewHolder(View v) {
            super(v);
        }
    }
}

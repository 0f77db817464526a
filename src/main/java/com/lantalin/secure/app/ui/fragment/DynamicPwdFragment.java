/*
 * Main screen for the dynamic password. It shows either a QR-code prompt (ViewAnimator child 0) or
 * a six-digit password with a progress bar and a count of days guarded (child 1), chosen by
 * whether the local DBAccount table has rows. On creation it picks a panel from local data, then
 * asks the server for the user's bound accounts, refreshes the table and picks again, showing a
 * one-time guide over the chosen panel. DynamicPwdManager is started only with the password panel
 * and stopped with the QR panel. Its password updates reach onPwdChanged through EventBus, and a
 * bind-success UserEvent switches to the password panel.
 */
package com.lantalin.secure.app.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;
import android.widget.ViewAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lantalin.secure.R;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.GetUerBindAccountListReponse;
import com.lantalin.secure.app.db.DBAccount;
import com.lantalin.secure.app.db.DBAccountDao;
import com.lantalin.secure.app.event.DynamicPwdServiceEvent;
import com.lantalin.secure.app.event.UserEvent;
import com.lantalin.secure.app.manager.DynamicPwdManager;
import com.lantalin.secure.app.manager.ServerTimeManager;
import com.lantalin.secure.app.ui.CaptureActivity;
import com.lantalin.secure.utils.PermissionUtils;
import com.lantalin.secure.utils.TimeUtils;
import com.lantalin.secure.wiget.SimpleGuide;
import com.lantalin.secure.wiget.drawable.DynPwdBgDrawable;
import com.rey.material.widget.ProgressView;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DynamicPwdFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onCreatedContentView; the null checks in onResume and onDestroy cover the time before
	 * that.
	 */
	private DynamicPwdManager dpManager;
	/**
	 * Kept so onDestroy can cancel the endless logo pulse.
	 */
	private AnimatorSet bounceAnim;

	@BindView(R.id.header_layout)
	View header;
	@BindView(R.id.pw1)
	TextView pw1;
	@BindView(R.id.pw2)
	TextView pw2;
	@BindView(R.id.pw3)
	TextView pw3;
	@BindView(R.id.pw4)
	TextView pw4;
	@BindView(R.id.pw5)
	TextView pw5;
	@BindView(R.id.pw6)
	TextView pw6;
	@BindView(R.id.pwd_layout)
	View pwdLayout;
	@BindView(R.id.progress_pv_linear_determinate)
	ProgressView pv_linear_determinate;
	@BindView(R.id.oval_logo)
	View logoBg;
	@BindView(R.id.va)
	ViewAnimator va;
	@BindView(R.id.qrcode_btn)
	View qrcodeBtn;
	@BindView(R.id.tv_count_time)
	TextView countTimeView;

	@Override
	public int getContentViewId() {
		return R.layout.fragment_dynamic_pwd;
	}

	@Override
	public void onCreatedContentView(View view) {
		super.onCreatedContentView(view);
		// Binding must come first because every following line uses the bound views.
		ButterKnife.bind(this, view);
		dpManager = DynamicPwdManager.getInstance();
		header.setBackgroundDrawable(new DynPwdBgDrawable(getActivity()));
		header.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// A half-full bar is shown until the first password update arrives.
		pv_linear_determinate.setProgress(0.5f);
		pv_linear_determinate.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Registered before the panel choice below, which may start dpManager.
		EventBus.getDefault().register(this);
		qrcodeBtn.setOnClickListener(this);
		// The server request is asynchronous, so the local count below decides the first panel and
		// the response may switch it later.
		checkUserBindAccount();
		if (session.getDaoSession().getDBAccountDao().count() > 0) {
			showCalDynamicView();
		} else {
			showQrcodeView();
		}
		initAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the manager on return only while the password panel is shown; the null checks
		// cover a resume before the layout and manager were set up.
		if (null != va && va.getDisplayedChild() == 1 && null != dpManager) {
			dpManager.start(getActivity());
		}
	}

	/**
	 * The logo pulses until the fragment is destroyed: scale and alpha go from 1 to 0.65 over
	 * 1000 ms, accelerating, then reverse.
	 */
	private void initAnimation() {
		PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0.65f);
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0.65f);
		PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0.65f);
		ObjectAnimator yAlphaBouncer = ObjectAnimator.ofPropertyValuesHolder(logoBg, pvhX, pvhY, pvhAlpha).setDuration(1000);
		yAlphaBouncer.setInterpolator(new AccelerateInterpolator());
		yAlphaBouncer.setRepeatCount(ObjectAnimator.INFINITE);
		yAlphaBouncer.setRepeatMode(ObjectAnimator.REVERSE);
		bounceAnim = new AnimatorSet();
		bounceAnim.playTogether(yAlphaBouncer);
		bounceAnim.start();
	}

	private void showQrcodeView() {
		va.setDisplayedChild(0);
		countTimeView.setText(R.string.dynimc_fun_tip);
		// Stopping the manager keeps password generation off while the QR prompt is shown.
		dpManager.stop(getActivity());
	}

	private void showCalDynamicView() {
		// Sorted by creation time, so index 0 is the earliest account and its date starts the
		// count.
		List<DBAccount> as = session.getDaoSession().getDBAccountDao().queryBuilder().orderAsc(DBAccountDao.Properties.CreateTime).list();
		// With no accounts the count defaults to one day.
		long day = 1;
		if (as != null && as.size() > 0) {
			Date date = TimeUtils.parse(as.get(0).getCreateTime(), "yyyy-MM-dd");
			day = TimeUtils.getDiffersDay(date,new Date(ServerTimeManager.getInstance().getCurrentServerTime()));
		}
		// A negative difference, such as -2 when the server clock is behind the creation date, is
		// shown as 0.
		if (day <= 0) {
			day = 0;
		}
		String dayStr = String.valueOf(day);
		String content = String.format("已连续守护 %s 天", dayStr);
		Spannable WordtoSpan = new SpannableString(content);
		// The prefix holds no digits, so indexOf finds the number itself; for day 12, start to
		// start + 2 covers "12", which gets the larger w50 size while the text on either side gets
		// w32.
		int start = content.indexOf(dayStr);
		int end = start + dayStr.length();
		WordtoSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.w32)), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordtoSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.w50)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		WordtoSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.w32)), end, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		countTimeView.setText(WordtoSpan);
		va.setDisplayedChild(1);
		// Called each time this panel is chosen, including after every bind-success event.
		dpManager.start(getActivity());
	}

	private void checkUserBindAccount() {
		API.getUserBindAccountList(getActivity(), user.getToken(), user.getPhoneNum(), new ResponseListener<GetUerBindAccountListReponse>() {
			@Override
			public void onSuccess(GetUerBindAccountListReponse response) {
				// A non-empty server list replaces the whole table in one transaction; an empty or
				// missing list leaves the local accounts in place.
				List<DBAccount> as = response.getData();
				if (null != as && as.size() > 0) {
					session.getDaoSession().getDBAccountDao().deleteAll();
					session.getDaoSession().getDBAccountDao().insertOrReplaceInTx(as);
				}
				if (session.getDaoSession().getDBAccountDao().count() > 0) {
					showCalDynamicView();
					// The guide is attached on the next pre-draw so the target view has been laid
					// out; the listener removes itself so it runs once, and SimpleGuide.isGuided
					// skips a guide whose id it reports as already shown.
					pwdLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							if (!SimpleGuide.isGuided(getActivity(), "GuideNew_1")) {
								SimpleGuide.Guide sg = new SimpleGuide.Guide();
								sg.id = "GuideNew_1";
								sg.targetView = pwdLayout;
								sg.gravity = SimpleGuide.Guide.BOTTOM_TARGET | SimpleGuide.Guide.CENTER_HOR;
								sg.iconWidth = getResources().getDimension(R.dimen.w249);
								sg.iconHeight = getResources().getDimension(R.dimen.h164);
								sg.radius = getResources().getDimensionPixelOffset(R.dimen.w10);
								sg.guideIconResId = R.drawable.g1;
								SimpleGuide.guide(getActivity(), (View) pwdLayout.getParent(), sg, null);

							}
							pwdLayout.getViewTreeObserver().removeOnPreDrawListener(this);
							return true;
						}
					});
				} else {
					showQrcodeView();
					// Same one-shot pattern for the QR button, with an oval highlight and
					// TOP_TARGET placement.
					qrcodeBtn.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							if (!SimpleGuide.isGuided(getActivity(), "GuideNew_2")) {
								SimpleGuide.Guide sg = new SimpleGuide.Guide();
								sg.id = "GuideNew_2";
								sg.targetView = qrcodeBtn;
								sg.gravity = SimpleGuide.Guide.TOP_TARGET | SimpleGuide.Guide.CENTER_HOR;
								sg.iconWidth = getResources().getDimension(R.dimen.w370);
								sg.iconHeight = getResources().getDimension(R.dimen.h191);
								sg.margin = getResources().getDimension(R.dimen.w30);
								sg.type = SimpleGuide.Guide.OVAL;
								sg.guideIconResId = R.drawable.g2;
								SimpleGuide.guide(getActivity(), (View) qrcodeBtn.getParent(), sg, null);
							}
							qrcodeBtn.getViewTreeObserver().removeOnPreDrawListener(this);
							return true;
						}
					});
				}
			}

			@Override
			public void onError(HError error) {
			}
		});
	}

	@Subscribe
	public void onEventMainThread(DynamicPwdServiceEvent event) {
		// Only EVENT_UPDATE_PWD_PROGRESS carries a password. Its data must map "progress" to a
		// Float and "pwd" to a String; a missing progress throws on unboxing.
		if (event.getType() != DynamicPwdServiceEvent.EVENT_UPDATE_PWD_PROGRESS) {
			return;
		}
		Object data = event.getData();
		if (data != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> datas = (Map<String, Object>) data;
			float progress = (Float) datas.get("progress");
			String pwd = (String) datas.get("pwd");
			onPwdChanged(progress, pwd);
		}
	}

	@Subscribe
	public void onEventMainThread(UserEvent event) {
		// A bound account switches back to the password view and recounts the days.
		if (event.getType() == UserEvent.BIND_ACCOUNT_SUCCESS) {
			showCalDynamicView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops generation, ends EventBus delivery and cancels the infinitely repeating logo
		// animation.
		if (null != dpManager) {
			dpManager.stop(getActivity());
		}
		EventBus.getDefault().unregister(this);
		if (null != bounceAnim) {
			bounceAnim.cancel();
		}
	}

	public void onPwdChanged(float progress, String pwd) {
		pv_linear_determinate.setProgress(progress);
		// A null password shows as 000000; any password needs at least six characters or charAt
		// throws, and characters past the sixth are not shown.
		if (pwd == null) {
			pwd = "000000";
		}
		pw1.setText(String.valueOf(pwd.charAt(0)));
		pw2.setText(String.valueOf(pwd.charAt(1)));
		pw3.setText(String.valueOf(pwd.charAt(2)));
		pw4.setText(String.valueOf(pwd.charAt(3)));
		pw5.setText(String.valueOf(pwd.charAt(4)));
		pw6.setText(String.valueOf(pwd.charAt(5)));
	}

	@Override
	public void onClick(View v) {
		// Only qrcodeBtn has this listener, so every click opens the scanner.
		CaptureActivity.launch(getActivity());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the camera request is handled, and the scanner opens only when its first permission
		// was granted.
		switch (requestCode) {
		case PermissionUtils.CAMERA:
			// If request is cancelled, the result arrays are empty.
			if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				CaptureActivity.launch(getActivity());
			}
		}
	}

}

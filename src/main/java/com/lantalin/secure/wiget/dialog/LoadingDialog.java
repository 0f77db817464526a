/*
 * A loading dialog that shows a progress-bar layout with an optional message string resource, and
 * hides the message view when no resource is given.
 */
package com.lantalin.secure.wiget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lantalin.secure.R;

public class LoadingDialog extends Dialog {
	protected static final String TAG = "IphoneDialog";
	private View mView;
	private TextView msg;

	/**
	 * This constructor only passes its arguments to Dialog and inflates nothing, so mView and msg
	 * stay null and setMsg cannot be used on a dialog built this way.
	 */
	public LoadingDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public LoadingDialog(Context context, int theme, int msg) {
		super(context, theme);
		mView = LayoutInflater.from(context).inflate(R.layout.progress_bar, null);
		this.msg = (TextView) mView.findViewById(R.id.msg);
		setMsg(msg);
		setContentView(mView);
	}
	
	public LoadingDialog(Context context, int msg) {
		this(context, R.style.LoadingDialog, msg);
	}

	public LoadingDialog(Context context) {
		// -1 means no message, because setMsg treats any value not above zero as absent.
		this(context, R.style.LoadingDialog, -1);
	}
	
	public void setMsg(int msg){
		// Only a value above zero is used as a string resource id; zero or a negative value hides
		// the view with GONE, so it takes no layout space.
		if(msg > 0){
			this.msg.setText(msg);
			this.msg.setVisibility(View.VISIBLE);
		}else {
			this.msg.setVisibility(View.GONE);
		}
	}
	
}

package com.lantalin.secure.wiget.text;

import android.content.Context;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

public class PwdEditText extends EditText {
	
	/**
	 * Only these characters can be typed. NumberKeyListener drops every other key.
	 */
	private static final String digits = "^._0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLIMNOPQRSTUVWXYZ~!@#$%^&*()-+=<>?,\"':;";

	public PwdEditText(Context context) {
		super(context);
		this.setKeyListener(new PassKeyListener());
	}

	public PwdEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setKeyListener(new PassKeyListener());
	}

	public PwdEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setKeyListener(new PassKeyListener());
	}
	
	private class PassKeyListener extends NumberKeyListener{

		@Override
		public int getInputType() {
			// Text class keeps a full soft keyboard instead of a number pad, while input is still
			// limited to the accepted characters; the password variation keeps the keyboard from
			// learning or suggesting what is typed.
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}

		@Override
		protected char[] getAcceptedChars() {
			return digits.toCharArray();
		}
	}

}

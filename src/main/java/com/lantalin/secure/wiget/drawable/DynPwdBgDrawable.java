/*
 * Paints a filled blue shape whose bottom edge bows downward in a quadratic curve, then lays two
 * translucent white wave bands along that curved edge. Every vertical offset is scaled by
 * heightStep, so the wave keeps its proportions across screens, while the width simply stretches
 * to the bounds.
 */
package com.lantalin.secure.wiget.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lantalin.secure.R;

public class DynPwdBgDrawable extends Drawable{

	private Paint mPaint;
	private float heightStep ;
	
	public DynPwdBgDrawable(Context mContext) {
		// heightStep is pixels per unit of a 1280-unit design height; for example, if h1280
		// resolves to 1920 px, heightStep is 1.5 and 50 units become 75 px.
		heightStep = mContext.getResources().getDimensionPixelSize(R.dimen.h1280)/1280f;
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas) {

		Rect bounds = getBounds();
		
		mPaint.setColor(0xFF167EF7);

		float w = bounds.width();
		float h = bounds.height();
		
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(0, h-50*heightStep);
		// The sides stop 50 units above the bottom, and the control point at (w/2, h) pulls the
		// middle of the curve down to 25 units above the bottom (0.25*(h-50) + 0.5*h + 0.25*(h-50)
		// = h-25).
		path.quadTo(w/2, h, w, h-50*heightStep);
		path.lineTo(w, 0);
		path.close();
		
		canvas.drawPath(path, mPaint);
		
		Path path1 = new Path();
		mPaint.setColor(Color.WHITE);
		// setColor replaces the paint's alpha with the colour's own alpha, so setAlpha has to come
		// after it.
		mPaint.setAlpha(0x26);
		path1.moveTo(0, h-50*heightStep);
		path1.lineTo(0, h-110*heightStep);
		path1.quadTo(w/7, h-44*heightStep, w/2, h-88*heightStep);
		path1.quadTo(w*6/7, h-140*heightStep, w, h-88*heightStep);
		path1.lineTo(w, h-50*heightStep);
		// The band closes back along the same main curve in reverse, so its lower edge lies
		// exactly on the blue shape's bottom edge.
		path1.quadTo(w/2, h, 0, h-50*heightStep);
		path1.close();
		
		canvas.drawPath(path1, mPaint);
		
		Path path2 = new Path();
		mPaint.setColor(Color.WHITE);
		// 0x19 is about 10% opacity, which is fainter than the first band's 0x26 (about 15%).
		mPaint.setAlpha(0x19);
		path2.moveTo(0, h-66*heightStep);
		path2.lineTo(0, h-70*heightStep);
		path2.quadTo(w/7, h-140*heightStep, w/2, h-88*heightStep);
		path2.quadTo(w*5/6, h-40*heightStep, w, h-68*heightStep);
		path2.lineTo(w, h-50*heightStep);
		path2.quadTo(w/2, h, 0, h-50*heightStep);
		path2.close();
		
		canvas.drawPath(path2, mPaint);

	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the curve leaves the bottom corners of the bounds
		// unpainted and the bands are only partly opaque.
		return PixelFormat.TRANSLUCENT;
	}

}

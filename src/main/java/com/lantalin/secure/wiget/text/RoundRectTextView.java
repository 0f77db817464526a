/*
 * A TextView that paints its own background: a filled rounded rectangle with an optional inset
 * border and optional white highlight arcs, all read from styled attributes. The inner
 * RoundRectDrawable reads the outer view's radius, colour, border and lightEffect fields at draw
 * time, so the setters only need to invalidate. On its first state change the drawable runs a
 * timed animation that draws a circle growing from the centre, one step every 16 ms through
 * scheduleSelf. Clicks and touches also pass through a RippleManager, which holds the caller's
 * click listener.
 */
package com.lantalin.secure.wiget.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.lantalin.secure.R;
import com.rey.material.drawable.RippleDrawable;
import com.rey.material.widget.RippleManager;

public class RoundRectTextView extends TextView {

	/**
	 * NONE is the 0 px default for the radius and border-width attributes, which makes the
	 * drawable derive the radii from its bounds and skip the border.
	 */
	public static final int NONE = 0;
    public static final int AUTO = 1;

    private RoundRectDrawable mRoundRectDrawable;

    private int mXRadius;
    private int mYRadius;
    private int mRectColor;
    private int mBorderWidth;
    private int mBorderColor;
    private boolean lightEffect = false;
    
    private RippleManager mRippleManager = new RippleManager();
    
    /**
     * The drawable reads mRectColor on every draw, so invalidating the view is enough to apply the
     * new colour.
     */
    public void setRectColor(int color){
    	mRectColor = color;
    	invalidate();
    }
    
    public void setBorderColor(int color){
    	mBorderColor = color;
    	invalidate();
    }

    public RoundRectTextView(Context context) {
        this(context, null);
    }

    public RoundRectTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }
    
    public RoundRectTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
    	super(context, attrs, defStyleAttr);
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRectTextView, defStyleAttr, defStyleRes);

    	mXRadius = a.getDimensionPixelSize(R.styleable.RoundRectTextView_rrtv_xRadius, NONE);
        mYRadius = a.getDimensionPixelSize(R.styleable.RoundRectTextView_rrtv_yRadius, NONE);
        mRectColor = a.getColor(R.styleable.RoundRectTextView_rrtv_rectColor, Color.BLACK);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.RoundRectTextView_rrtv_borderWidth, NONE);
        mBorderColor = a.getColor(R.styleable.RoundRectTextView_rrtv_borderColor, Color.BLACK);
        lightEffect = a.getBoolean(R.styleable.RoundRectTextView_rrtv_lightEffect, false);
        
        // Gravity defaults to CENTER when android:gravity is not set.
        int gravity = a.getInteger(R.styleable.RoundRectTextView_android_gravity, Gravity.CENTER);
        a.recycle();
    	
    	setGravity(gravity);
    	
    	mRippleManager.onCreate(this, context, attrs, defStyleAttr, defStyleRes);

        mRoundRectDrawable = new RoundRectDrawable();

        // If the current background is a RippleDrawable, the override below puts the round rect
        // inside it as its inner layer instead of replacing it.
        setBackgroundDrawable(mRoundRectDrawable);
    }
    
    @Override
    public void setBackgroundDrawable(Drawable background) {
    	Drawable drawable = getBackground();
    	// A non-ripple drawable becomes the inner layer of an existing ripple background; a new
    	// ripple drawable, or any drawable when the background is not a ripple, replaces the
    	// background directly.
    	if (drawable instanceof RippleDrawable && !(background instanceof RippleDrawable)){
    		((RippleDrawable)drawable).setBackgroundDrawable(background);
    	} else
    		super.setBackgroundDrawable(background);
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener l) {
    	// The manager comes back into this method as the listener, and this check ends the
    	// recursion: the caller's listener is stored in the manager, and the manager is what the
    	// view actually calls.
    	if (l == mRippleManager)
    		super.setOnClickListener(l);
    	else {
    		mRippleManager.setOnClickListener(l);
    		setOnClickListener(mRippleManager);
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean b = super.onTouchEvent(event);
    	// Both handlers always run: super runs first, and the ripple call is the left operand, so
    	// short-circuiting never skips it. The event counts as consumed if either handler consumed
    	// it.
    	return mRippleManager.onTouchEvent(this, event) || b;
    }
    
    /**
     * This is a non-static inner class so it can read the outer view's fields while drawing.
     */
    public class RoundRectDrawable extends Drawable implements Animatable {
    	
    	/**
    	 * Set by scheduleSelf and cleared by stop, or by update once progress reaches 1; draw uses
    	 * it to choose between the static path and the animated path.
    	 */
    	private boolean mRunning = false;
    	/**
    	 * Starts false, so nothing is drawn until the first state change sets it.
    	 */
    	private boolean mVisible;
    	private int mAnimDuration = 1000;
        private Interpolator mInInterpolator = new DecelerateInterpolator();
        private Interpolator mOutInterpolator = new DecelerateInterpolator();
        private boolean mInEditMode = false;
        private boolean mAnimEnable = true;
        private float mX, mY;
        
        private float mRadius;
        private Paint mPaint;

        private Rect mBounds;

        private float mAnimProgress;
        private long mStartTime;

        private final Runnable mUpdater = new Runnable() {
            @Override
            public void run() {
                update();
            }
        };

        private PaintFlagsDrawFilter mPFDF;

        public RoundRectDrawable() {
            super();
            mPFDF = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
        }
        
        public void setInEditMode(boolean b){
        	mInEditMode = b;
        }
        
        public void setAnimEnable(boolean enable){
        	mAnimEnable = enable;
        }
        
        public void setAnimDuration(int duration){
        	mAnimDuration = duration;
        }
        
        public void setInterpolator(Interpolator in, Interpolator out){
        	mInInterpolator = in;
        	mOutInterpolator = out;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
        	boolean result = false;
            // The left operand reads the old value before the assignment sets it to true, so the
            // branch runs only when the old value was false; once set, nothing in this class
            // clears it, so the animation starts at most once.
            if (mVisible != (mVisible = true)){
                mVisible = true;
                if (!mInEditMode && mAnimEnable)
                	start();
                result = true;
            }
            return result;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            mBounds = bounds;
            // A positive attribute radius is used as given. Otherwise mY is exactCenterY, which is
            // half the height when the bounds start at 0, and mX copies mY; for example, 200x60
            // bounds with no radius attributes give 30x30 corners, a pill shape.
            mY = mYRadius > 0 ? mYRadius : bounds.exactCenterY();
            mX = mXRadius > 0 ? mXRadius : (mY > 0 ? mY : bounds.exactCenterX());
            // The circle's full radius is half the shorter side, for example 30 for 200x60.
            mRadius = Math.min(bounds.width(), bounds.height())/2f;
        }

        @Override
        public void draw(Canvas canvas) {
        	// The filter turns on anti-aliasing and bitmap filtering for everything this drawable
        	// paints.
        	canvas.setDrawFilter(mPFDF);
        	if (!mRunning){
        		if (mVisible){
        			
        			drawRect(canvas);
                    drawBorder(canvas);
        		}
        	} else {
        		// Progress from 0 to 1 is mapped through the interpolator. While visible, the
        		// circle grows from 0 to mRadius; otherwise it shrinks from mRadius to 0.
        		float circleRadius = mVisible 
	            						? mInInterpolator.getInterpolation(mAnimProgress) * mRadius 
	            						: (1 - mOutInterpolator.getInterpolation(mAnimProgress)) * mRadius;
	                    
	        	drawRect(canvas);
	            // The circle uses mPaint as drawRect left it: fill style in mRectColor.
	            canvas.drawCircle(mBounds.exactCenterX(), mBounds.exactCenterY(), circleRadius, mPaint);
        		
        		// The border is drawn last so the circle never covers it.
        		drawBorder(canvas);
        	}
        }
        
        private void drawRect(Canvas canvas){
        	mPaint.setStyle(Paint.Style.FILL);
        	mPaint.setColor(mRectColor);
        	canvas.drawRoundRect(new RectF(mBounds), mX, mY, mPaint);

            // Highlight arcs near the right end of the rounded rect
            if (lightEffect) {
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setColor(Color.WHITE);
                // The stroke is an eighth of mY, for example 30/4/2 = 3.75 px.
                p.setStrokeWidth(mY / 4 / 2);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStyle(Paint.Style.STROKE);
                RectF rf = new RectF();
                // The arc box sits at the right end, inset by mY/5 on each side; with mY 30 on
                // 200x60 bounds it spans x 146..194 and y 6..54.
                rf.left = mBounds.right - 2 * mY + mY / 5;
                rf.top = mBounds.top + mY / 5;
                rf.right = mBounds.right - mY / 5;
                rf.bottom = mBounds.bottom - mY / 5;
                // Angles are in degrees, measured clockwise from 3 o'clock: one arc runs from 295
                // to 325 and a short dash from 345 to 349, both in the upper-right quarter.
                canvas.drawArc(rf, 295, 30, false, p);
                canvas.drawArc(rf, 345, 4, false, p);
            }
        }
        
        private void drawBorder(Canvas canvas){
        	// A border width of 0, the default, skips the border. The path is inset by the full
        	// width while the stroke is centred on it, so a 4 px border covers 2 to 6 px from each
        	// edge.
        	if (mBorderWidth > 0){
    			mPaint.setStyle(Paint.Style.STROKE);
    			mPaint.setColor(mBorderColor);
    			mPaint.setStrokeWidth(mBorderWidth);
    			
	            RectF rectF = new RectF(mBounds.left + mBorderWidth, mBounds.top + mBorderWidth, 
	            		mBounds.right - mBorderWidth, mBounds.bottom - mBorderWidth); 
	            canvas.drawRoundRect(rectF, mX, mY, mPaint);
    		}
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
            return PixelFormat.TRANSLUCENT;
        }

        private void resetAnimation() {
            // update measures elapsed time on the same uptime clock.
            mStartTime = SystemClock.uptimeMillis();
            mAnimProgress = 0f;
        }

        @Override
        public void start() {
            resetAnimation();
            // Scheduling through the override below is what sets mRunning; each frame comes about
            // 16 ms after the previous one, roughly 60 per second.
            scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 16);
            invalidateSelf();
        }

        @Override
        public void stop() {
            mRunning = false;
            unscheduleSelf(mUpdater);
            invalidateSelf();
        }

        @Override
        public boolean isRunning() {
            return mRunning;
        }

        @Override
        public void scheduleSelf(Runnable what, long when) {
            mRunning = true;
            super.scheduleSelf(what, when);
        }

        private void update() {
            final long curTime = SystemClock.uptimeMillis();
            // Elapsed time divided by the duration, capped at 1; for example, 500 ms into the
            // default 1000 ms gives 0.5.
            mAnimProgress = Math.min((float)(curTime-mStartTime)/mAnimDuration , 1f);
            if (mAnimProgress == 1f)
                mRunning = false;
            // The next frame is scheduled only while progress is below 1, and invalidateSelf still
            // runs once more so the final full-progress frame is drawn.
            if (isRunning())
                scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 16);
            invalidateSelf();
        }
    }
}

/*
 * Walks the user through a sequence of full-screen hint overlays, one Guide at a time. guide()
 * records each Guide id in the default SharedPreferences, which isGuided later checks, and adds
 * the Guide to the shared static queue unless its id is already there. On the first call it also
 * opens a transparent full-screen popup holding a GuideView. The view dims the screen, cuts a hole
 * around the Guide's target view and draws its icon. Each tap moves to the next queued Guide;
 * after the last one, the queue and currentSimpleGuide are cleared and the popup is dismissed.
 */
package com.lantalin.secure.wiget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lantalin.secure.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SimpleGuide extends PopupWindow {
	/**
	 * Called when a tap lands inside the target's cut-out rectangle; that same tap still advances
	 * the guide as well.
	 */
	public static interface OnGuideTargetClick {
		public void onGuideClick();
	}

	private GuideView mGuideView;
	private Context mContext;
	private SimpleGuideClick mOnGuideClick;
	/**
	 * The popup now showing, or null. guide() opens a new popup only while this is null, and
	 * refreshGuideUI redraws through it.
	 */
	private static SimpleGuide currentSimpleGuide;

	/**
	 * Describes one hint step: the target view to highlight, the shape of the cut-out, and where
	 * and how large the icon is drawn.
	 */
	static public class Guide {
		/**
		 * Bit flags for gravity. ABSOLUTE overrides all the others; the rest may be combined and
		 * are applied in drawGuideIcon's order.
		 */
		public static final int ABSOLUTE = 0x01;
		public static final int CENTER_HOR = 0x02;
		public static final int CENTER_VER = 0x04;
		public static final int BOTTOM = 0x08;

		public static final int TOP_TARGET = 0x40;
		public static final int BOTTOM_TARGET = 0x20;
		public static final int LEFT_TARGET = 0x80;

		public static final int RECT = 1;
		public static final int OVAL = 2;
		public static final int CIRCLE = 3;

		public int gravity = ABSOLUTE;
		/**
		 * Key for the queue's duplicate check and for the SharedPreferences entry written by
		 * guide().
		 */
		public String id;
		public int guideIconResId;
		public float offsetX;
		public float offsetY;
		/**
		 * Grows the cut-out by this amount on every side; TOP_TARGET and LEFT_TARGET also keep the
		 * icon this much further away.
		 */
		public float margin;
		public float iconHeight;
		public float iconWidth;
		public int type = RECT;
		/**
		 * Corner radius, used only by the RECT shape.
		 */
		public int radius;
		// 焦点控件
		public View targetView;
		public OnGuideTargetClick targetClickListener;

	}

	/**
	 * Queue of guides in display order, shared by all callers; a Guide's position here decides
	 * which Guide follows it.
	 */
	public static final List<Guide> guides = new ArrayList<Guide>();

	/**
	 * Called after every tap on the overlay, whether the tap advanced the sequence or finished it.
	 */
	public interface SimpleGuideClick {
		void onGuide();
	}
	
	/**
	 * Advances on a tap anywhere in the view. The shown Guide is read back from the view tag set
	 * by refreshGuideView and found by reference with indexOf. If it is not in the queue, indexOf
	 * gives -1 and the first queued Guide is shown.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Guide currentGuide = (Guide) v.getTag();
			int currentIndex = getGuideIndex(currentGuide);
			int nextIndex = currentIndex + 1;
			if (nextIndex < guides.size()) {
				Guide next = getNextGuide(nextIndex);
				mGuideView.refreshGuideView(next);
			}
			else {
				guides.clear();
				currentSimpleGuide = null;
				dismiss();
			}
			if (mOnGuideClick != null) {
				mOnGuideClick.onGuide();
			}
		}
	};

	private SimpleGuide(Context c, Guide guide, SimpleGuideClick onGuideClick) {
		super(c);
		mContext = c;
		mOnGuideClick = onGuideClick;
		mGuideView = new GuideView(c, guide);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(mGuideView);

		addEventListeners();
	}

	private void addEventListeners() {
		mGuideView.setOnClickListener(onClick);
	}

	/**
	 * True if any value is stored under the id; guide() writes it the moment a Guide is queued, so
	 * a Guide counts as seen before it has been shown.
	 */
	public static boolean isGuided(Context context, String id) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String status = sp.getString(id, null);
		return status == null ? false : true;
	}

	/**
	 * Returns true when a Guide with the same id is already queued, and in that case drops the new
	 * one; guide() ignores the result. Ids are compared by calling equals on the stored ones, so a
	 * queued Guide with a null id throws here.
	 */
	private static boolean addGuide(Guide guide) {
		synchronized (guides) {
			boolean flag = false;
			for (int i = 0; i < guides.size(); i++) {
				if (guides.get(i).id.equals(guide.id)) {
					flag = true;
				}
			}
			if (!flag) {
				guides.add(guide);
			}
			return flag;
		}
	}

	/**
	 * Redraws the current overlay so the hole follows a target that has moved or resized; does
	 * nothing when no popup is open.
	 */
	public static void refreshGuideUI() {
		if (currentSimpleGuide != null) {
			currentSimpleGuide.mGuideView.invalidate();
		}
	}

	/**
	 * True while the queue still holds guides; hide() does not empty it, so this stays true after
	 * hide().
	 */
	public static boolean guiding() {
		if (guides.isEmpty())
			return false;
		return true;
	}

	private static int getGuideIndex(Guide guide) {
		return guides.indexOf(guide);
	}

	/**
	 * Returns null on an empty queue; otherwise nextIndex must be in range, which the tap handler
	 * checks before calling.
	 */
	private static Guide getNextGuide(int nextIndex) {
		synchronized (guides) {
			Guide guide = null;
			if (!guides.isEmpty()) {
				guide = guides.get(nextIndex);
			}
			return guide;
		}
	}

	/**
	 * A finishing Activity is skipped without marking the id. Otherwise the id is committed
	 * synchronously and the guide is queued. Only the first call opens the popup; later guides
	 * wait for taps. A popup left from another screen, closed or recreated meanwhile, is let go
	 * with its queue.
	 */
	public static void guide(Context context, View parent, Guide guide, SimpleGuideClick onGuide) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.isFinishing())
				return;
		}
		synchronized (guides) {
			// A popup opened from a different Context is forgotten and its queue dropped, so the
			// new screen starts its own sequence.
			if (currentSimpleGuide != null && currentSimpleGuide.mContext != context) {
				currentSimpleGuide = null;
				guides.clear();
			}
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = sp.edit();
			editor.putString(guide.id, guide.id);
			editor.commit();
			addGuide(guide);
			if (currentSimpleGuide == null) {
				currentSimpleGuide = new SimpleGuide(context, guide, onGuide);
				// PopupWindow takes only the window token from parent; the popup fills that window
				// from its origin.
				currentSimpleGuide.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
			}
		}
	}

	/**
	 * Leaves the queue and currentSimpleGuide untouched, so a later guide() call from the same
	 * screen only queues and opens nothing.
	 */
	public static void hide() {
		if (currentSimpleGuide != null) {
			currentSimpleGuide.dismiss();
		}
	}

	@SuppressLint("DrawAllocation")
	public class GuideView extends View {
		private Resources mResources;
		private Rect mRect = new Rect();
		/**
		 * Target bounds from the last onDraw, used for hit-testing taps.
		 */
		private Rect mTargetRct = new Rect();
		private Guide mOffset = new Guide();
		private Bitmap mGuideBitmap;
		private GestureDetector mGestureDetector;
		private Paint mPaint = new Paint();

		public GuideView(Context context, Guide offset) {
			super(context);
			mResources = context.getResources();
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (mOffset.targetClickListener != null && mTargetRct.contains((int) e.getX(), (int) e.getY())) {
						mOffset.targetClickListener.onGuideClick();
						return true;
					}
					return super.onSingleTapUp(e);
				}
			});
			refreshGuideView(offset);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The detector sees every event first; super.onTouchEvent then performs the view click
			// that advances the sequence.
			mGestureDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

		/**
		 * Swaps in a new Guide: decodes and scales its icon, stores the Guide as the view tag for
		 * the tap handler, and requests a redraw.
		 */
		public void refreshGuideView(Guide offset) {
			mOffset = offset;
			Bitmap bitmapOrg = BitmapFactory.decodeResource(mResources, mOffset.guideIconResId);

	        mGuideBitmap = scaleBitmap(bitmapOrg, (int) mOffset.iconWidth, (int) mOffset.iconHeight);

			setTag(offset);

			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The clip bounds give the size of the whole overlay, used for both the mask and the
			// output bitmap.
			canvas.getClipBounds(mRect);
			int rectangleWidth = mRect.width();
			int rectangleHeight = mRect.height();

			int location[] = new int[2];
			int targetViewWidth = 0;
			int targetViewHeight = 0;
			View targetView = mOffset.targetView;
			// With no target, location stays (0,0) and the size stays 0, so the hole shrinks to a
			// margin-sized shape near the top-left corner.
			if (targetView != null) {
				targetView.getLocationOnScreen(location);
				targetViewWidth = targetView.getMeasuredWidth();
				targetViewHeight = targetView.getMeasuredHeight();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Screen coordinates are moved up by the status bar height to match the popup's
				// drawing area; below M no shift is made.
				location[1] -= getStatusBarHeight(getContext());
			}

			mTargetRct = new Rect(location[0], location[1], location[0] + targetViewWidth, location[1] + targetViewHeight);

			Log.d("xxx", "xxx location={" + location[0] + "," + location[1] + "}width=" + rectangleWidth + ",height=" + rectangleHeight + "targetViewWidth ="
					+ targetViewWidth + "targetViewHeight=" + targetViewHeight);
			Paint xferPaint = new Paint();
			// The mask is the whole overlay filled with Color.BLACK minus 0x50000000, which is
			// black with alpha 0xAF, forming the dimming layer.
			Bitmap mask = Bitmap.createBitmap(rectangleWidth, rectangleHeight, Config.ARGB_8888);
			Rect src = new Rect(0, 0, rectangleWidth, rectangleHeight);
			Rect dst = new Rect(0, 0, rectangleWidth, rectangleHeight);
			Canvas maskCanvas = new Canvas(mask);
			maskCanvas.drawARGB(0, 0, 0, 0);
			xferPaint.setColor(Color.BLACK - 0x50000000);
			maskCanvas.drawRoundRect(new RectF(src), 0, 0, xferPaint);

			Bitmap output = Bitmap.createBitmap(rectangleWidth, rectangleHeight, Config.ARGB_8888);
			Canvas outputCanvas = new Canvas(output);
			final int color = 0xff424242;

			final Paint paint = new Paint();
			paint.setAntiAlias(true);

			outputCanvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// The shape drawn here only marks where the hole goes; its coverage matters, not its
			// colour.
			if (mOffset.type == Guide.RECT) {
				outputCanvas.drawRoundRect(new RectF(location[0] - mOffset.margin, location[1] - mOffset.margin, location[0] + targetViewWidth + mOffset.margin,
						location[1] + targetViewHeight + mOffset.margin), mOffset.radius, mOffset.radius, paint);
			}
			else if (mOffset.type == Guide.CIRCLE) {
				// Radius is half the shorter side plus margin. A 100 by 60 target with margin 8
				// gives radius 38, centred at (x+50, y+30).
				outputCanvas.drawCircle(location[0] + targetViewWidth / 2, location[1] + targetViewHeight / 2,
						Math.min(targetViewWidth, targetViewHeight) / 2 + mOffset.margin, paint);
			}
			else if (mOffset.type == Guide.OVAL) {
				outputCanvas.drawOval(new RectF(location[0] - mOffset.margin, location[1] - mOffset.margin, location[0] + targetViewWidth + mOffset.margin,
						location[1] + targetViewHeight + mOffset.margin), paint);
			}
			// 用 SRC_OUT 在半透明遮罩上挖出目标区域
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
			outputCanvas.drawBitmap(mask, src, dst, paint);
			// The icon is drawn after the masked layer, straight onto the screen canvas, so it is
			// neither dimmed nor cut.
			canvas.drawBitmap(output, 0, 0, new Paint());
			drawGuideIcon(canvas, mGuideBitmap, mTargetRct, mOffset, mPaint);
		}

		// 通过反射读取系统状态栏高度，失败时返回 0
		public int getStatusBarHeight(Context context){
			Class<?> c ;
			Object obj ;
			Field field ;
			int x ;
			int sbar = 0;
			try {
				c = Class.forName("com.android.internal.R$dimen") ;
				obj = c.newInstance();
				field = c.getField("status_bar_height") ;
				x = Integer.parseInt(field.get(obj).toString());
				// The reflected field holds a resource id, which is converted here to a pixel
				// size.
				sbar = context.getResources().getDimensionPixelSize(x) ;
			} catch (Exception e) {
			}

			return sbar;
		}
		
		/**
		 * Places the icon relative to the target rect. Apart from ABSOLUTE, each set flag is
		 * applied in order, so a later flag's top replaces an earlier one. Left is filled from the
		 * target only while it is still 0, and LEFT_TARGET sets both. For example,
		 * CENTER_HOR|BOTTOM_TARGET centres the icon horizontally, with its top h10 below the
		 * target. With no flag set, the icon lands at (0,0).
		 */
		protected void drawGuideIcon(Canvas canvas, Bitmap guideIcon, Rect target, Guide offset, Paint paint) {
			paint.setStyle(Style.FILL);
			int left = 0;
			int top = 0;
			Log.d("xxx", "xxx " + "offset.gravity " + offset.gravity);
			Log.d("xxx", "xxx " + "offset.gravity & Guide.ABSOLUTE " + (offset.gravity & Guide.ABSOLUTE) );
			if ((offset.gravity & Guide.ABSOLUTE) == Guide.ABSOLUTE) {
				Log.d("xxx", "xxx ABSOLUTE");
				left = (int) (target.left + offset.offsetX);
				top = (int) (target.top + offset.offsetY);
			}
			else {
				if ((offset.gravity & Guide.CENTER_HOR) == Guide.CENTER_HOR) {
					Log.d("xxx", "xxx CENTER_HOR");
					left = (canvas.getWidth() - guideIcon.getWidth()) / 2;
					top = (int) (target.top + offset.offsetY);
				}
				if ((offset.gravity & Guide.CENTER_VER) == Guide.CENTER_VER) {
					Log.d("xxx", "xxx CENTER_VER");
					if (left == 0) {
						left = (int) (target.left + offset.offsetX);
					}
					top = (canvas.getHeight() - guideIcon.getHeight()) / 2;
				}
				if ((offset.gravity & Guide.BOTTOM) == Guide.BOTTOM) {
					Log.d("xxx", "xxx BOTTOM");
					top = canvas.getHeight() - guideIcon.getHeight();
					if (left == 0) {
						left = (int) (target.left + offset.offsetX);
					}
				}
				if ((offset.gravity & Guide.BOTTOM_TARGET) == Guide.BOTTOM_TARGET) {
					Log.d("xxx", "xxx BOTTOM_TARGET");
					top = target.bottom + getResources().getDimensionPixelOffset(R.dimen.h10);
					if (left == 0) {
						left = (int) (target.left + offset.offsetX);
					}
				}

				if ((offset.gravity & Guide.TOP_TARGET) == Guide.TOP_TARGET) {
					Log.d("xxx", "xxx TOP_TARGET");
					// Puts the icon's bottom edge h10 plus margin above the target's top.
					top = target.top - guideIcon.getHeight() - getResources().getDimensionPixelOffset(R.dimen.h10) - (int) offset.margin;
					if (left == 0) {
						left = (int) (target.left + offset.offsetX);
					}
				}
				if ((offset.gravity & Guide.LEFT_TARGET) == Guide.LEFT_TARGET) {
					Log.d("xxx", "xxx LEFT_TARGET");
					left = target.left - guideIcon.getWidth() - getResources().getDimensionPixelOffset(R.dimen.h10) - (int) offset.margin;
					// The icon's top is offsetY below the target's bottom edge.
					top = (int) (target.top + offset.offsetY) + target.height();
				}
			}
			canvas.drawBitmap(guideIcon, left, top, paint);
		}
		
		 /**
		  * Scales origin to the given size; for example, 200x100 to 100x50 gives factors of 0.5
		  * and 0.5. Scaling is skipped when the width factor is 1 or not positive, and an
		  * exception or OutOfMemoryError returns origin unscaled. When a new bitmap is made,
		  * origin is recycled, so callers must use only the result.
		  */
		 public  Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {  
		        if (origin == null) {  
		            return null;  
		        }  
		        Bitmap result = null;
		        Matrix m = new Matrix();  
		        int height = origin.getHeight();  
		        int width = origin.getWidth();  
		        float scaleWidth = (float) newWidth / width;  
		        float scaleHeight = (float) newHeight / height; 
		        if(scaleWidth!=1&&scaleWidth>0){
		        	try {  
		                m.postScale(scaleWidth, scaleHeight);  
		                result = Bitmap.createBitmap(origin, 0, 0, width, height, m, true);  
		            }catch(Exception e){  
		            	
		            }catch (OutOfMemoryError error) {  

		            } 
		        }
		        
		        if(result == null){  
		            result = origin;
		        }else{  
		        	if(origin!=null&&!origin.isRecycled()&&!origin.equals(result)){
		        		origin.recycle();  
		        	}  
		        }  
		        return result;  
		    }  

		protected void drawBackground(Canvas canvas, int l, int t, int r, int b, Paint paint, int color, int alpha) {
			paint.setStyle(Style.FILL);
			paint.setAlpha(alpha);
			canvas.drawRect(l, t, l + r, t + b, paint);
		}
	}
}

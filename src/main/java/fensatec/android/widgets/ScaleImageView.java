/*
 * Shows one page image, or a two-page spread, that can be zoomed by pinch or double tap and panned
 * by drag, and draws the page's links over it. A single Matrix maps drawable coordinates to the
 * view: setFrame resets it to a centered fit, zoomTo and the move handling post changes to it, and
 * cutting clamps it back inside the view after each change. onDraw and the tap handlers push each
 * link rectangle through that same matrix, so what is drawn matches what can be hit. A confirmed
 * single tap opens the hit link's video, audio, web or page target, or toggles the toolbars, which
 * hide again after TIMEOUT. Pager state, toolbars and the link table come from static fields of
 * SimpleViewPagerActivity and Cache, shared by every instance, as is the one MediaPlayer.
 */
package fensatec.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fensatec.android.cache.Cache;
import fensatec.android.objects.Link;
import fensatec.android.show.SimpleViewPagerActivity;
import fensatec.android.show.VideoActivity;
import fensatec.android.show.WebViewActivity;
import fensatec.android.utils.MyUtils;
import fensatec.android.video.FullscreenDemoActivity;

import java.io.IOException;
import java.util.ArrayList;

import sapbao.android.forbes.R;

public class ScaleImageView extends ImageView implements
		android.view.View.OnTouchListener {

	/**
	 * Delay in milliseconds before the runnable posted by hideToolBar hides both toolbars.
	 */
	private static final int TIMEOUT = 6000;
	public static float MAX_SCALE = 2;
	private Matrix mMatrix;
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	/**
	 * Fit scale computed in setFrame; zoomTo refuses to go below it, and maxZoomTo returns to it.
	 */
	private float mMinScale;
	/**
	 * Finger spacing at the previous pinch step, so each move scales by the change since the last
	 * event, not since the pinch began.
	 */
	private float mPrevDistance;
	private float mScale;
	private GestureDetector gestureDetector;
	/**
	 * Set when a second down lands close to the first in time and place; it is acted on at the
	 * next up and cleared on every up.
	 */
	private boolean isDoubleTap;
	private int mDoubleTapX;
	private int mDoubleTapY;
	/**
	 * Last down or move position, used both as the origin of each pan delta and as the reference
	 * point for the double-tap distance test.
	 */
	private int mPrevMoveX;
	private int mPrevMoveY;
	/**
	 * True from a two-finger down until the last finger lifts; while it stays true a single
	 * remaining finger neither pans nor pinches.
	 */
	private boolean isScaling;
	/**
	 * Double-tap window in milliseconds between two downs.
	 */
	private int DOUBLE_TAP_SECOND = 500;
	/**
	 * Reused buffer for getValue, so each matrix read overwrites the values of the previous one.
	 */
	private final float[] mMatrixValues = new float[9];
	/**
	 * Static, so one value governs every instance: it is the double-tap target scale and the upper
	 * limit zoomTo accepts when enlarging.
	 */
	public static float requestShowMaxScale = 1.2f;
	private long mLastTime = 0;
	String TAG = "ScaleImageView";
	private boolean isSetImage = false;
	Paint p;
	private Context mContext;
	private SharedPreferences sp;
	/**
	 * Records whether the last zoomTo call changed the matrix; maxZoomTo reads it to decide
	 * whether to lock the pager.
	 */
	private boolean isZoomBig = false;
	/**
	 * Handler and runnable form the delayed hide; removeCallbacks on this runnable cancels the
	 * pending hide before a new one is posted.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			hide();
		}
	};
	/**
	 * Set by the tap handlers when the tap hits a link; when it stays false, the tap toggles the
	 * toolbars instead.
	 */
	private boolean isInteractive = false;

	/**
	 * mContext is assigned before initialize in every constructor because initialize reads shared
	 * preferences through it.
	 */
	public ScaleImageView(Context context) {
		super(context);
		this.mContext = context;
		initialize();
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initialize();
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initialize();
	}

	private static MediaPlayer player;

	/**
	 * Shared by every player this class creates, so playback starts only once prepareAsync
	 * finishes.
	 */
	private static final MediaPlayer.OnPreparedListener startWhenPrepared = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	};

	/**
	 * player is static and shared by every instance, and the first bitmap set makes it. initialize
	 * also builds a new matrix and gesture detector and rereads the intrinsic size.
	 */
	public void setImageBitmap(Bitmap bm) {

		super.setImageBitmap(bm);
		// From here on the context is the activity's static one, and initialize runs again so the
		// matrix, detector and intrinsic size follow the new image.
		this.mContext = SimpleViewPagerActivity.context;
		initialize();
		isSetImage = true;
		p = new Paint();

		// Alpha 50 red; the paint keeps its default fill style, so link rectangles are drawn as
		// translucent filled areas.
		p.setColor(Color.argb(50, 255, 0, 0));
		p.setStrokeWidth(10);
		if (player == null) player = new MediaPlayer();
	}

	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		this.mContext = SimpleViewPagerActivity.context;
		initialize();
		isSetImage = true;
		p = new Paint();

		p.setColor(Color.argb(50, 255, 0, 0));
		p.setStrokeWidth(10);

	}

	/**
	 * Runs on every image change, so each call replaces the matrix with an identity one that the
	 * next setFrame replaces with a fitted one.
	 */
	private void initialize() {

		sp = this.mContext.getSharedPreferences("MyFileRef",
				this.mContext.MODE_PRIVATE);
		// The listener extends SimpleOnGestureListener, which also handles double taps, so
		// onSingleTapConfirmed fires only after the detector rules out a second tap.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		this.setScaleType(ImageView.ScaleType.MATRIX);
		mMatrix = new Matrix();
		Drawable d = getDrawable();
		if (d != null) {
			mIntrinsicWidth = d.getIntrinsicWidth();
			mIntrinsicHeight = d.getIntrinsicHeight();
			// The listener is attached only once a drawable exists, so a view built with no image
			// gets it on the first setImage call.
			this.setOnTouchListener(this);
		}

	}

	/**
	 * Fits the image inside the new frame, using the right and bottom edges as the available width
	 * and height, and centers it on the loose axis. Example: intrinsic 1000x1500 in 720x1280 gives
	 * scale 0.72, height 1080 and 100 padding top; with 1000x2000 the height 1440 overflows, so
	 * scale becomes 0.64, width 640 and padding left 40.
	 */
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		int paddingWidth = 0;
		int paddingHeight = 0;

		mMatrix.reset();
		mScale = (float) r / (float) mIntrinsicWidth;

		if (mScale * mIntrinsicHeight > b) {
			mScale = (float) b / (float) mIntrinsicHeight;
			int width = (int) (mScale * mIntrinsicWidth);

			mMatrix.postScale(mScale, mScale);
			paddingWidth = (r - width) / 2;
		} else {
			mMatrix.postScale(mScale, mScale);
			int height = (int) (mScale * mIntrinsicHeight);
			paddingHeight = (b - height) / 2;
		}

		mMatrix.postTranslate(paddingWidth, paddingHeight);
		this.setImageMatrix(mMatrix);
		// Every frame change resets the zoom floor to the new fit scale and drops any zoom already
		// applied.
		mMinScale = mScale;
		return super.setFrame(l, t, r, b);

	}

	/**
	 * Reads one of the nine matrix entries by its Matrix index constant.
	 */
	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/**
	 * Only X scale is read; every postScale in this class scales both axes equally, so it stands
	 * for both.
	 */
	protected float getScale() {
		return getValue(mMatrix, Matrix.MSCALE_X);
	}

	protected float getTranslateX() {
		return getValue(mMatrix, Matrix.MTRANS_X);
	}

	protected float getTranslateY() {
		return getValue(mMatrix, Matrix.MTRANS_Y);
	}

	/**
	 * Double-tap toggle: when the image is more than 0.1 above the fit scale it zooms back to the
	 * fit and ends the pager fake drag; otherwise it zooms to requestShowMaxScale and, if that
	 * succeeded, starts a fake drag so the pager stops swiping. Example: fit 0.72 at fit gives
	 * ratio 1.2 / 0.72 ≈ 1.667, which lands on 1.2.
	 */
	protected void maxZoomTo(int x, int y) {
		float scale = 0;
		if (mMinScale != getScale() && getScale() - mMinScale > 0.1f) {
			scale = mMinScale / getScale();
			zoomTo(scale, x, y);
			try {
				if (SimpleViewPagerActivity.myPager.isFakeDragging())
					SimpleViewPagerActivity.myPager.endFakeDrag();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			// If the fit scale already exceeds requestShowMaxScale, this ratio is below 1, zoomTo
			// rejects the result as under mMinScale, and the double tap leaves the image
			// unchanged.
			scale = requestShowMaxScale / getScale();
			zoomTo(scale, x, y);
			try {
				if (isZoomBig
						&& !SimpleViewPagerActivity.myPager.isFakeDragging())
					SimpleViewPagerActivity.myPager.beginFakeDrag();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Applies a relative scale factor around the point (x, y), refusing any result below mMinScale
	 * or, when enlarging, above requestShowMaxScale; the small tolerances absorb float rounding at
	 * the limits.
	 */
	protected void zoomTo(float scale, int x, int y) {
		if (getScale() * scale < mMinScale - 0.00001) {
			isZoomBig = false;
		} else if (scale >= 1 && getScale() * scale - requestShowMaxScale > 0.000001) {
			isZoomBig = false;
		} else {
			mMatrix.postScale(scale, scale);
			// postScale alone scales about the origin; shifting by (scale - 1) times half the view
			// size keeps the view center fixed. Example: width 720 and scale 1.5 shift x by -180.
			mMatrix.postTranslate(-(getWidth() * scale - getWidth()) / 2,
					-(getHeight() * scale - getHeight()) / 2);
			// These shifts then move the point (x, y) to the view center. Example: x 560 in a 720
			// view with scale 1.5 shifts by -(560 - 360) * 1.5 = -300; a pinch passes the center,
			// so they add nothing.
			mMatrix.postTranslate(-(x - (getWidth() / 2)) * scale, 0);
			mMatrix.postTranslate(0, -(y - (getHeight() / 2)) * scale);
			setImageMatrix(mMatrix);
			isZoomBig = true;
		}

	}

	/**
	 * Keeps the scaled image covering the view: each axis is clamped so no gap shows past an edge.
	 * Every check rereads the matrix, so later checks see earlier shifts.
	 */
	public void cutting() {
		int width = (int) (mIntrinsicWidth * getScale());
		int height = (int) (mIntrinsicHeight * getScale());

		if (getTranslateX() < -(width - getWidth()))
			mMatrix.postTranslate(-(getTranslateX() + width - getWidth()), 0);
		if (getTranslateX() > 0)
			mMatrix.postTranslate(-getTranslateX(), 0);
		if (getTranslateY() < -(height - getHeight()))
			mMatrix.postTranslate(0, -(getTranslateY() + height - getHeight()));
		if (getTranslateY() > 0)
			mMatrix.postTranslate(0, -getTranslateY());
		// When the image is narrower than the view, the checks above leave its left edge at 0, and
		// this shift centers it. Example: width 640 in a 720 view moves it by 40.
		if (width < getWidth())
			mMatrix.postTranslate((getWidth() - width) / 2, 0);
		if (height < getHeight())
			mMatrix.postTranslate(0, (getHeight() - height) / 2);
		this.setImageMatrix(mMatrix);
	}

	/**
	 * Takes both x values first and then both y values, unlike the usual point order.
	 */
	private float distance(float x0, float x1, float y0, float y1) {
		float x = x0 - x1;
		float y = y0 - y1;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * View diagonal, the fixed denominator that turns a change in finger spacing into a scale
	 * step.
	 */
	private float dispDistance() {
		return (float) Math.sqrt(getWidth() * getWidth() + getHeight()
				* getHeight());
	}

	/**
	 * Always returns true, so this view receives the whole gesture; the gesture detector sees
	 * every event before the zoom, pan and double-tap handling below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touching the view turns on the link overlay in onDraw.
		SimpleViewPagerActivity.isLoadComplete = true;
		gestureDetector.onTouchEvent(event);

		int touchCount = event.getPointerCount();
		// The raw action is compared without masking, so the pointer-down and pointer-up cases
		// match only the first two pointer indexes; a third pointer matches no case.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_1_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			// A second finger starts a pinch and records the spacing that the first move compares
			// against.
			if (touchCount >= 2) {
				float dist = distance(event.getX(0), event.getX(1),
						event.getY(0), event.getY(1));
				mPrevDistance = dist;
				isScaling = true;
			} else {
				// A down counts as the second tap when it comes within 500 ms of the previous down
				// and lies less than 30 px away, summing the x and y distances.
				if (System.currentTimeMillis() <= mLastTime + DOUBLE_TAP_SECOND
						&& 30 > Math.abs(mPrevMoveX - event.getX())
								+ Math.abs(mPrevMoveY - event.getY())) {

					isDoubleTap = true;
					mDoubleTapX = (int) event.getX();
					mDoubleTapY = (int) event.getY();
				}
				// The time and position are stored after the test, so every down becomes the
				// reference for the next one.
				mLastTime = System.currentTimeMillis();
				mPrevMoveX = (int) event.getX();
				mPrevMoveY = (int) event.getY();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchCount >= 2 && isScaling) {
				float dist = distance(event.getX(0), event.getX(1),
						event.getY(0), event.getY(1));
				// The spacing change over the diagonal, plus 1, squared, is the step. Example: a
				// 720x1280 view has a diagonal near 1468.6; spreading 30 px gives 1.0204, squared
				// about 1.041.
				float scale = (dist - mPrevDistance) / dispDistance();
				mPrevDistance = dist;

				scale = scale + 1;
				scale = scale * scale;
				// The pinch zooms about the view center, not about the fingers.
				zoomTo(scale, getWidth() / 2, getHeight() / 2);
				cutting();
				try {
					// lock pager swiping while zoomed in
					float minRadio = mMinScale + 0.05f;
					if (getScale() > minRadio) {
						if (!SimpleViewPagerActivity.myPager
								.isFakeDragging()) {
							SimpleViewPagerActivity.myPager.beginFakeDrag();
						}
					} else {
						if (SimpleViewPagerActivity.myPager
								.isFakeDragging()) {
							SimpleViewPagerActivity.myPager.endFakeDrag();
						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (!isScaling) {
				// Drag delta since the last event; the matrix moves with the finger, and cutting
				// stops it at the image edges.
				int distanceX = mPrevMoveX - (int) event.getX();
				int distanceY = mPrevMoveY - (int) event.getY();

				mPrevMoveX = (int) event.getX();
				mPrevMoveY = (int) event.getY();

				mMatrix.postTranslate(-distanceX, -distanceY);
				cutting();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_1_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
			event.getAction();
			// Only the last finger lifting ends the pinch; lifting one of two leaves isScaling
			// set, so the other finger cannot pan.
			if (event.getPointerCount() <= 1) {
				isScaling = false;
				if (isDoubleTap) {
					hide();
					// The double tap counts only when the up lies within 30 px, summing the x and
					// y distances, of the second down; it also hides the toolbars.
					if (30 > Math.abs(mDoubleTapX - event.getX())
							+ Math.abs(mDoubleTapY - event.getY())) {

						maxZoomTo(mDoubleTapX, mDoubleTapY);
						cutting();

					}
				}
			}

			// Cleared on every up, so a double tap that is not acted on at its up is dropped.
			isDoubleTap = false;
			break;
		}
		return true;
	}

	/**
	 * Calls ImageView's own touch handling, not the override above; under View's dispatch, a true
	 * result here stops the framework from calling onTouchEvent.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Clears the shared show flag and animates out each toolbar still visible.
	 */
	private void hide() {
		SimpleViewPagerActivity.isShowHeaderFooter = false;
		if (SimpleViewPagerActivity.header.getVisibility() == View.VISIBLE) {
			SimpleViewPagerActivity.header
					.setAnimation(AnimationUtils.loadAnimation(
							SimpleViewPagerActivity.context, R.anim.hide_toolbar));
			SimpleViewPagerActivity.header.setVisibility(View.INVISIBLE);
		}
		if (SimpleViewPagerActivity.bottom_Thumb.getVisibility() == View.VISIBLE) {
			SimpleViewPagerActivity.bottom_Thumb
					.setAnimation(AnimationUtils.loadAnimation(
							SimpleViewPagerActivity.context, R.anim.hide_toolbar));
			SimpleViewPagerActivity.bottom_Thumb.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Queues one hide after TIMEOUT; callers remove the pending runnable first when they want the
	 * countdown restarted.
	 */
	private void hideToolBar() {
		handler.postDelayed(runnable, TIMEOUT);
	}

	/**
	 * Draws the link overlay for whichever page or pages the current pager item shows.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// isSetImage also ensures the paint p exists, since only the setImage methods build it.
		if (isSetImage && SimpleViewPagerActivity.myPager != null
				&& Cache.listLinks.size() > 0
				&& SimpleViewPagerActivity.isLoadComplete) {

			// In ROTATION_0 or ROTATION_180, each pager item holds one page, and its link list has the
			// same index as the item.
			if (SimpleViewPagerActivity.orientation == Surface.ROTATION_0
					|| SimpleViewPagerActivity.orientation == Surface.ROTATION_180) {

				// one page per pager item
				ArrayList<Link> listLinks = Cache.listLinks
						.get(SimpleViewPagerActivity.myPager.getCurrentItem());
				if (listLinks != null) {
					for (Link li : listLinks) {
						if (li != null) {
							// Link coordinates are divided by Cache.tyle into drawable
							// coordinates, then mapped through mMatrix into view coordinates,
							// corner by corner.
							float[] pts1 = { li.getX() / Cache.tyle,
									li.getY() / Cache.tyle };

							mMatrix.mapPoints(pts1);
							float[] pts2 = {
									(li.getX() + li.getWidth()) / Cache.tyle,
									(li.getY() + li.getHeight()) / Cache.tyle };
							mMatrix.mapPoints(pts2);

							// Type 2 gets the audio icon, type 1 the video icon, and any other
							// type a translucent rectangle; the icon bitmap is decoded again on
							// every draw.
							if (li.getType() == 1 || li.getType() == 2) {
								// media links get an icon centered on their area
								Bitmap b = null;
								if (li.getType() == 2) {
									b = BitmapFactory
											.decodeResource(
													this.mContext
															.getResources(),
													R.drawable.ic_audio);
								} else {
									b = BitmapFactory
											.decodeResource(
													this.mContext
															.getResources(),
													R.drawable.ic_video);
								}
								// The icon is centered on the midpoint of the mapped rectangle.
								float x = (pts2[0] + pts1[0]) / 2
										- b.getWidth() / 2;
								float y = (pts2[1] + pts1[1]) / 2
										- b.getHeight() / 2;
								canvas.drawBitmap(b, x, y, null);

							} else {
								canvas.drawRect(pts1[0], pts1[1], pts2[0],
										pts2[1], p);
							}
						}
					}
				}
			}

			else {
				// two pages per pager item: left page at index * 2 - 1,
				// right page at index * 2 shifted by half the drawable width
				if (SimpleViewPagerActivity.myPager.getCurrentItem() == 0) {

					ArrayList<Link> listLinks = Cache.listLinks.get(0);

					if (listLinks != null) {
						for (Link li : listLinks) {
							if (li != null) {
								// Offset by half the drawable width, so on item 0 the page at
								// index 0 is drawn on the right half of the spread.
								int W = this.getDrawable()
										.getIntrinsicWidth() / 2;

								if (li.getType() == 1 || li.getType() == 2) {
									float[] pts1 = { W + (li.getX() / Cache.tyle),
											li.getY() / Cache.tyle };
									mMatrix.mapPoints(pts1);
									float[] pts2 = {
											W
													+ (li.getX() + li.getWidth())
													/ Cache.tyle,
											(li.getY() + li.getHeight())
													/ Cache.tyle };
									mMatrix.mapPoints(pts2);
									Bitmap b = null;
									if (li.getType() == 2) {
										b = BitmapFactory
												.decodeResource(
														this.mContext
																.getResources(),
														R.drawable.ic_audio);
									} else {
										b = BitmapFactory
												.decodeResource(
														this.mContext
																.getResources(),
														R.drawable.ic_video);
									}
									float x = (pts2[0] + pts1[0]) / 2
											- b.getWidth() / 2;
									float y = (pts2[1] + pts1[1]) / 2
											- b.getHeight() / 2;
									canvas.drawBitmap(b, x, y, null);

								} else {
									float[] pts1 = {
											W + (li.getX() / Cache.tyle),
											li.getY() / Cache.tyle };
									mMatrix.mapPoints(pts1);
									float[] pts2 = {
											W
													+ (li.getX() + li.getWidth())
													/ Cache.tyle,
											(li.getY() + li.getHeight())
													/ Cache.tyle };
									mMatrix.mapPoints(pts2);
									canvas.drawRect(pts1[0], pts1[1], pts2[0],
											pts2[1], p);
								}
							}
						}
					}
				} else if (SimpleViewPagerActivity.myPager.getCurrentItem() == SimpleViewPagerActivity.myPager
						.getAdapter().getCount() - 1 && Cache.getArrayPage().size() % 2 == 0) {
					// With an even page count the last item shows only a left page, at list index
					// * 2 - 1.
					ArrayList<Link> listLinks = Cache.listLinks
							.get(SimpleViewPagerActivity.myPager
									.getCurrentItem() * 2 - 1);
					if (listLinks != null) {
						for (Link li : listLinks) {
							if (li != null) {

								if (li.getType() == 1 || li.getType() == 2) {
									float[] pts1 = { li.getX() / Cache.tyle,
											li.getY() / Cache.tyle };
									mMatrix.mapPoints(pts1);
									float[] pts2 = {
											(li.getX() + li.getWidth())
													/ Cache.tyle,
											(li.getY() + li.getHeight())
													/ Cache.tyle };
									mMatrix.mapPoints(pts2);
									Bitmap b = null;
									if (li.getType() == 2) {
										b = BitmapFactory
												.decodeResource(
														this.mContext
																.getResources(),
														R.drawable.ic_audio);
									} else {
										b = BitmapFactory
												.decodeResource(
														this.mContext
																.getResources(),
														R.drawable.ic_video);
									}
									float x = (pts2[0] + pts1[0]) / 2
											- b.getWidth() / 2;
									float y = (pts2[1] + pts1[1]) / 2
											- b.getHeight() / 2;
									canvas.drawBitmap(b, x, y, null);

								} else {
									float[] pts1 = { li.getX() / Cache.tyle,
											li.getY() / Cache.tyle };
									mMatrix.mapPoints(pts1);
									float[] pts2 = {
											(li.getX() + li.getWidth())
													/ Cache.tyle,
											(li.getY() + li.getHeight())
													/ Cache.tyle };
									mMatrix.mapPoints(pts2);
									canvas.drawRect(pts1[0], pts1[1], pts2[0],
											pts2[1], p);
								}
							}
						}
					}
				} else {
					// Middle spreads hold two pages: item 2 draws index 3 on the left and index 4
					// on the right.
					ArrayList<Link> listLinks = Cache.listLinks
							.get(SimpleViewPagerActivity.myPager
									.getCurrentItem() * 2 - 1);
					if (listLinks != null) {
						for (Link li : listLinks) {
							if (li != null) {

								if (li.getType() == 1 || li.getType() == 2) {
									float[] pts1 = { li.getX() / Cache.tyle,
											li.getY() / Cache.tyle };
									mMatrix.mapPoints(pts1);
									float[] pts2 = {
											(li.getX() + li.getWidth())
													/ Cache.tyle,
											(li.getY() + li.getHeight())
													/ Cache.tyle };
									mMatrix.mapPoints(pts2);
									Bitmap b = null;
									if (li.getType() == 2) {
										b = BitmapFactory
												.decodeResource(
														this.mContext
																.getResources(),
														R.drawable.ic_audio);
									} else {
										b = BitmapFactory
												.decodeResource(
														this.mContext
																.getResources(),
														R.drawable.ic_video);
									}
									float x = (pts2[0] + pts1[0]) / 2
											- b.getWidth() / 2;
									float y = (pts2[1] + pts1[1]) / 2
											- b.getHeight() / 2;
									canvas.drawBitmap(b, x, y, null);

								} else {
									float[] pts1 = { li.getX() / Cache.tyle,
											li.getY() / Cache.tyle };
									mMatrix.mapPoints(pts1);
									float[] pts2 = {
											(li.getX() + li.getWidth())
													/ Cache.tyle,
											(li.getY() + li.getHeight())
													/ Cache.tyle };
									mMatrix.mapPoints(pts2);
									canvas.drawRect(pts1[0], pts1[1], pts2[0],
											pts2[1], p);
								}
							}
						}
					}

					// The right page's links get the W offset so they line up with the right half
					// of the spread.
					listLinks = Cache.listLinks
							.get(SimpleViewPagerActivity.myPager
									.getCurrentItem()
									* 2);
					if (listLinks != null) {
						for (Link li : listLinks) {
							if (li != null) {
								int W = this.getDrawable()
										.getIntrinsicWidth() / 2;

								if (li.getType() == 1 || li.getType() == 2) {
									float[] pts1 = { W + (li.getX() / Cache.tyle),
											li.getY() / Cache.tyle };
									mMatrix.mapPoints(pts1);
									float[] pts2 = {
											W
													+ (li.getX() + li.getWidth())
													/ Cache.tyle,
											(li.getY() + li.getHeight())
													/ Cache.tyle };
									mMatrix.mapPoints(pts2);
									Bitmap b = null;
									if (li.getType() == 2) {
										b = BitmapFactory
												.decodeResource(
														this.mContext
																.getResources(),
														R.drawable.ic_audio);
									} else {
										b = BitmapFactory
												.decodeResource(
														this.mContext
																.getResources(),
														R.drawable.ic_video);
									}
									float x = (pts2[0] + pts1[0]) / 2
											- b.getWidth() / 2;
									float y = (pts2[1] + pts1[1]) / 2
											- b.getHeight() / 2;
									canvas.drawBitmap(b, x, y, null);

								} else {
									float[] pts1 = {
											W + (li.getX() / Cache.tyle),
											li.getY() / Cache.tyle };
									mMatrix.mapPoints(pts1);
									float[] pts2 = {
											W
													+ (li.getX() + li.getWidth())
													/ Cache.tyle,
											(li.getY() + li.getHeight())
													/ Cache.tyle };
									mMatrix.mapPoints(pts2);
									canvas.drawRect(pts1[0], pts1[1], pts2[0],
											pts2[1], p);
								}
							}
						}
					}

				}
			}

		}
	}

	// handles a tap on the links of the page shown in the right half
	private void pageDauTien(int viTri, float x, float y) {
		// Reset per call; pageGiua depends on this and saves the value between its two calls.
		isInteractive = false;
		// viTri is used as the link-list index as it is, unlike pageCuoiCung, which derives its
		// own index.
		ArrayList<Link> listLinks = Cache.listLinks.get(viTri);
		if (listLinks != null) {
			for (Link li : listLinks) {
				if (li != null) {
					int W = this.getDrawable().getIntrinsicWidth() / 2;
					float[] pts1 = { W + (li.getX() / Cache.tyle),
							li.getY() / Cache.tyle };
					mMatrix.mapPoints(pts1);
					float[] pts2 = {
							W + (li.getX() + li.getWidth()) / Cache.tyle,
							(li.getY() + li.getHeight()) / Cache.tyle };
					mMatrix.mapPoints(pts2);
					// skip links outside the tapped point
					if (x < pts1[0] || x > pts2[0] || y < pts1[1]
							|| y > pts2[1])
						continue;

					// Only the first link containing the tap is acted on; each branch below ends
					// with break.
					isInteractive = true;
					if (li.getType() == 1) {
						// Video links whose href contains the checked substring open in
						// FullscreenDemoActivity with the online flag set; the rest open in
						// VideoActivity.
						if (li.getHref().contains("youtube")) {
							Intent intent = new Intent(mContext,
									FullscreenDemoActivity.class);

							intent.putExtra("isHrefOnline", true);
							intent.putExtra("url", li.getHref());
							mContext.startActivity(intent);
						} else {
							Intent intent = new Intent(mContext,
									VideoActivity.class);
							intent.putExtra("url", li.getHref());
							mContext.startActivity(intent);
						}
						break;
					} else if (li.getType() == 2) {
						// A hit on an audio link counts as interactive even when there is no
						// connection and nothing plays. The stream buffers in the background
						// and plays once it is ready.
						if (MyUtils.checkInternetConnection(mContext))
							try {
								// The shared player is stopped and released before a new one takes
								// its place for the new stream, so each audio tap replaces any
								// sound already playing.
								if (player.isPlaying())
									player.stop();
								player.release();
								player = new MediaPlayer();
								player.setDataSource(li.getHref());
								player.setOnPreparedListener(startWhenPrepared);
								player.prepareAsync();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						break;
					} else {
						// Links with external set to 1 open in the web view; all others treat the
						// href as a page number and move the pager.
						if (li.getExternal() == 1) {
							Intent intent = new Intent(mContext,
									WebViewActivity.class);
							intent.putExtra("url", li.getHref());
							mContext.startActivity(intent);
						} else {
							try {
								if (SimpleViewPagerActivity.myPager
										.ismFakeDragging())
									SimpleViewPagerActivity.myPager
											.endFakeDrag();
								// Both parity branches end in integer halving, so page 5 goes to
								// item 2 and page 6 to item 3, matching the spread layout where
								// item 2 holds indexes 3 and 4.
								int vitri = Integer.parseInt(li.getHref());
								if (vitri % 2 == 0) {
									vitri = vitri / 2;
								} else {
									vitri = vitri / 2;
								}
								SimpleViewPagerActivity.myPager.setCurrentItem(
										vitri, true);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						break;
					}
				}
			}
		}
	}

	// handles a tap on the links of the page shown in the left half
	private void pageCuoiCung(int viTri, float x, float y) {
		isInteractive = false;
		// The left page of item viTri is link list viTri * 2 - 1. Example: item 3 reads index 5.
		ArrayList<Link> listLinks = Cache.listLinks.get(viTri * 2 - 1);
		if (listLinks != null) {
			for (Link li : listLinks) {
				if (li != null) {

					float[] pts1 = { li.getX() / Cache.tyle,
							li.getY() / Cache.tyle };
					mMatrix.mapPoints(pts1);
					float[] pts2 = { (li.getX() + li.getWidth()) / Cache.tyle,
							(li.getY() + li.getHeight()) / Cache.tyle };
					mMatrix.mapPoints(pts2);
					if (x < pts1[0] || x > pts2[0] || y < pts1[1]
							|| y > pts2[1])
						continue;

					isInteractive = true;
					if (li.getType() == 1) {
						if (li.getHref().contains("youtube")) {
							Intent intent = new Intent(mContext,
									FullscreenDemoActivity.class);

							intent.putExtra("isHrefOnline", true);
							intent.putExtra("url", li.getHref());
							mContext.startActivity(intent);
						} else {
							Intent intent = new Intent(mContext,
									VideoActivity.class);
							intent.putExtra("url", li.getHref());
							mContext.startActivity(intent);
						}
						break;
					} else if (li.getType() == 2) {
						if (MyUtils.checkInternetConnection(mContext))
							try {
								if (player.isPlaying())
									player.stop();
								player.release();
								player = new MediaPlayer();
								player.setDataSource(li.getHref());
								player.setOnPreparedListener(startWhenPrepared);
								player.prepareAsync();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						break;
					} else {
						if (li.getExternal() == 1) {
							Intent intent = new Intent(mContext,
									WebViewActivity.class);
							intent.putExtra("url", li.getHref());
							mContext.startActivity(intent);
						} else {
							try {
								if (SimpleViewPagerActivity.myPager
										.ismFakeDragging())
									SimpleViewPagerActivity.myPager
											.endFakeDrag();

								int vitri = Integer.parseInt(li.getHref());
								if (vitri % 2 == 0) {
									vitri = vitri / 2;
								} else {
									vitri = vitri / 2;
								}
								SimpleViewPagerActivity.myPager.setCurrentItem(
										vitri, true);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						break;
					}
				}
			}
		}
	}

	// handles a tap on a spread of two pages
	private void pageGiua(int viTri, float x, float y) {
		// Item viTri shows list index viTri * 2 on the right and viTri * 2 - 1 on the left, so
		// both are tested against the same tap.
		pageDauTien(viTri * 2, x, y);
		// Saved because pageCuoiCung resets isInteractive at its start.
		boolean rightPageHit = isInteractive;
		pageCuoiCung(viTri, x, y);
		isInteractive = isInteractive || rightPageHit;
	}

	/**
	 * Tap hit testing for links, plus the toolbar toggle when no link is hit.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Reset here so a tap with no link table or pager counts as non-interactive and
			// toggles the toolbars.
			isInteractive = false;
			if (Cache.listLinks.size() > 0
					&& SimpleViewPagerActivity.myPager != null) {
				float x = e.getX();
				float y = e.getY();

				// In portrait each item holds one page and uses its own link list; in landscape
				// the item index picks the first, last or middle spread handler, as in onDraw.
				if (SimpleViewPagerActivity.orientation == Surface.ROTATION_0
						|| SimpleViewPagerActivity.orientation == Surface.ROTATION_180) {
					ArrayList<Link> listLinks = Cache.listLinks
							.get(SimpleViewPagerActivity.myPager
									.getCurrentItem());
					if (listLinks != null) {
						for (Link li : listLinks) {
							if (li != null) {

								float[] pts1 = { li.getX() / Cache.tyle,
										li.getY() / Cache.tyle };

								mMatrix.mapPoints(pts1);
								float[] pts2 = {
										(li.getX() + li.getWidth())
												/ Cache.tyle,
										(li.getY() + li.getHeight())
												/ Cache.tyle };
								mMatrix.mapPoints(pts2);
								// skip links outside the tapped point
								if (x < pts1[0] || x > pts2[0] || y < pts1[1]
										|| y > pts2[1])
									continue;

								isInteractive = true;
								if (li.getType() == 1) {
									if (li.getHref().contains("youtube")) {
										Intent intent = new Intent(mContext,
												FullscreenDemoActivity.class);

										intent.putExtra("isHrefOnline", true);
										intent.putExtra("url", li.getHref());
										mContext.startActivity(intent);
									} else {
										Intent intent = new Intent(mContext,
												VideoActivity.class);
										intent.putExtra("url", li.getHref());
										mContext.startActivity(intent);
									}
									break;
								} else if (li.getType() == 2) {
									if (MyUtils.checkInternetConnection(mContext))
										try {
											if (player.isPlaying())
												player.stop();
											player.release();
											player = new MediaPlayer();
											player.setDataSource(li.getHref());
											player.setOnPreparedListener(startWhenPrepared);
											player.prepareAsync();
										} catch (IllegalArgumentException e1) {
											e1.printStackTrace();
										} catch (SecurityException e1) {
											e1.printStackTrace();
										} catch (IllegalStateException e1) {
											e1.printStackTrace();
										} catch (IOException e1) {
											e1.printStackTrace();
										}
									break;
								} else {
									if (li.getExternal() == 1) {
										Intent intent = new Intent(mContext,
												WebViewActivity.class);
										intent.putExtra("url", li.getHref());
										mContext.startActivity(intent);
									} else {
										try {
											if (SimpleViewPagerActivity.myPager
													.ismFakeDragging())
												SimpleViewPagerActivity.myPager
														.endFakeDrag();
											// In portrait the href is read as a one-based page
											// number. Example: "5" goes to item 4.
											int vitri = Integer.parseInt(li
													.getHref());
											SimpleViewPagerActivity.myPager
													.setCurrentItem(vitri - 1,
															true);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
									break;
								}
							}
						}
					}
				} else {
					// Item 0 shows a single page on the right half.
					if (SimpleViewPagerActivity.myPager.getCurrentItem() == 0) {
						pageDauTien(SimpleViewPagerActivity.myPager
								.getCurrentItem(), x, y);
					} else {
						if (SimpleViewPagerActivity.myPager.getCurrentItem() == SimpleViewPagerActivity.myPager
								.getAdapter().getCount() - 1 && Cache.getArrayPage().size() % 2 == 0) {
							// lastpage
							pageCuoiCung(SimpleViewPagerActivity.myPager
									.getCurrentItem(), x, y);
						} else {
							// middlepage
							pageGiua(SimpleViewPagerActivity.myPager
									.getCurrentItem(), x, y);
						}
					}
				}

			}
			// Toggles the toolbars only when the tap hit no link.
			if (!isInteractive && SimpleViewPagerActivity.myPager != null) {
				// Any pending hide is cancelled first, so a toggle never races an older countdown.
				handler.removeCallbacks(runnable);
				SimpleViewPagerActivity.isShowHeaderFooter = !SimpleViewPagerActivity.isShowHeaderFooter;
				if (SimpleViewPagerActivity.isShowHeaderFooter) {
					if (SimpleViewPagerActivity.header.getVisibility() == View.INVISIBLE) {
						SimpleViewPagerActivity.header.setAnimation(AnimationUtils
								.loadAnimation(SimpleViewPagerActivity.context,
										R.anim.show_toolbar));
						SimpleViewPagerActivity.header
								.setVisibility(View.VISIBLE);
					}
					try {
						
						if (SimpleViewPagerActivity.bottom_Thumb.getVisibility() == View.INVISIBLE) {
							SimpleViewPagerActivity.bottom_Thumb
									.setAnimation(AnimationUtils
											.loadAnimation(
													SimpleViewPagerActivity.context,
													R.anim.show_toolbar));
							SimpleViewPagerActivity.bottom_Thumb
									.setVisibility(View.VISIBLE);
							if (SimpleViewPagerActivity.myPager != null
									&& SimpleViewPagerActivity.myThumbGallery != null
									&& SimpleViewPagerActivity.myThumbGallery
											.getAdapter() != null) {
								// The thumbnail gallery is synced to the pager item only when that
								// index exists in its adapter.
								if (SimpleViewPagerActivity.myPager
										.getCurrentItem() < SimpleViewPagerActivity.myThumbGallery
										.getAdapter().getCount()) {
									SimpleViewPagerActivity.myThumbGallery
											.setSelection(SimpleViewPagerActivity.myPager
													.getCurrentItem());
								}
								// keep the toolbars visible while the thumbnails are touched
								SimpleViewPagerActivity.myThumbGallery
										.setOnTouchListener(new OnTouchListener() {
											@Override
											public boolean onTouch(View v,
													MotionEvent event) {
												// While the thumbnails are touched, a down cancels
												// the pending hide and an up starts a fresh one;
												// returning false leaves the gallery's own touch
												// handling in place.
												if (!isInteractive)
													switch (event.getAction()) {
													case MotionEvent.ACTION_DOWN:
														try {
															handler.removeCallbacks(runnable);
														} catch (Exception ex) {
															ex.printStackTrace();
														}
														break;
													case MotionEvent.ACTION_UP:
														hideToolBar();
														break;
													}
												return false;
											}
										});
							}
						}
						
					}catch(Exception ex){
						ex.printStackTrace();
					}

					// Showing always ends by queueing the auto-hide.
					hideToolBar();

				} else {
					// Hiding animates out only bars that are still visible, as hide does, without
					// touching the pending runnable.
					if (SimpleViewPagerActivity.header.getVisibility() == View.VISIBLE) {
						SimpleViewPagerActivity.header.setAnimation(AnimationUtils
								.loadAnimation(SimpleViewPagerActivity.context,
										R.anim.hide_toolbar));
						SimpleViewPagerActivity.header
								.setVisibility(View.INVISIBLE);
					}
					if (SimpleViewPagerActivity.bottom_Thumb.getVisibility() == View.VISIBLE) {
						SimpleViewPagerActivity.bottom_Thumb
								.setAnimation(AnimationUtils.loadAnimation(
										SimpleViewPagerActivity.context,
										R.anim.hide_toolbar));
						SimpleViewPagerActivity.bottom_Thumb
								.setVisibility(View.INVISIBLE);
					}
				}
			}
			return true;
		}
	}

	/**
	 * Sets the static limit shared by every instance; it affects the next zoomTo and maxZoomTo
	 * calls.
	 */
	public static void setmMaxScale(float mMaxScale) {
		ScaleImageView.requestShowMaxScale = mMaxScale;
	}
	

	/**
	 * player stays null until an image bitmap is set or an audio link plays. Reset also drops a
	 * stream still buffering, so it does not start afterwards.
	 */
	public static void stopAudio() {
		if (player!=null){
			player.reset();
		}
	}

}

/*
 * Displays a bitmap through an image matrix that starts fitted and centred, and lets the user
 * pinch to zoom, drag to pan and double-tap to switch between the fitted scale and
 * requestShowMaxScale. Each touch passes through onTouchEvent, which feeds the GestureDetector and
 * then applies zoomTo and cutting to the shared mMatrix, so every change is clamped and pushed
 * with setImageMatrix. While the image is zoomed, the static PreViewActivity.myPager is held in a
 * fake drag, which is released near the fitted scale. A confirmed single tap toggles the
 * activity's header, footer or thumbnail strip, and a Handler hides them again after TIMEOUT.
 * initialize needs mContext already set, and setFrame relies on the intrinsic size that initialize
 * records.
 */
package fensatec.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fensatec.android.cache.Cache;
import fensatec.android.objects.Link;
import fensatec.android.show.PreViewActivity;
import fensatec.android.show.WebViewActivity;
import fensatec.android.video.FullscreenDemoActivity;

import java.util.ArrayList;

import sapbao.android.forbes.R;

/**
 * Implements OnTouchListener only so initialize can register itself; the zoom and pan logic lives
 * in onTouchEvent.
 */
public class ScaleImageViewPreview extends ImageView implements View.OnTouchListener {
	/**
	 * Drawable's intrinsic size, captured in initialize; setFrame fits it to the view and cutting
	 * uses it to size the scaled image.
	 */
	private int mIntrinsicWidth;

	private int mIntrinsicHeight;

	/**
	 * The single image matrix; every zoom and pan is post-concatenated onto it in view
	 * coordinates, so its scale and translation entries describe the current display.
	 */
	private Matrix mMatrix;

	private GestureDetector gestureDetector;
	private boolean isScaling;
	private boolean isDoubleTap;

	/**
	 * Finger spacing at the last pinch event, so each ACTION_MOVE scales only by the change since
	 * the previous one.
	 */
	private float mPrevDistance;
	/**
	 * Last single-finger position, used both as the anchor for pan deltas and as the spot a second
	 * tap must land within 30 px of to count as a double tap.
	 */
	private int mPrevMoveX;
	private int mPrevMoveY;
	/**
	 * Milliseconds, since it is added to System.currentTimeMillis when testing for a double tap.
	 */
	private int DOUBLE_TAP_SECOND = 400;
	/**
	 * Fitted scale computed in setFrame; zoomTo refuses to go below it, and maxZoomTo treats being
	 * within 0.1 of it as unzoomed.
	 */
	private float mMinScale;
	private float mScale;
	/** 最大限に表示するサイズ
	 * 現状ではと画像のサイズの２倍 */
	public static float MAX_SCALE = 2.0f;
	/**
	 * Scratch buffer refilled by each getValue call.
	 */
	private final float[] mMatrixValues = new float[9];
	private int mDoubleTapX;
	private int mDoubleTapY;

	/**
	 * Time of the last single-finger down; it starts at 0, so the first tap can never pass the 400
	 * ms double-tap test.
	 */
	private long mLastTime = 0;
	
	String TAG = "ScaleImageView";
	
	private boolean isSetImage = false;
	/**
	 * Set by zoomTo when it applies a zoom and cleared when it rejects one; maxZoomTo reads it to
	 * decide whether to start a fake drag.
	 */
	private boolean isZoomBig = false;
	/**
	 * Set when a tap hits a link region, so onSingleTapConfirmed leaves the toolbars alone.
	 */
	private boolean isInteractive = false;
	Paint paint;
	
	/** ズームした最大サイズを指定 */
	public static float requestShowMaxScale = 1.2f;
	
	/**
	 * Called from each constructor and from setImageBitmap, so a new bitmap gets a fresh identity
	 * matrix and its own intrinsic size. The touch listener is registered only when a drawable
	 * exists; without one, the intrinsic sizes keep their previous values.
	 */
	private void initialize() {
		sp= mContext.getSharedPreferences("MyFileRef", Context.MODE_PRIVATE);
		gestureDetector = new GestureDetector(new MyGestureDetector());
		
		setScaleType(ScaleType.MATRIX);
		mMatrix = new Matrix();
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			mIntrinsicWidth = drawable.getIntrinsicWidth();
			mIntrinsicHeight = drawable.getIntrinsicHeight();
			setOnTouchListener(this);
		}
		Log.d(TAG, "init");
	}

	
	/**
	 * Runs on each layout pass and fits the whole image inside the view, using r and b as the
	 * available width and height, then centres it on the spare axis. Example: a 1000x2000 image
	 * with r=500 and b=800 first gets 0.5, but 2000*0.5=1000 exceeds 800, so the scale becomes 0.4
	 * and paddingWidth is (500-400)/2=50. The result becomes mMinScale, the floor for later zooms.
	 */
	protected boolean setFrame(int l, int t, int r, int b) {
		Log.d(TAG, "setFrame(int l, int t, int r, int b)");
		final Matrix matrix = this.mMatrix;
		matrix.reset();

		int paddingHeight = 0;
		this.mScale = ((float) r / (float) this.mIntrinsicWidth);

		int paddingWidth = 0;
		if ((this.mIntrinsicHeight * this.mScale) > b) {
			this.mScale = ((float) b / (float) this.mIntrinsicHeight);
			paddingWidth = (r - (int) (this.mIntrinsicWidth * this.mScale)) / 2;
			matrix.postScale(this.mScale, this.mScale);
		} else {
			matrix.postScale(this.mScale, this.mScale);
			paddingHeight = (b - (int) (this.mIntrinsicHeight * this.mScale)) / 2;
		}
		matrix.postTranslate(paddingWidth, paddingHeight);
		setImageMatrix(matrix);

		this.mMinScale = this.mScale;
		return super.setFrame(l, t, r, b);
	}

	
	protected float getValue(Matrix matrix, int whichValue) {
		Log.d(TAG, "getValue(Matrix matrix, int whichValue)");
		matrix.getValues(this.mMatrixValues);
		return this.mMatrixValues[whichValue];
	}

	
	
	/**
	 * Reads MSCALE_X only; that is the whole scale because every postScale here is uniform.
	 */
	protected float getScale() {
		
		Log.d(TAG, "setFrame(int l, int t, int r, int b)");
		return getValue(this.mMatrix, Matrix.MSCALE_X);
	}

	
	protected float getTranslateX() {
		Log.d(TAG, "getTranslateX()");
		return getValue(this.mMatrix, Matrix.MTRANS_X);
	}

	
	protected float getTranslateY() {
		Log.d(TAG, "getTranslateY()");
		return getValue(this.mMatrix, Matrix.MTRANS_Y);
	}

	
	/**
	 * Double-tap toggle. If the image sits more than 0.1 above the fitted scale, it zooms back to
	 * mMinScale and ends any fake drag. Otherwise it zooms by requestShowMaxScale/getScale()
	 * around the tapped point and starts a fake drag if zoomTo accepted it. Example: a fitted and
	 * current scale of 0.4 gives a factor of 1.2/0.4=3. If mMinScale is already above
	 * requestShowMaxScale, the zoom-in factor is below 1 and zoomTo rejects it as under the floor.
	 */
	protected void maxZoomTo(int x, int y) {
		
		Log.d(TAG, "maxZoomTo(int x, int y)");
		if ((this.mMinScale != getScale() ) 
				&& ((getScale()-mMinScale) > 0.1f )){
			float scale = this.mMinScale / getScale();
			Log.d(TAG ,"dev...maxZoomTo("+x+","+y+"), scale1="+scale);
			zoomTo(scale, x , y);
			// Exceptions from the static pager, including a null one, are printed and ignored, so
			// the zoom still stands.
			try{
				if(PreViewActivity.myPager.isFakeDragging())
					PreViewActivity.myPager.endFakeDrag();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else {
			float scale = requestShowMaxScale / getScale();
			Log.d(TAG,"dev...maxZoomTo("+x+","+y+"), scale2="+scale);
			zoomTo(scale, x, y);
			try{
				if(isZoomBig){
					if(!PreViewActivity.myPager.isFakeDragging())
						PreViewActivity.myPager.beginFakeDrag();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Multiplies the current scale by scale and moves the point (x, y) to the view centre. The
	 * call is rejected when the result would drop below mMinScale (with a small tolerance for
	 * float rounding) or, when zooming in, exceed requestShowMaxScale. A rejection leaves the
	 * matrix untouched and clears isZoomBig.
	 */
	protected void zoomTo(float scale, int x, int y) {
		Log.d(TAG, "zoomTo(float scale:"+scale
				+ ", isScaling="+isScaling+"),minScale="+mMinScale+" scale-mMinScale="+(scale-mMinScale));
		if (getScale() * scale < this.mMinScale - 0.00001) {
			isZoomBig = false;
			return;
		} else if ((scale >= 1.0) && (getScale() * scale > requestShowMaxScale)) {
			isZoomBig = false;
			return;
		}
		
		// Scaling about the origin and then shifting by -(s-1)*W/2 keeps the view centre fixed;
		// the next shift moves x to the centre. Example: with W=400, x=300 and s=3, the point 300
		// becomes 900, then 500, then 500-300=200, the centre.
		this.mMatrix.postScale(scale, scale);
		this.mMatrix.postTranslate(-(getWidth() * scale - getWidth()) / 2,
				-(getHeight() * scale - getHeight()) / 2);
		this.mMatrix.postTranslate(-(x - getWidth() / 2) * scale, 0);
		this.mMatrix.postTranslate(0, -(y - getHeight() / 2) * scale);
		setImageMatrix(this.mMatrix);
		isZoomBig = true;
	}

	
	/**
	 * Clamps the translation so a scaled image wider or taller than the view leaves no gap at
	 * either edge, and centres it on any axis where it is smaller. On a smaller axis, the first
	 * two checks pin the offset to 0, then the last step adds half the gap: with a view width of
	 * 400 and a scaled width of 300, the offset ends at 50. It finishes with setImageMatrix, which
	 * the pan code relies on.
	 */
	public void cutting() {
		Log.d(TAG, "cutting()");
		int cuttingWidth = (int) (this.mIntrinsicWidth * getScale());
		int cuttingHeight = (int) (this.mIntrinsicHeight * getScale());
		if (getTranslateX() < -(cuttingWidth - getWidth())) {
			this.mMatrix.postTranslate(-(getTranslateX() + cuttingWidth
					- getWidth()), 0);
		}
		if (getTranslateX() > 0) {
			this.mMatrix.postTranslate(-getTranslateX(), 0);
		}
		if (getTranslateY() < -(cuttingHeight - getHeight())) {
			this.mMatrix.postTranslate(0, -(getTranslateY() + cuttingHeight
					- getHeight()));
		}
		if (getTranslateY() > 0) {
			this.mMatrix.postTranslate(0, -getTranslateY());
		}
		if (cuttingWidth < getWidth()) {
			this.mMatrix.postTranslate((getWidth() - cuttingWidth) / 2, 0);
		}
		if (cuttingHeight < getHeight()) {
			this.mMatrix.postTranslate(0, (getHeight() - cuttingHeight) / 2);
		}

		setImageMatrix(this.mMatrix);
	}

	
	private float distance(float x0, float x1, float y0, float y1) {
		Log.d(TAG, "distance(float x0, float x1, float y0, float y1)");
		float x = x0 - x1;
		float y = y0 - y1;
		return (float) Math.sqrt(x * x + y * y);
	}

	
	/**
	 * View diagonal, used to turn the change in finger spacing into a size-independent zoom step.
	 */
	private float dispDistance() {
		Log.d(TAG, "dispDistance()");
		return (float) Math.sqrt(getWidth() * getWidth() + getHeight()* getHeight());
	}
	
	
	public ScaleImageViewPreview(Context context) {
		super(context);
		mContext = context;
		initialize();
	}

	public ScaleImageViewPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}

	/**
	 * Re-runs initialize so the intrinsic size and matrix match the new bitmap.
	 */
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		initialize();
		this.isSetImage = true;
		
		paint = new Paint();
		paint.setColor( Color.argb( 50, 255, 0, 0 ) );
		paint.setStrokeWidth( 10 );
	}

	/**
	 * The gesture detector sees every event first so single-tap confirmation works, and returning
	 * true keeps this view receiving the rest of the gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);

		int touchCount = event.getPointerCount();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
			// A second finger starts a pinch; its spacing is the baseline for the first move.
			if (touchCount >= 2) {
				float distance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));

				this.mPrevDistance = distance;
				this.isScaling = true;

			} else {
				// A down within 400 ms of the previous one and less than 30 px (summed x and y
				// distance) from the last recorded position marks a double tap; the zoom itself
				// waits for the up.
				if (System.currentTimeMillis() <= this.mLastTime
						+ this.DOUBLE_TAP_SECOND
						&& 30 > Math.abs(this.mPrevMoveX - event.getX())
								+ Math.abs(this.mPrevMoveY - event.getY())) {
					this.isDoubleTap = true;
					this.mDoubleTapX = (int) event.getX();
					this.mDoubleTapY = (int) event.getY();
				}
				this.mLastTime = System.currentTimeMillis();
				this.mPrevMoveX = (int) event.getX();
				this.mPrevMoveY = (int) event.getY();
			}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
			// The pinch ends only when one pointer or none remains. Lifting one of two fingers
			// therefore keeps isScaling set, and later single-finger moves neither pan nor zoom
			// until the last finger is up.
			if (event.getPointerCount() <= 1) {
				this.isScaling = false;
				if (this.isDoubleTap) {
					
					hide();
					// The up must also fall within 30 px of the second down, so a tap that turned
					// into a drag does not toggle the zoom.
					if (30 > Math.abs(this.mDoubleTapX - event.getX())
							+ Math.abs(this.mDoubleTapY - event.getY())) {
						maxZoomTo(this.mDoubleTapX, this.mDoubleTapY);
						cutting();
					}
				}
			}
			this.isDoubleTap = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (touchCount >= 2 && this.isScaling) {
				float distance = distance(event.getX(0), event.getX(1), 
						event.getY(0), event.getY(1));

				// The spacing change over the diagonal, plus one, is squared: spreading by 50 px
				// on a 1000 px diagonal gives 1.05^2 = 1.1025, and pinching by 50 px gives 0.95^2
				// = 0.9025. The zoom is centred on the view, not between the fingers.
				float scale = (distance - this.mPrevDistance)/ dispDistance(); 
				this.mPrevDistance = distance;
				if (scale >= 0) {
					scale += 1;
					scale = scale * scale;
				} else {
					scale += 1;
					scale = scale * scale;
				}
				zoomTo(scale, getWidth() / 2, getHeight() / 2); //get point on middle of screen
				cutting();
				try{
					
					// Above mMinScale+0.05 the pager is held in a fake drag; nearer the fitted
					// scale it is released.
					float scalePostionNearZoom = this.mMinScale + 0.05f;
					if (getScale() > scalePostionNearZoom) {
						if (!PreViewActivity.myPager.isFakeDragging())
							PreViewActivity.myPager.beginFakeDrag();
					} else {
						if (PreViewActivity.myPager.isFakeDragging())
							PreViewActivity.myPager.endFakeDrag();
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} else if (!this.isScaling) {
				
				// Pan: the matrix moves by the finger's own displacement since the last event,
				// then cutting clamps and applies it.
				int distanceX = this.mPrevMoveX - (int) event.getX();
				int distanceY = this.mPrevMoveY - (int) event.getY();
				this.mPrevMoveX = (int) event.getX();
				this.mPrevMoveY = (int) event.getY();

				this.mMatrix.postTranslate(-distanceX, -distanceY);
				cutting();
			}
			break;
		}
		
		return true;
	}

	/**
	 * Registered in initialize, it returns whatever View.onTouchEvent returns. When that is false,
	 * as for a view that is neither clickable nor long-clickable, dispatch goes on to this class's
	 * onTouchEvent; a true result would skip it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * Finds the first link in Cache.listLinks entry viTri whose rectangle, divided by Cache.tyle,
	 * shifted right by half the drawable's intrinsic width and mapped through mMatrix, contains
	 * (x, y). A hit sets isInteractive and acts by type: 1 opens FullscreenDemoActivity with the
	 * href, and 2 does nothing. Any other type opens WebViewActivity when external is 1, or else
	 * moves the pager to the href page number halved by integer division, so 7 and 8 both go to
	 * item 3 and 4 respectively.
	 */
	private void pageDauTien(int viTri,float x, float y){
		isInteractive = false;
		ArrayList<Link> listLinks = Cache.listLinks.get(viTri);
		if(listLinks != null){
			for(Link link:listLinks){
				if(link == null) continue;
				
				int W = getDrawable().getIntrinsicWidth()/2;
				
				float[] pts1 = { link.getX()/ Cache.tyle + W, link.getY()/ Cache.tyle };
				mMatrix.mapPoints(pts1);
				float[] pts2 = { (link.getX()+link.getWidth())/ Cache.tyle + W, 
						(link.getY()+link.getHeight())/ Cache.tyle };
				mMatrix.mapPoints(pts2);
				
				if(x >= pts1[0] && x<=pts2[0] && y>=pts1[1] && y<=pts2[1]){
					isInteractive = true;
					if(link.getType() == 1){
						
						Intent i =new Intent(mContext, FullscreenDemoActivity.class);
						i.putExtra("isHrefOnline", true);
						i.putExtra("url", link
								.getHref());
						mContext.startActivity(i);
							
					} else if(link.getType() == 2)
					{

							return;
							
					} else {
						if(link.getExternal() == 1){
							Intent webViewActivity = new Intent(mContext, WebViewActivity.class);
							webViewActivity.putExtra("url", link.getHref());
							mContext.startActivity(webViewActivity);
						} else {
							try {
								if(PreViewActivity.myPager.ismFakeDragging())
									PreViewActivity.myPager.endFakeDrag();
								int toPage = Integer.parseInt(link.getHref());
								if(toPage % 2 ==0){
									toPage = toPage / 2;
								} else {
									toPage = toPage / 2;
								}
								PreViewActivity.myPager.setCurrentItem(toPage , true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Same hit test and actions as pageDauTien, but it reads entry viTri*2-1 and applies no
	 * half-width shift to the link rectangle.
	 */
	private void pageCuoiCung(int viTri, float x, float y){

		isInteractive = false;
		ArrayList<Link> listLinks = Cache.listLinks.get(viTri*2-1);
		
		if(listLinks != null){
			for(Link link:listLinks){
				
				if(link == null) continue;
				float[] pts1 = { link.getX()/ Cache.tyle, link.getY()/ Cache.tyle };
				mMatrix.mapPoints(pts1);
				float[] pts2 = { (link.getX()+link.getWidth())/ Cache.tyle, 
						(link.getY()+link.getHeight())/ Cache.tyle };
				mMatrix.mapPoints(pts2);
				
				if(x >= pts1[0] && x<=pts2[0] && y>=pts1[1] && y<=pts2[1]){
					
					isInteractive = true;
					if(link.getType() == 1){
						
						Intent i =new Intent(mContext, FullscreenDemoActivity.class);
						i.putExtra("isHrefOnline", true);
						i.putExtra("url", link
								.getHref());
						mContext.startActivity(i);
					} else if(link.getType() == 2)
					{
							return;
					} else {
						if(link.getExternal() == 1){
							Intent webViewActivity = new Intent(mContext, WebViewActivity.class);
							webViewActivity.putExtra("url", link.getHref());
							mContext.startActivity(webViewActivity);
						} else {
							try {
								if(PreViewActivity.myPager.ismFakeDragging())
									PreViewActivity.myPager.endFakeDrag();
								int toPage = Integer.parseInt(link.getHref());
								if(toPage % 2 ==0){
									toPage = toPage / 2;
								} else {
									toPage = toPage / 2;
								}
								PreViewActivity.myPager.setCurrentItem(toPage , true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Runs both lookups in turn; pageCuoiCung doubles its argument again, so viTri=3 reads entries
	 * 6 and then 9. pageCuoiCung resets isInteractive first, so afterwards the flag reflects only
	 * the second lookup.
	 */
	private void pageGiua(int viTri, float x, float y){
		pageDauTien(viTri*2, x, y);
		pageCuoiCung(viTri*2 - 1, x, y);
		
	}
	
	/**
	 * Schedules hide after TIMEOUT on the handler created with this view.
	 */
	private void hideToolBar() {
		handler.postDelayed(runnable, TIMEOUT);
	}
	
	/**
	 * Static, so the new zoom ceiling applies to every instance from the next zoomTo check.
	 */
	public static void setmMaxScale(float mMaxScale) {
		ScaleImageViewPreview.requestShowMaxScale = mMaxScale;
	}
	
	
	private SharedPreferences sp;
	private Context mContext;
	/**
	 * Handles confirmed single taps, which the GestureDetector reports only once a double tap has
	 * been ruled out.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			
			// Taps are ignored after a link hit or before the pager exists. Otherwise the handler
			// cancels the pending auto-hide, flips the shared visibility flag and applies it. With
			// typeScreen 2 (read from MyFileRef, default 0), it affects the header and thumbnail
			// strip; otherwise it affects the header and footer and hides the strip.
			if(!isInteractive && (PreViewActivity.myPager != null)){
				handler.removeCallbacks(runnable);
				PreViewActivity.isShowHeaderFooter = !PreViewActivity.isShowHeaderFooter;
				
				if(sp.getInt("typeScreen",0)==2)
				{
					if (PreViewActivity.isShowHeaderFooter) {

						if (PreViewActivity.header.getVisibility() == View.INVISIBLE) {
							Animation anim = AnimationUtils.loadAnimation(
									PreViewActivity.context, R.anim.show_toolbar);
							PreViewActivity.header.setAnimation(anim);
							PreViewActivity.header.setVisibility(View.VISIBLE);
						}
						try
						{
							if (PreViewActivity.bottom_Thumb.getVisibility() == View.INVISIBLE) {
								Animation anim = AnimationUtils.loadAnimation(
										PreViewActivity.context, R.anim.show_toolbar);
								PreViewActivity.bottom_Thumb.setAnimation(anim);
								PreViewActivity.bottom_Thumb.setVisibility(View.VISIBLE);
								// Keeps the thumbnail selection in step with the pager, guarded
								// against a position past the adapter's end.
								int currentPosition = PreViewActivity.myPager.getCurrentItem();
								if(currentPosition<PreViewActivity.myThumbGallery.getAdapter().getCount())
								{
									PreViewActivity.myThumbGallery.setSelection(currentPosition);
								}
								// Replaces any earlier listener on the gallery: a touch down
								// cancels the auto-hide and the up restarts it, and returning
								// false lets the gallery handle the touch as usual.
								PreViewActivity.myThumbGallery.setOnTouchListener(new View.OnTouchListener() {

									@Override
									public boolean onTouch(View v, MotionEvent event) {
										if( !isInteractive)
											switch (event.getAction()) {

										case MotionEvent.ACTION_DOWN:
											try
											{
												handler.removeCallbacks(runnable);
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}
											Log.d("TOUCH", "DOWN...");
											break;

										case MotionEvent.ACTION_MOVE:
											Log.d("TOUCH", "MOVE...");
											break;

										case MotionEvent.ACTION_UP:
											Log.d("TOUCH", "UP...");
											hideToolBar();
											break;

										case MotionEvent.ACTION_CANCEL:
											Log.d("TOUCH", "CANCEL...");
											break;

										case MotionEvent.ACTION_OUTSIDE:
											Log.d("TOUCH", "OUTSIDE...");
											break;

										default:
											break;
									}

									return false;
									}
								});
							}
						}
						catch(Exception e1)
						{
							e1.printStackTrace();
						}

						hideToolBar();
					}
					else {
						if (PreViewActivity.header.getVisibility() == View.VISIBLE) {
							Animation anim = AnimationUtils.loadAnimation(
									PreViewActivity.context, R.anim.hide_toolbar);
							PreViewActivity.header.setAnimation(anim);
							PreViewActivity.header.setVisibility(View.INVISIBLE);
						}
						if (PreViewActivity.bottom_Thumb.getVisibility() == View.VISIBLE) {
							Animation anim = AnimationUtils.loadAnimation(
									PreViewActivity.context, R.anim.hide_toolbar);
							PreViewActivity.bottom_Thumb.setAnimation(anim);
							PreViewActivity.bottom_Thumb.setVisibility(View.INVISIBLE);
						}
					}

				}
				else
				{
					if (PreViewActivity.isShowHeaderFooter) {
						
						if (PreViewActivity.header != null) {
							Animation anim = AnimationUtils.loadAnimation(
									PreViewActivity.context, R.anim.show_toolbar);
							PreViewActivity.header.setAnimation(anim);
							PreViewActivity.header.setVisibility(View.VISIBLE);
						}
						if (PreViewActivity.footer != null) {
							Animation anim = AnimationUtils.loadAnimation(
									PreViewActivity.context, R.anim.show_toolbar);
							PreViewActivity.footer.setAnimation(anim);
							PreViewActivity.footer.setVisibility(View.VISIBLE);
						}
						if (PreViewActivity.bottom_Thumb.getVisibility() == View.VISIBLE) {
							Animation anim = AnimationUtils.loadAnimation(
									PreViewActivity.context, R.anim.hide_toolbar);
							PreViewActivity.bottom_Thumb.setAnimation(anim);
							PreViewActivity.bottom_Thumb.setVisibility(View.INVISIBLE);
						}
						hideToolBar();
					}
					else {
						
						if (PreViewActivity.header != null) {
							Animation anim = AnimationUtils.loadAnimation(
									PreViewActivity.context, R.anim.hide_toolbar);
							PreViewActivity.header.setAnimation(anim);
							PreViewActivity.header.setVisibility(View.INVISIBLE);
						}
						if (PreViewActivity.footer != null) {
							Animation anim = AnimationUtils.loadAnimation(
									PreViewActivity.context, R.anim.hide_toolbar);
							PreViewActivity.footer.setAnimation(anim);
							PreViewActivity.footer.setVisibility(View.INVISIBLE);
						}
					}
				}
				
				
				
			}
			return true;
		}
	}
	
	
	/**
	 * Delay in milliseconds before the runnable hides the bars.
	 */
	private static final int TIMEOUT = 6000;
	/**
	 * Created with the view, so it posts to the looper of the thread that built it.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			hide();
		}
	};

	/*
	 * Hides header and footer bottom
	 */
	private void hide() {

		// Clears the flag first so the next single tap shows the bars again; which views are
		// hidden follows the same typeScreen split as onSingleTapConfirmed.
		PreViewActivity.isShowHeaderFooter = false;
		if(sp.getInt("typeScreen",0)==2)
		{
			if(PreViewActivity.header.getVisibility()== View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(
						PreViewActivity.context, R.anim.hide_toolbar);
				PreViewActivity.header.setAnimation(anim);
				PreViewActivity.header.setVisibility(View.INVISIBLE);
			}
			if(PreViewActivity.bottom_Thumb.getVisibility()== View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(
						PreViewActivity.context, R.anim.hide_toolbar);
				PreViewActivity.bottom_Thumb.setAnimation(anim);
				PreViewActivity.bottom_Thumb.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			if (PreViewActivity.header.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(
						PreViewActivity.context, R.anim.hide_toolbar);
				PreViewActivity.header.setAnimation(anim);
				PreViewActivity.header.setVisibility(View.INVISIBLE);
			}
			
			if (PreViewActivity.footer.getVisibility() == View.VISIBLE) {
				Animation anim = AnimationUtils.loadAnimation(
						PreViewActivity.context, R.anim.hide_toolbar);
				PreViewActivity.footer.setAnimation(anim);
				PreViewActivity.footer.setVisibility(View.INVISIBLE);
			}
		}
	}
}

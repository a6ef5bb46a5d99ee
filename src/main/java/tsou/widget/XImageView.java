/*
 * An ImageView that fetches a picture by URL through the shared Universal Image Loader and shows
 * it as either the image or the background, with optional fade-in, circle or rounded-corner
 * clipping, and height scaled from width. Each load call sets mTask and the zoom/show flags, then
 * loadImage builds an absolute URL and passes this view as the listener. onLoadingComplete stores
 * the bitmap and posts run() to the view's handler, where the drawable is actually set. If the
 * view is detached, onAttachedToWindow posts it later, and isPost keeps it from being posted
 * twice. A failed load makes the view tap-to-retry, and with isZoom local drawables and resources
 * take the same completion path.
 */
package tsou.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import tsou.lib.R;
import tsou.lib.base.TsouApplication;

@SuppressLint("DefaultLocale")
public class XImageView extends ImageView implements ImageLoadingListener,
		View.OnClickListener, Runnable {
	/**
	 * One loader for the whole process; loadImage asks the application object to initialise it the
	 * first time it is found uninitialised.
	 */
	private static final ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * The two mTask values; onLoadingStarted and run treat any value other than TASK_IMAGE,
	 * including the initial 0, as the background.
	 */
	private final int TASK_IMAGE = 1;
	private final int TASK_BACKGROUND = 2;
	private boolean isAnimation = true;
	/**
	 * setImageURL8 sets decoding options on this builder, so every later build from it carries
	 * those options.
	 */
	private DisplayImageOptions.Builder mBulider = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisc(true);
	private DisplayImageOptions mDefaultOptions = mBulider.build();
	private int mTask = 0;
	// true--按照宽度比例拉伸
	private boolean isZoom = false;
	private String mUrl;
	/**
	 * Last bitmap delivered; run() displays it and onMeasure takes its aspect ratio while isZoom
	 * is set.
	 */
	private Bitmap mLoadedImage;
	private OnClickListener mOnClickListener;
	// true--按照圆形显示
	private boolean isRound = false;

	// true--按照圆角显示
	private boolean isRoundCorner;
	/**
	 * A nonzero value from XML overrides all four corner radii and turns isRoundCorner on.
	 */
	private float radii;
	private float radiiTopLeft;
	private float radiiTopRight;
	private float radiiBottomLeft;
	private float radiiBottomRight;
	/**
	 * Colour of the border ring drawn in onDraw when isRound is set.
	 */
	private int mRoundColor = Color.BLACK;
	/**
	 * true--加载完成后显示图片
	 */
	private boolean isShowImage = true;

	public XImageView(Context context) {
		this(context, null);
	}

	public XImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.XImageView);
		isZoom = typedArray.getBoolean(R.styleable.XImageView_isZoom, false);
		isAnimation = typedArray.getBoolean(R.styleable.XImageView_isAnimation, true);
		isRound = typedArray.getBoolean(R.styleable.XImageView_isRound, false);
		isRoundCorner = typedArray.getBoolean(R.styleable.XImageView_isRoundCorner, false);
		isShowImage = typedArray.getBoolean(R.styleable.XImageView_isShowImage, true);
		mRoundColor = typedArray.getColor(R.styleable.XImageView_roundColor, mRoundColor);
		radii = typedArray.getFloat(R.styleable.XImageView_radii, 0);
		radiiTopLeft = typedArray.getFloat(R.styleable.XImageView_radiiTopLeft, 0);
		radiiTopRight = typedArray.getFloat(R.styleable.XImageView_radiiTopRight, 0);
		radiiBottomLeft = typedArray.getFloat(R.styleable.XImageView_radiiBottomLeft, 0);
		radiiBottomRight = typedArray.getFloat(R.styleable.XImageView_radiiBottomRight, 0);
		mZoomSize = typedArray.getFloat(R.styleable.XImageView_zoomSize, 0);
		typedArray.recycle();
		if (0 != radii) {
			radiiBottomLeft = radiiBottomRight = radiiTopLeft = radiiTopRight = radii;
			isRoundCorner = true;
		}

		// The superclass constructor runs before isZoom is read, so a drawable from XML was set
		// the plain way; setting it again sends it through the zoom path.
		if (isZoom && null != getDrawable()) {
			setImageDrawable(getDrawable());
		}
		if (isRound || isRoundCorner) {
			invalidate();
		}
		// With isShowImage off from XML, any drawable is removed at once.
		if (!isShowImage) {
			super.setImageDrawable(null);
		}
	}

	/**
	 * 设置是否为圆形显示
	 * 
	 * @deprecated
	 * @param isRound
	 */
	@Deprecated
	public void setRound(boolean isRound) {
		this.isRound = isRound;
	}
	
	/**
	 * 设置圆形边框颜色
	 * 
	 * @deprecated
	 * @param mRoundColor
	 */
	@Deprecated
	public void setRoundColor(int mRoundColor) {
		this.mRoundColor = mRoundColor;
	}
	
	/**
	 * 设置是否为圆形显示
	 * 
	 * @param isRound
	 * @param roundColor
	 */
	public void setRound(boolean isRound, int roundColor) {
		this.isRound = isRound;
		this.mRoundColor = roundColor;
	}

	/**
	 * 设置是否为圆角显示
	 * 
	 * @param isRoundCorner
	 */
	public void setRoundCorner(boolean isRoundCorner) {
		this.isRoundCorner = isRoundCorner;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Clipping happens before super.onDraw so the picture is cut to shape, and the border is
		// drawn afterwards so it sits on top.
		float h = getHeight();
		float w = getWidth();
		float x = w / 2;
		float y = h / 2;
		if (isRound) {
			Path clipPath = new Path();
			// Radius is half the shorter side: a 200x100 view gets a circle centred at (100,50)
			// with radius 50.
			clipPath.addCircle(x, y, Math.min(x, y), Path.Direction.CW);
			canvas.clipPath(clipPath);
		} else if (isRoundCorner) {
			try {
				Path clipPath = new Path();
				RectF rect = new RectF(0, 0, w, h);
				// Each vertical radius is the horizontal one scaled by h/w: with w=200, h=100 and
				// radiiTopLeft=20 the corner is 20 wide and 10 tall, so corners follow the view's
				// aspect.
				float topLeftY = radiiTopLeft / w * h;
				float topRightY = radiiTopRight / w * h;
				float bottomLeftY = radiiBottomLeft / w * h;
				float bottomRightY = radiiBottomRight / w * h;
				// Android reads these (x,y) pairs clockwise from top-left: top-left, top-right,
				// bottom-right, bottom-left.
				clipPath.addRoundRect(rect, new float[] { radiiTopLeft,
						topLeftY, radiiTopRight, topRightY, radiiBottomRight,
						bottomRightY, radiiBottomLeft, bottomLeftY },
						Path.Direction.CW);
				canvas.clipPath(clipPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDraw(canvas);
		if (isRound) {
			Paint p = new Paint();
			p.setColor(mRoundColor);
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.STROKE);
			// The circular clip set above is still active, so only the inner half of this 10-pixel
			// stroke is visible.
			p.setStrokeWidth(10);
			canvas.drawCircle(x, y, Math.min(x, y), p);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// The drawable becomes a bitmap and goes through onLoadingComplete, so it is shown later
		// via the posted run() and sizes the view in onMeasure.
		if (isZoom) {
			mTask = TASK_IMAGE;
			onLoadComplete(drawable);
		} else {
			super.setImageDrawable(drawable);
		}
	}

	@Override
	public void setImageResource(int resid) {
		if (isZoom) {
			mTask = TASK_IMAGE;
			onLoadComplete(resid);
		} else {
			super.setImageResource(resid);
		}
	}
	@Override
	public void setBackgroundDrawable(Drawable bg) {
		if (isZoom) {
			mTask = TASK_BACKGROUND;
			onLoadComplete(bg);
		} else {
			super.setBackgroundDrawable(bg);
		}
	}
	public void setAnimation(boolean isAnimation) {
		this.isAnimation = isAnimation;
	}

	public void setImageURL(String url) {
		setImageURL(url, isZoom);
	}
	public void setImageURL8(String url) {
		setImageURL8(url, isZoom);
	}
	public void setImageURL8(String url, boolean isZoom) {
		// Decodes at full size (sample size 1) in ARGB_8888 and leaves isShowImage as it was.
		mTask = TASK_IMAGE;
		this.isZoom = isZoom;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		loadImage(url, mBulider.bitmapConfig(Bitmap.Config.ARGB_8888).decodingOptions(options).build());
	}

	/**
	 * 
	 * @param url
	 * @param isZoom
	 *            true--按照宽度来拉伸图片显示
	 */
	public void setImageURL(String url, boolean isZoom) {
		setImageURL(url, isZoom, true);
	}
	/**
	 * 
	 * @param url
	 * @param isZoom
	 *            true--按照宽度来拉伸图片显示
	 */
	public void setImageURL(String url, boolean isZoom, @Deprecated boolean isCacheInMemory) {
		mTask = TASK_IMAGE;
		// Keeps the current isShowImage value, unlike the four-argument overload.
		loadImage(url, isZoom, isCacheInMemory, isShowImage);
	}
	/**
	 * @param url
	 * @param isZoom
	 *            true--按照宽度来拉伸图片显示
	 * @param isCacheInMemory
	 *            是否缓存到内存,已废弃 
	 * @param isShowImageComplete
	 *            加载完成是否显示
	 */
	public void setImageURL(String url, boolean isZoom, @Deprecated boolean isCacheInMemory, boolean isShowImageComplete) {
		
		mTask = TASK_IMAGE;
		loadImage(url, isZoom, isCacheInMemory, isShowImageComplete);
	}
	
	

	public void setBackgroundURL(String url) {
		setBackgroundURL(url, isZoom);
	}

	/**
	 * 
	 * @param url
	 * @param isZoom
	 *            true--按照宽度来拉伸图片显示
	 */
	public void setBackgroundURL(String url, boolean isZoom) {
		setBackgroundURL(url, isZoom, true);
	}
	/**
	 * 
	 * @param url
	 * @param isZoom
	 *            true--按照宽度来拉伸图片显示
	 */
	public void setBackgroundURL(String url, boolean isZoom, @Deprecated boolean isCacheInMemory) {
		mTask = TASK_BACKGROUND;
		loadImage(url, isZoom, isCacheInMemory, isShowImage);
	}

	
	/**
	 * @param url
	 * @param isZoom
	 *            true--按照宽度来拉伸图片显示
	 * @param isCacheInMemory
	 *            是否缓存到内存,已废弃
	 * @param isShowBackground
	 *            加载完成是否显示
	 */
	public void setBackgroundURL(String url, boolean isZoom,
			boolean isCacheInMemory, boolean isShowBackground) {
		mTask = TASK_BACKGROUND;
		loadImage(url, isZoom, isCacheInMemory, isShowBackground);
	}

	private void loadImage(String url, boolean isZoom, boolean isCacheInMemory, boolean isShowImage) {
		// Both flags are read later, isZoom by onMeasure and isShowImage by run, once the bitmap
		// arrives.
		this.isZoom = isZoom;
		this.isShowImage = isShowImage;
		loadImage(url, mDefaultOptions);
	}
	private void loadImage(String url, DisplayImageOptions option) {
		// relative paths are resolved against the upload server
		mUrl = url != null && (url.toLowerCase().startsWith("http://")
				|| url.toLowerCase().startsWith("https://")) ? url
				: "http://files.example/upload/" + url;
		if (!mImageLoader.isInited()) {
			TsouApplication.sTsouApplication.initImageLoader(getContext());
		}
		// Results come back through the ImageLoadingListener methods below, with this view as the
		// listener.
		mImageLoader.loadImage(mUrl, option, this);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		if (mTask == TASK_IMAGE) {
			// An empty BitmapDrawable clears the old picture while the new one loads.
			super.setImageDrawable(new BitmapDrawable(getResources()));
		} else {
			super.setBackgroundDrawable(new BitmapDrawable(getResources()));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// tap to retry, unless the view is inside an AdapterView
		if (mOnClickListener == null && !(getParent() instanceof AdapterView)) {
			// The setOnClickListener override records this view as mOnClickListener, which lets
			// onLoadingComplete remove the retry handler later.
			setOnClickListener(this);
		}		
	}

	private void onLoadComplete(Bitmap loadedImage) {
		// Local images reuse the network completion path with the current mUrl.
		onLoadingComplete(mUrl, this, loadedImage);
	}

	private void onLoadComplete(Drawable drawable) {
		onLoadComplete(MyGridView.drawableToBitmap(drawable));
	}

	/**
	 * True once run() has been posted for the current bitmap; onAttachedToWindow posts only while
	 * it is false.
	 */
	private Boolean isPost = false;

	private void onLoadComplete(int resid) {
		onLoadComplete(MyGridView.drawableToBitmap(getResources().getDrawable(
				resid)));
	}
	@Override
	public void onLoadingComplete(String imageUri, View view,
			final Bitmap loadedImage) {
		// A null bitmap is ignored, so the previous image and mLoadedImage stay.
		if (loadedImage == null) {
			return;
		}
		mLoadedImage = loadedImage;
		// getHandler() is null while the view is detached. In that case onAttachedToWindow posts
		// run() later. isPost is cleared for a bitmap that arrives while detached, so that
		// onAttachedToWindow posts it.
		Handler handler = getHandler();
		synchronized (isPost) {
			if (handler != null) {
				isPost = true;
				handler.post(this);
			} else {
				isPost = false;
			}
		}
		// Only the retry listener installed on failure is removed; a listener set by the caller
		// stays.
		if (equals(mOnClickListener)) {
			setOnClickListener(null);
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Handler handler = getHandler();
		synchronized (isPost) {
			// Posts only when a bitmap has arrived and no post is pending for it.
			if (handler != null && !isPost) {
				if (mLoadedImage != null) {
					isPost = true;
					handler.post(this);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mTask == TASK_IMAGE) {
			// mUrl is already absolute, so loadImage leaves it unchanged on retry.
			setImageURL(mUrl, isZoom);
		} else {
			setBackgroundURL(mUrl, isZoom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored; a 400x300 bitmap with a 200-pixel width gives h =
		// 300*200/400 = 150. The loaded bitmap takes precedence over mZoomSize.
		if (mLoadedImage != null && isZoom) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = (int) ((float) mLoadedImage.getHeight() * w / mLoadedImage
					.getWidth());
			setMeasuredDimension(w, h);
		}else if (mZoomSize != 0) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// mZoomSize is height over width: width 300 with 0.5 gives height 150.
			int h = (int) (w * mZoomSize);
			setMeasuredDimension(w, h);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public void run() {
		// A one-second fade-in starting now, before the drawable is swapped in.
		if (isAnimation) {
			Animation animation = AnimationUtils.loadAnimation(getContext(),
					android.R.anim.fade_in);
			animation.setDuration(1000);
			animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
			startAnimation(animation);
		}

		if (mTask == TASK_IMAGE) {
			super.setImageDrawable(new BitmapDrawable(mLoadedImage));
		} else {
			super.setBackgroundDrawable(new BitmapDrawable(mLoadedImage));
		}
		// With isShowImage off the drawable is cleared right after it is set, while mLoadedImage
		// still sizes the view.
		if (!isShowImage) {
			if (mTask == TASK_IMAGE) {
				super.setImageDrawable(null);
			} else {
				super.setBackgroundDrawable(null);
			}
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		mOnClickListener = l;
	}
	@Override
	public LayoutParams getLayoutParams() {
		LayoutParams layout = super.getLayoutParams();
		// Never returns null: without params it returns fresh MATCH_PARENT ones that are not
		// stored on the view.
		if (layout == null) {
			layout = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		return layout;
	}
	/**
	 * Height-to-width ratio from XML; 0 turns this sizing off.
	 */
	private float mZoomSize = 0;

}

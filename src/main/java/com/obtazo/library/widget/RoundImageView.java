/*
 * Shows an image cut to a rounded rectangle or circle, with an optional border, at the view's
 * size. Each setter stores the source in bitmapRes; once the view has a size, cutRoundImage queues
 * this object on one background thread shared by all instances. run builds the result, or takes it
 * from the shared image cache under the key from getCacheName, then posts mainRunnable to set it
 * on the main thread. onSizeChanged recomputes the drawing rect and asks again when the size
 * differs from the last cut. With isNeedRound off, the plain ImageView setters are used.
 */
package com.obtazo.library.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Process;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtazo.library.R;
import com.obtazo.library.listener.OnSizeChangedListener;
import com.obtazo.library.manager.CacheImageManager;
import com.obtazo.library.util.CanvasUtil;
import com.obtazo.library.util.MainHandlerUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 此类具有2个功能：<br />
 * (1)图片显示为圆角<br />
 * (2)除了圆角，还有圆圈边框，边框颜色可以配置
 */
public class RoundImageView extends ForegroundImageView implements Runnable {
	// 处理图片的工作框架
	private final static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private int roundWidth;// x轴圆角半径
	private int roundHeight;// y轴圆角半径
	private int strokeWidth;
	/**是否圆角**/
	private boolean isNeedRound = true;
	/**
	 * A circle is drawn only if the view is square at cut time, unless both radii already equal
	 * half the width.
	 */
	private boolean isCircle;
	private Integer strokeColor;
	/**
	 * Source image to cut. It is written on the main thread and read by run on the pool thread.
	 */
	private Bitmap bitmapRes;
	/**
	 * Latest cut image, which mainRunnable puts on screen.
	 */
	private Bitmap bitmapResult;
	
	/**
	 * cutRoundImage does nothing while this is set. onSizeChanged and a new image clear it before
	 * asking again, so a new size or image is not skipped.
	 */
	private boolean isCreating;// 保证图片不会被并发地修改
	private int lastCutWidth;// 上一次制作图片时截的图的宽度
	private int lastCutHeight;// 上一次制作图片时截的图的高度

	/**
	 * Drawing destination, inset by strokeWidth and set in onSizeChanged.
	 */
	private final RectF rect = new RectF();
	
	private OnSizeChangedListener onSizeChangedListener;
	
	private final Runnable mainRunnable = new Runnable() {// 在主线程中处理下列的内容
		@TargetApi(21)
		@SuppressLint("NewApi")
		@Override
		public void run() {
			if(bitmapResult != null){
				RoundImageView.super.setImageDrawable(new BitmapDrawable(bitmapResult));//先把图片设置上去，不要让背景消逝
				// On API 21 and above, the same cut bitmap also becomes the mask of a ripple
				// foreground.
				if(Build.VERSION.SDK_INT >= 21){
					RoundImageView.this.setForegroundDrawable(new RippleDrawable(getResources().getColorStateList(R.color.foreground),null,new BitmapDrawable(bitmapResult)));
				}
			}
		}
	};

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ImageView.ScaleType.CENTER_CROP);// 修改为CENTER_CROP
		if(attrs != null){
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
			// Radii are -1 when the attribute is absent from XML, and 5 dp when the view is built
			// without attributes.
			roundWidth = ta.getDimensionPixelSize(R.styleable.RoundImageView_roundWidth, -1);
			roundHeight = ta.getDimensionPixelSize(R.styleable.RoundImageView_roundHeight, -1);
			strokeWidth = ta.getDimensionPixelSize(R.styleable.RoundImageView_strokeWidth, strokeWidth);
			isCircle = ta.getBoolean(R.styleable.RoundImageView_isCircle, false);
			
			if(ta.hasValue(R.styleable.RoundImageView_strokeColor))
				strokeColor = ta.getColor(R.styleable.RoundImageView_strokeColor, Color.TRANSPARENT);
			ta.recycle();
		} else {// 没有指定属性，默认5个dp
			// For example, density 2 gives radii of 10 px.
			float scale = context.getResources().getDisplayMetrics().density;
			roundWidth = (int) (5 * scale);
			roundHeight = (int) (5 * scale);
		}
		// An XML src was set by the super constructor, before isNeedRound was true, so it is cut now.
		if (getDrawable() instanceof BitmapDrawable)
			setImageDrawable(getDrawable());
	}
	
	/**
	 * 设置是否执行圆角 true 执行圆角，false 不执行圆角，默认为执行圆角
	 * 
	 * @param isNeedRound
	 */
	public void setNeedRound(boolean isNeedRound) {
		this.isNeedRound = isNeedRound;
	}

	// 此函数所传递的id必须存在，否则会报错
	@Override
	public void setImageResource(int resId) {
		if (isNeedRound) {
			releaseDrawable();
			if (resId > 0) {
				// Decoding happens here on the calling thread. If the view has no size yet, the
				// cut waits for onSizeChanged.
				bitmapRes = BitmapFactory.decodeResource(getResources(), resId);
				if (getWidth() > 0 && getHeight() > 0)
					cutRoundImage();
			} else
				bitmapRes = null;
		} else {
			super.setImageResource(resId);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (isNeedRound) {
			releaseDrawable();
			if (drawable != null) {
				// A Drawable other than a BitmapDrawable is drawn into a bitmap at its own size; one
				// without a size, such as a colour, is shown as it is, unrounded.
				bitmapRes = CanvasUtil.drawabletoBitmap(drawable);
				if (bitmapRes == null)
					super.setImageDrawable(drawable);
				else if (getWidth() > 0 && getHeight() > 0)
					cutRoundImage();
			} else
				bitmapRes = null;
		} else {
			super.setImageDrawable(drawable);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (isNeedRound) {
			// Setting the same bitmap again is ignored, so repeated calls do not restart the cut.
			if(bitmapRes != bm){
				releaseDrawable();
				bitmapRes = bm;
				if (bm != null && getWidth() > 0 && getHeight() > 0)
					cutRoundImage();
			}
		} else {
			super.setImageBitmap(bm);
		}
	}
	
	private void releaseDrawable(){
		// A cut still running is for the old image, so the new one must not wait for it.
		isCreating = false;
		bitmapResult = null;
		bitmapRes = null;
		// Clears the shown image at once, so nothing stale is displayed while the new cut runs.
		super.setImageDrawable(null);
	}

	/**
	 * 制作异形图片
	 */
	public void cutRoundImage() {
		if (!isCreating && bitmapRes != null) {// 未在制作中并且存在原图时才开始制作
			isCreating = true;
			threadPool.remove(this);//先移除、在添加！不要让调用此函数频繁的导致线程执行剩余的任务！建议加延迟
			threadPool.execute(this);
		}
	}

	/**
	 * 获取缓存图片名称
	 * 
	 * @param bitmap
	 *            原图片
	 * @return
	 */
	private String getCacheName(Bitmap bitmap) {
		// Ties a cached result to the source, the view size, the radii and the border, e.g.
		// "12345_200_200_10_10_2_null_false".
		StringBuilder sb = new StringBuilder(32);
		sb.append(bitmap.hashCode());
		sb.append("_");
		sb.append(getWidth());
		sb.append("_");
		sb.append(getHeight());
		sb.append("_");
		sb.append(roundWidth);
		sb.append("_");
		sb.append(roundHeight);
		sb.append("_").append(strokeWidth).append("_").append(strokeColor).append("_").append(isCircle);
		return sb.toString();
	}

	@Override
	public void run() {//异步执行
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);//修改线程优先级
		
		// 开始制作圆角图片
		final Bitmap source = bitmapRes;
		if (source == null) {
			isCreating = false;
			return;
		}

		int width = getWidth();
		int height = getHeight();
		// With no size yet, the flag is cleared so onSizeChanged can request the cut again.
		if (width == 0 || height == 0) {
			isCreating = false;
			return;
		}
		
		MainHandlerUtil.removeCallbacks(mainRunnable);// 保证不会提前执行

		// 处理圆角图片
		final Bitmap round = CacheImageManager.imageCache.get(getCacheName(source));
		if (round != null) {
			bitmapResult = round;// 直接使用缓存中的异形图片
			MainHandlerUtil.post(mainRunnable);// 在主线程中处理下列的内容
			isCreating = false;
			return;
		}

		// 生成圆角图片
		final Bitmap target = createCircleImage(source, width, height, true);

		if (target != null) {
			// Recorded only after a successful cut, for onSizeChanged to compare against.
			lastCutWidth = width;
			lastCutHeight = height;
			CacheImageManager.imageCache.put(getCacheName(source), target);// 开始存图片
			bitmapResult = target;
			MainHandlerUtil.post(mainRunnable);// 在主线程中处理下列的内容
		}
		isCreating = false;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			// The rect must be set before the cut, because createCircleImage draws into it.
			setRect(w, h);
			if (bitmapRes != null) {// 如果已经存在bitmap对象
				if (bitmapResult == null || w != lastCutWidth
						|| h != lastCutHeight) {// 如果圆角图片为空或者宽高有变化，才重新创建
					// Cleared so the new size is cut even while a cut for the old size is pending.
					isCreating = false;
					cutRoundImage();
				}
			}
		}
		// The listener is told of every size change, including one to zero.
		if(onSizeChangedListener != null)
			onSizeChangedListener.sizeChanged(this, w, h, oldw, oldh);
	}

	private void setRect(int width, int height) {
		rect.left = strokeWidth;// 画边框的时候需要坐标向内移动
		rect.top = strokeWidth;
		rect.right = width - strokeWidth;
		rect.bottom = height - strokeWidth;
	}

	private Bitmap createCircleImage(final Bitmap source, int width, int height, boolean isNeedStroke) {
		// For example, a 200x200 view with isCircle gives radius 100. With a 4 px border, that
		// draws a circle of radius 96 centred at (100,100).
		final int radius = width >> 1;
		final boolean circle;
		final int wRound, hRound;
		if(isCircle && width == height){
			 circle = true;
			 wRound = hRound = radius;
		}else if(roundWidth == roundHeight && roundWidth == radius){
			 hRound = wRound = radius;
			 circle = true;
		}else{
			circle = false;
			wRound = roundWidth;
			hRound = roundHeight;
		}
		// 直接按控件宽高创建图片,Bitmap.Config ARGB_8888表示32位ARGB位图
		Bitmap target = null;
		try{
			target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}catch(Exception | OutOfMemoryError e){
			return target;
		}
		// 创建画板
		Canvas canvas = new Canvas(target);
		// 创建画笔
		Paint paint = new Paint();
		paint.setAntiAlias(true);// 设置画笔无锯齿
		paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The shape is filled first with the default opaque paint. SRC_IN then keeps source pixels
		// only where this shape is.
		if(circle)
			canvas.drawCircle(radius, radius, radius - strokeWidth, paint);// 画出空的圆圈
		else
			canvas.drawRoundRect(rect, wRound - strokeWidth, hRound - strokeWidth, paint);// 画出空的圆弧

		// 设置画笔遮罩,去除空白的部分
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		drawBitmap(source, strokeWidth, canvas, paint);

		// 画轮廓(上面创建的圆角不包括轮廓，所以这里画轮廓)
		if (isNeedStroke && strokeWidth > 0) {// 此处如果画笔的边框宽度小于1，需要跳过，否则图片无法创建
			if (strokeColor != null) {// 如果指定了边框颜色
					paint.setColor(strokeColor);
			}else{
				// The border is white when no colour was set.
				paint.setColor(Color.WHITE);
			}
			paint.setStrokeWidth(strokeWidth); // 设置空心边框的宽度
			paint.setStyle(Paint.Style.STROKE); // 选择空心或者实心
			// The xfermode is cleared so the border draws over the image instead of being masked
			// by it.
			paint.setXfermode(null);
			if(circle)
				canvas.drawCircle(radius, radius, radius - strokeWidth, paint);// 画出空的圆圈
			else
				canvas.drawRoundRect(rect, wRound - strokeWidth , hRound - strokeWidth , paint);// 画出空的圆弧
		}
		return target;
	}

	private void drawBitmap(Bitmap source, int strokeWidth, Canvas canvas,
			Paint paint) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Compares the view's and the source's aspect ratios. Within 10%, the whole source is
		// stretched into rect; otherwise the middle of the source is cropped to the view's ratio.
		// For example, a 200x100 view and a 100x100 source give rate 2, so rows 25 to 75 are used.
		float rate_canvas = ((float)canvas.getWidth()) / canvas.getHeight();
		float rate_bitmap = ((float)width) / height;
		float rate = rate_canvas / rate_bitmap;
		
		Rect srcRect;
		if(rate < 1.1f && rate > 0.9f){
			srcRect = null;//规格接近，则不需要截取了
		}else{
			int x , y;
			if(rate > 1){//需要去掉头部和底部
				int temp_height = (int) (width / rate_canvas);
				y = (height - temp_height) >> 1;//除2
				height = y + temp_height;
				x = 0;
			}else{//需要去掉左边和右边
				int temp_width = (int) (height * rate_canvas);
				x = (width - temp_width) >> 1;
				width = x + temp_width;
				y = 0;
			}
			srcRect = new Rect(x, y, width, height);
		}
		
		// Drawn into rect, the stroke-inset area, not the full canvas.
		canvas.drawBitmap(source , srcRect, rect, paint);// 给画布画图，定义图片的位置
	}
	
	/**
	 * These setters only store values, which take effect at the next cut. strokeWidth reaches rect
	 * only at the next size change.
	 */
	public void setRoundWidth(int roundWidth) {
		this.roundWidth = roundWidth;
	}
	
	public void setRoundHeight(int roundHeight) {
		this.roundHeight = roundHeight;
	}

	public void setIsCircle(boolean isCircle) {
		this.isCircle = isCircle;
	}

	public void setStrokeColor(Integer strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
		this.onSizeChangedListener = onSizeChangedListener;
	}
}

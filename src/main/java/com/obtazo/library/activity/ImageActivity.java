/*
 * Shows one image full screen. The static drawable appears at once, then the intent's image string
 * is matched to a file on storage or downloaded while a centered progress spinner shows. Touch on
 * the image stays off until an image source is settled. A single tap closes the activity, and a
 * long press opens a menu to save the image to the album or scan it for a QR code. Both menu
 * actions run as thread-pool tasks and act on the remembered image source: a File, a resource id
 * or a URL whose cache file is read.
 */
package com.obtazo.library.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obtazo.library.R;
import com.obtazo.library.abs.AbsActivity;
import com.obtazo.library.abs.AbsApplication;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.listener.AsyncImageListener;
import com.obtazo.library.manager.AsyncImageManager;
import com.obtazo.library.manager.ThreadPoolManager;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.FileUtil;
import com.obtazo.library.util.QRCodeUtil;
import com.obtazo.library.util.StringUtil;
import com.obtazo.library.util.ToastUtil;
import com.obtazo.library.widget.TouchImageView;

import java.io.File;

public class ImageActivity extends AbsActivity {
	public static final String KEY_IMAGE_BIG = "image_big";
	public static final String TransitionName = "ImageActivity";
	/**
	 * Set by the caller before starting the activity and shown at once as a placeholder. It is
	 * static, so it is shared by every instance, and finish clears it.
	 */
	public static Drawable drawable;
	/**
	 * Holds a File, a resource id or a URL string, and stays null until an image is shown. The
	 * long-press menu is offered only once it is set.
	 */
	private Object image_big;
	private TouchImageView big;
	private boolean needMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before API 21 custom window animations are used; from API 21 on, the transition name
		// below is set for a shared-element transition.
		if (Build.VERSION.SDK_INT < 21) {
			overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
		}
		big = new TouchImageView(this);
		big.setImageDrawable(drawable);
		big.setBackgroundColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= 21) {
			big.setTransitionName(TransitionName);
		}
		// Touch stays off until an image source is settled below.
		big.setTouchable(false);
		super.setContentView(big);
		init();
	}

	/* 初始化 */
	private void init() {
		// The menu is on unless the caller passes false under NEED_MENU.
		needMenu = getIntent().getBooleanExtra(NEED_MENU, true);
		Bundle extras = getIntent().getExtras();
		// With no extras or no image string, only the static drawable is shown, and touch is
		// enabled at once.
		if (extras == null) {
			big.setTouchable(true);
			return;
		}

		String image_big = extras.getString(KEY_IMAGE_BIG);
		if (StringUtil.isEmpty(image_big)) {
			big.setTouchable(true);
			return;
		}

		// True means a local copy was shown, so no download or spinner is needed.
		if (setBigImage(image_big)) {
			return;
		}

		int width = DipUtil.getIntDip(30);
		final ProgressBar progressBar = new ProgressBar(ImageActivity.this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);
		layoutParams.gravity = Gravity.CENTER;
		progressBar.setLayoutParams(layoutParams);
		// The spinner is placed over the content only when a decor view is available, and is
		// removed again when the download finishes.
		ViewGroup decorView = getDecorView();
		if (decorView != null) {
			decorView.addView(progressBar);
		}

		if (image_big != null && image_big instanceof String) {
			final Object finalObject = image_big;
			final String finalURL = image_big;
			if (!StringUtil.isEmpty(finalURL)) {
				AsyncImageManager.downloadAsync(big, finalURL, getDefaultResource(), new AsyncImageListener() {

					@Override
					public void onLoadBegin() {
					}

					@Override
					public boolean onLoadFinish(ImageView imageView, Bitmap bitmap) {
						// If the activity is already finishing, the views are left alone.
						if (!isFinishing()) {
							if (bitmap != null) {
								big.setImageBitmap(bitmap);
							}
							big.setTouchable(true);

							ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
							if (decorView != null) {
								decorView.removeView(progressBar);
							}
							// Only now is image_big set, so the long-press menu becomes available
							// once the download ends.
							ImageActivity.this.image_big = finalObject;
						}
						return true;
					}

				}, false);
			}
		}
	}

	/* 设置 大图 */
	private boolean setBigImage(Object finalObject) {
		if (finalObject instanceof File) {
			File file = (File) finalObject;
			AsyncImageManager.loadFromSdcard(big, file.getPath(), 0, 0);
			image_big = finalObject;
			big.setTouchable(true);
			return true;
		} else if (finalObject instanceof Integer) {
			big.setImageResource((Integer) finalObject);
			image_big = finalObject;
			big.setTouchable(true);
			return true;
		} else {
			if (finalObject instanceof String && AbsApplication.hasSdCard()) {
				// getMediaUrl lets a subclass map the string to its real address; by default it
				// returns the string unchanged.
				String finalURL = getMediaUrl((String) finalObject);
				if (!StringUtil.isEmpty(finalURL)) {
					// First looks for the download cache file named after the URL, then treats the
					// string as a local path; for example, a path to a stored file that is not
					// cached is opened directly.
					File image_big_cacheFile = new File(FileUtil.urlToFilename(finalURL));
					if (!image_big_cacheFile.exists()) {
						image_big_cacheFile = new File(finalURL);
					}
					if (image_big_cacheFile.exists()) {

						AsyncImageManager.loadFromSdcard(big, image_big_cacheFile.getPath(), 0, 0);
						image_big = finalURL;
						big.setTouchable(true);
						return true;
					}
				}
			}
		}
		// Returning false tells init to download the image.
		return false;
	}

	/* 菜单 */
	@Override
	public void onCreateMenuDialog(ContextMenuDialog dialog, View v) {
		dialog.add(1, 0, "保存到相册");
		dialog.add(1, 1, "识别二维码");
	}

	/* 菜单 */
	@Override
	public void onMemuDialogItemSelected(View v, CharSequence charSequence, int groupId, int itemId, int position) {
		// Copied to a final local so each task works on the source that was current when the item
		// was chosen.
		final Object image_big = this.image_big;
		switch (itemId) {
		// Item ids match those added in onCreateMenuDialog: 0 saves the image and 1 scans it for a
		// QR code.
		case 0:
			ThreadPoolManager.cacheExecute(new Runnable() {

				@Override
				public void run() {
					if (image_big instanceof File) {
						File image_big_cacheFile = (File) image_big;
						if (image_big_cacheFile.exists()) {
							FileUtil.saveImageToSystemAlbum(image_big_cacheFile);
						}
					} else if (image_big instanceof Integer) {
						Drawable image_big_drawable = getResources().getDrawable((Integer) image_big);
						if (image_big_drawable != null && image_big_drawable instanceof BitmapDrawable) {
							BitmapDrawable bitmapDrawable = (BitmapDrawable) image_big_drawable;
							// A resource image is saved under its resource id followed by ".jpg".
							FileUtil.saveImageToSystemAlbum(bitmapDrawable.getBitmap(), image_big + ".jpg");
						}
					} else {
						// For a URL, only its cache file is checked, so nothing is saved if that
						// file does not exist.
						File image_big_cacheFile = new File(FileUtil.urlToFilename((String) image_big));
						if (image_big_cacheFile.exists()) {
							FileUtil.saveImageToSystemAlbum(image_big_cacheFile);
						}
					}
				}
			});
			break;
		case 1:
			ThreadPoolManager.cacheExecute(new Runnable() {

				@Override
				public void run() {
					if (image_big instanceof File) {
						File image_big_cacheFile = (File) image_big;
						if (image_big_cacheFile.exists()) {
							scanningImage(image_big_cacheFile);
						}
					} else if (image_big instanceof Integer) {
						Drawable image_big_drawable = getResources().getDrawable((Integer) image_big);
						if (image_big_drawable != null && image_big_drawable instanceof BitmapDrawable) {
							BitmapDrawable bitmapDrawable = (BitmapDrawable) image_big_drawable;
							String result = QRCodeUtil.scanningImage(bitmapDrawable.getBitmap());
							// On failure the error toast is shown, and onGetQRCode still receives
							// null.
							if (result == null) {
								ToastUtil.showErrorToast("识别二维码失败");
							}
							onGetQRCode(result);
						}
					} else {
						File image_big_cacheFile = new File(FileUtil.urlToFilename((String) image_big));
						if (image_big_cacheFile.exists()) {
							scanningImage(image_big_cacheFile);
						}
					}
				}
			});
			break;
		}
	}

	/* 识别二维码 */
	private void scanningImage(File image_big_cacheFile) {
		// Called from a task handed to ThreadPoolManager.cacheExecute. A null result shows the
		// toast and is still passed on.
		String result = QRCodeUtil.scanningImage(image_big_cacheFile.getPath());
		if (result == null) {
			ToastUtil.showErrorToast("识别二维码失败");
		}
		onGetQRCode(result);
	}

	/* 获取二维码 */
	protected void onGetQRCode(String result) {

	}

	/* 图片真实地址 */
	protected String getMediaUrl(String object) {
		return object;
	}

	/* 默认图 */
	protected int getDefaultResource() {
		return 0;
	}

	/* 手势 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		onBackPressed();
		return true;
	}

	/* 手势 */
	@Override
	public void onLongPress(MotionEvent e) {
		// The menu opens only when it is enabled and an image source is known.
		if (needMenu) {
			if (image_big != null) {
				showMenuDialog(big);
			}
		}
	}

	/* 手势 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Returning false leaves flings unhandled here.
		return false;
	}

	@Override
	public void finish() {
		// Clears the shared static drawable so it does not outlive this activity.
		drawable = null;
		super.finish();
		if (Build.VERSION.SDK_INT < 21) {
			overridePendingTransition(R.anim.activity_show, R.anim.activity_hide);
		}
	}

	/**
	 * Intent extra key for a boolean; if missing, it is taken as true.
	 */
	public static final String NEED_MENU = "need_menu";
}

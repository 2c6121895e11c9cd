/*
 * Builds, once per instance, the update prompt Dialog from a layout whose required views it
 * checks. The ignore button, the update button and a cancel are each routed to an
 * UpgradeClickListener. Layout, transparency and force settings must be set before build, because
 * build returns the cached dialog once it exists. setIsForceUpdate also rechecks a dialog that has
 * already been built. setTvMessage and setTvVersion have no effect until build has found their
 * text views. In force mode the ignore button is hidden, the update click does not dismiss, and a
 * cancel finishes activities through AbsActivityManager.
 */
package com.calsavex.checkupdate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtazo.library.abs.AbsActivityManager;
import com.obtazo.library.util.DipUtil;

/**
 * 更新Dialog工厂类，用于生成更新的Dialog<br>
 * 使用方式：<br>
 * 创建UpdateBuilder对象，并使用{@link #setDialogView(int)},{@link #setIsForceUpdate(boolean)}等方法完成提示框的相关属性设置<br>
 * 使用{@link #setUpgrageClickListener(UpgradeClickListener)}方法设置更新点击监听器<br>
 * 使用{@link #setTvMessage(String)},{@link #setTvVersion(String)}设置提示框相关的显示<br>
 * 使用{@link #build(Context)}生成可以使用的Dialog<br>
 *
 */
public class UpdateBuilder {
	/**
	 * Both text views stay null until build finds them in the inflated layout.
	 */
	private TextView tvMessage;
	private TextView tvVersion;
	private UpgradeClickListener clickListener;
	private int layoutResId = R.layout.layout_update_dialog;
	private boolean isForceUpdate = false;
	private boolean isTransparent = false;
	/**
	 * Set by the first build and returned by every later build.
	 */
	private Dialog dialog;
	private String versionFormat = "发现新版本（%s）";// 提示框中标题的format

	/**
	 * 提示框布局文件，该布局文件中必须要有id为checkupdate_tv_message，checkupdate_tv_version的TextView
	 * 和id为checkupdate_btn_update的view，如果不是强制更新，还必须要有id为checkupdate_btn_ignore的view。否则会报异常。
	 * 用于显示更新消息的TextView，必须要有ScrollBar，所以必须要限制TextView的高度。否则ScrollBar会失效
	 * 
	 * @param layoutResID
	 * @return
	 */
	public UpdateBuilder setDialogView(int layoutResID) {
		layoutResId = layoutResID;
		return this;
	}

	/**
	 * 是否强制更新，如果为true，则dialog中的取消按钮会隐藏，而且dialog点击屏幕也不会消失
	 * 
	 * @param isForce
	 * @return
	 */
	public UpdateBuilder setIsForceUpdate(boolean isForce) {
		isForceUpdate = isForce;
		if (dialog != null) {
			View btnIgnore = dialog.findViewById(R.id.checkupdate_btn_ignore);
			if (!isForceUpdate && btnIgnore == null) {
				throw new IllegalArgumentException("布局文件中不存在id为checkupdate_btn_ignore的view");
			} else if (isForceUpdate && btnIgnore != null) {
				btnIgnore.setVisibility(View.GONE);
			}
		}
		return this;
	}

	public UpdateBuilder isTransparent(boolean isTransparent) {
		this.isTransparent = isTransparent;
		return this;
	}

	/**
	 * 生成Dialog
	 * 
	 * @param context
	 * @return dialog
	 */
	public Dialog build(Context context) {
		// A cached dialog is returned as it is, ignoring the new context and any layout or
		// transparency change made since.
		if (dialog != null) {
			return dialog;
		} else {
			if (isTransparent) {
				dialog = new Dialog(context, R.style.CustomDialog);
			} else {
				dialog = new Dialog(context);
			}
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layoutResId);
			// Touching outside never closes the dialog, but the back key can still cancel it,
			// which goes through the cancel listener below.
			dialog.setCanceledOnTouchOutside(false);

			WindowManager.LayoutParams lp = dialog.getWindow()
					.getAttributes();

			Configuration configuration = context.getResources().getConfiguration();
			// ORIENTATION_LANDSCAPE为横屏，ORIENTATION_PORTRAIT为竖屏
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// In landscape the dialog takes half the screen width, so 1920 px gives 960.
				lp.width = DipUtil.getScreenWidth() >> 1;
			} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// In portrait the width is the screen width less 25 dp; other orientations keep
				// the window's default width.
				lp.width = DipUtil.getScreenWidth() - DipUtil.getIntDip(25f);
			}

			// The changed attributes are written back so that the new width takes effect.
			dialog.getWindow().setAttributes(lp);


			tvMessage = (TextView) dialog.findViewById(R.id.checkupdate_tv_message);
			if (tvMessage == null) {
				throw new IllegalArgumentException("布局文件中不存在id为checkupdate_tv_message的TextView");
			}
			// The movement method lets a long note scroll inside the height-limited message view.
			tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
			tvVersion = (TextView) dialog.findViewById(R.id.checkupdate_tv_version);
			if (tvVersion == null) {
				throw new IllegalArgumentException("布局文件中不存在id为checkupdate_tv_version的TextView");
			}
			View btnIgnore = dialog.findViewById(R.id.checkupdate_btn_ignore);
			if (!isForceUpdate && btnIgnore == null) {
				throw new IllegalArgumentException("布局文件中不存在id为checkupdate_btn_ignore的view");
			} else if (isForceUpdate && btnIgnore != null) {
				btnIgnore.setVisibility(View.GONE);
			}
			View btnUpdate = dialog.findViewById(R.id.checkupdate_btn_update);
			if (btnUpdate == null) {
				throw new IllegalArgumentException("布局文件中不存在id为checkupdate_btn_update的view");
			}
			// Focus starts on the update button, so a D-pad or Enter press acts on it first.
			btnUpdate.requestFocus();
			// 强制更新时布局中可以没有忽略按钮
			if (btnIgnore != null) {
				btnIgnore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (clickListener != null) {
							clickListener.onIgnoreClick();
						}
						// dismiss does not call the cancel listener, so onIgnoreClick is reported
						// once for this click.
						dialog.dismiss();
					}
				});
			}
			btnUpdate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (clickListener != null) {
						clickListener.onUpdateCick();
					}
					// In force mode the dialog stays open after update, leaving no way past it in
					// the dialog itself.
					if (!isForceUpdate) {
						dialog.dismiss();
					}
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					if (clickListener != null) {
						clickListener.onIgnoreClick();
					}
					// Cancelling a forced update ends the activities held by AbsActivityManager,
					// after the listener has been told.
					if (isForceUpdate) {
						AbsActivityManager.getInstance().finishActivities();
					}
				}
			});
			return dialog;
		}

	}

	/**
	 * 提示框更新点击按钮的监听器
	 * 
	 * @param listener
	 */
	protected void setUpgrageClickListener(UpgradeClickListener listener) {
		// The listener is read at click time, so it may be set before or after build; it is
		// protected, so only this package or subclasses can set it.
		clickListener = listener;
	}

	/**
	 * 设置提示框更新内容
	 * 
	 * @param message
	 */
	public void setTvMessage(String message) {
		// Calls made before build are dropped, not stored for later.
		if (tvMessage != null) {
			tvMessage.setText(message);
		}
	}

	/**
	 * 设置提示框版本内容
	 *
	 * @param ver
	 */
	public void setTvVersion(String ver) {
		if (tvVersion != null) {
			// Null or empty gives the fixed title; otherwise "2.1.0" becomes "发现新版本（2.1.0）" with
			// the default format.
			if (TextUtils.isEmpty(ver)) {
				tvVersion.setText("发现新版本");
			} else {
				String verStr = String.format(versionFormat, ver);
				tvVersion.setText(verStr);
			}
		}
	}

	/**
	 * 设置版本format
	 * @param format
	 */
	public void setTitleFormat(String format) {
		// The new format is used by the next setTvVersion call only, and text already shown is not
		// redrawn.
		versionFormat = format;
	}

}

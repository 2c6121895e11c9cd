/*
 * Base FragmentActivity that holds back launching, finishing and most key handling until a delay
 * has passed after creation or restart. It sends lifecycle events to AbsActivityCompat and
 * AbsActivityManager, and turns a fast swipe from the left edge into a back press. onPostCreate
 * and onRestart post a task that sets hasFinishAnimation after animationTime ms. Until then
 * finish() does nothing, keys other than volume are consumed, and start calls are dropped.
 * isStarting blocks a second launch until a delayed reset. The saved-state and activity-result
 * listener sets are created on the first add and called from the matching callbacks.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtazo.library.R;
import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ActivityInterface;
import com.obtazo.library.interfaces.ControllerInterface;
import com.obtazo.library.interfaces.OnActivityResultListener;
import com.obtazo.library.interfaces.OnInstanceStateListener;
import com.obtazo.library.util.DestoryUtil;
import com.obtazo.library.util.DipUtil;
import com.obtazo.library.util.MainHandlerUtil;

import java.util.HashSet;
import java.util.Set;

public abstract class AbsFragmentActivity extends FragmentActivity implements ActivityInterface, GestureDetector.OnGestureListener, ControllerInterface
{
	/**
	 * Fetched once when the class loads, from the application instance, so
	 * AbsApplication.getInstance() must already be set before this class is first used.
	 */
	protected static final AudioManager audio = (AudioManager) AbsApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
	/**
	 * The gate flag: false until the delayed task from onPostCreate or onRestart runs, and set
	 * back to false in onStop. While it is false, finish() and every start call are ignored and
	 * non-volume keys are consumed. Other code can open it through setHasFinishAnimation.
	 */
	private boolean hasFinishAnimation;
	/**
	 * Delay in milliseconds for every posted task; a change through setAnimationTime only affects
	 * tasks posted after it.
	 */
	private int animationTime = 500;
	private boolean needGestureDetector = true;
	private boolean isStart;
	/**
	 * Set when a start call passes the gate; cleared by postFinishStarting's delayed task or by
	 * the onPostCreate task, and settable from outside through setIsStarting.
	 */
	private boolean isStarting;//防止多次启动Activity
	private GestureDetector gestureDetector;

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The compat hook runs before super.onCreate; it is skipped when no compat instance
		// exists.
		AbsActivityCompat activityCompat = AbsActivityCompat.getInstance();
		if (activityCompat != null)
		{
			activityCompat.onCreate(this, savedInstanceState);
		}
		super.onCreate(savedInstanceState);
		isStart = true;
		// The detector is built only if needGestureDetector is still true at this point;
		// setNeedGestureDetector can add or drop it later.
		if (needGestureDetector)
		{
			gestureDetector = new GestureDetector(this, this);
		}
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		// Each setContentView overload calls onSetContView after the content is installed, so the
		// compat hook can reach the new views.
		onSetContView();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		onSetContView();
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		onSetContView();
	}

	/**
	 * 当调用setContentView时回调
	 */
	protected void onSetContView()
	{
		AbsActivityCompat activityCompat = AbsActivityCompat.getInstance();
		if (activityCompat != null)
		{
			activityCompat.onSetContentView(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Listeners write into outState before super saves it, so their entries are included in
		// the saved bundle.
		if (onInstanceStateListeners != null)
		{
			for (OnInstanceStateListener onInstanceStateListener : onInstanceStateListeners)
			{
				onInstanceStateListener.onSaveInstanceState(outState);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restore runs after super, so listeners see the bundle once the framework has restored
		// its own view state.
		if (onInstanceStateListeners != null)
		{
			for (OnInstanceStateListener onInstanceStateListener : onInstanceStateListeners)
			{
				onInstanceStateListener.onRestoreInstanceState(savedInstanceState);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Two delayed tasks with the same delay are posted here. Both clear isStarting; only the
		// second opens the gate and calls onFinishAnimation(true).
		postFinishStarting();
		MainHandlerUtil.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				setHasFinishAnimation(true);
				onFinishAnimation(true);
				//防止多次启动Activity
				isStarting = false;
			}
		}, animationTime);
	}

	private void postFinishStarting()
	{
		MainHandlerUtil.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				isStarting = false;
			}
		}, animationTime);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return the newest one.
		setIntent(intent);
	}

	/**
	 * Writes to the txtTitle view instead of the window title, so the content layout must contain
	 * a TextView with that id.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		((TextView) findViewById(R.id.txtTitle)).setText(title);
	}

	@Override
	public void setTitle(int titleId)
	{
		((TextView) findViewById(R.id.txtTitle)).setText(titleId);

	}

	/**
	 * Needs a TextView with id btn_title_right in the current layout.
	 */
	public void setBtnTitleRightText(String title)
	{
		((TextView) findViewById(R.id.btn_title_right)).setText(title);
	}

	public void setBtnTitleRightText(int titleId)
	{
		((TextView) findViewById(R.id.btn_title_right)).setText(titleId);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isStart = true;

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Resume and pause are reported to the shared AbsActivityManager.
		AbsActivityManager.getInstance().onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AbsActivityManager.getInstance().onPause(this);
	}

	@Override
	public final ViewGroup getDecorView()
	{
		return (ViewGroup) getWindow().getDecorView();
	}

	public boolean isStart()
	{
		return isStart;
	}

	/**
	 * The View parameter fits the signature a layout's android:onClick attribute expects, so a
	 * title button can call back directly.
	 */
	public void onBackPressed(View v)
	{
		onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After a restart the gate reopens once animationTime has passed, this time with
		// onFinishAnimation(false); isStarting is not touched here.
		MainHandlerUtil.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				setHasFinishAnimation(true);
				onFinishAnimation(false);
			}
		}, animationTime);
	}

	public void setAnimationTime(int animationTime)
	{
		this.animationTime = animationTime;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stopping closes the gate, so a background activity ignores finish() until it restarts
		// and the delay passes, unless a caller first sets hasFinishAnimation, as the reorder path
		// in startActivityForResult does.
		isStart = false;
		hasFinishAnimation = false;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys always move the music stream with the system UI and a sound, and are
		// consumed whether or not the gate is open, as long as the audio service was found.
		if (audio != null)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
				return true;
			}
		}

		// Before the gate opens, every other key returns true without reaching super, so keys such
		// as back are swallowed.
		return hasFinishAnimation ? super.onKeyDown(keyCode, event) : true;
	}

	@Override
	public final void showMenuDialog(View source)
	{
		showMenuDialog(source, -1, true);
	}

	@Override
	public final void showMenuDialog(View source, int menuId)
	{
		showMenuDialog(source, menuId, true);
	}

	@Override
	public final void showMenuDialog(View source, boolean cancelable)
	{
		showMenuDialog(source, -1, cancelable);
	}

	@Override
	public final void showMenuDialog(View source, int menuId, boolean cancelable)
	{
		// No dialog is built while the activity is finishing. menuId is kept in the dialog's
		// position field, and -1 is used when the caller gives none.
		if (!isFinishing())
		{
			ContextMenuDialog menuDialog = new ContextMenuDialog(source, cancelable, this);
			menuDialog.position = menuId;
			onCreateMenuDialog(menuDialog, source);
			menuDialog.show();
		}
	}

	@Override
	public void onCreateMenuDialog(ContextMenuDialog dialog, View source)
	{

	}

	@Override
	public void onMemuDialogItemSelected(View source, CharSequence title, int groupId, int itemId, int position)
	{

	}

	@Override
	public void onMemuDialogCancel(View source)
	{

	}

	@Override
	public void onFinishAnimation(boolean isOnCreate)
	{

	}

	@Override
	public final void startActivity(Intent intent)
	{
		// Every start overload ends in the three-argument form; -1 is the platform's request code
		// for no result, and reorder is on by default.
		startActivityForResult(intent, -1, true);
	}

	public final void startActivity(Intent intent, boolean isReorder)
	{
		startActivityForResult(intent, -1, isReorder);
	}

	@Override
	public final void startActivityForResult(Intent intent, int requestCode)
	{
		startActivityForResult(intent, requestCode, true);
	}

	public final void startActivityForResult(Intent intent, int requestCode, boolean isReorder)
	{
		// The call is dropped silently when the gate is closed or another start is pending. With
		// reorder, a tracked instance of the target class is unlocked and finished first. For
		// example, in A→B→C, if C starts B, the old B is closed and a new B opens above C.
		if (hasFinishAnimation && !isStarting)
		{
			isStarting = true;
			if (isReorder)
			{
				if (intent.getComponent() != null)
				{
					ActivityInterface activity = AbsActivityManager.getInstance().getAcitivity(intent.getComponent().getClassName());
					if (activity != null)
					{
						activity.setHasFinishAnimation(true);
						activity.finish();
					}
				}
			}
			super.startActivityForResult(intent, requestCode);
			// isStarting is cleared again after animationTime, so a second start within that
			// window is ignored.
			postFinishStarting();
		}
	}

	@Override
	public final void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode)
	{
		startActivityFromFragment(fragment, intent, requestCode, true);
	}

	public final void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, boolean isReorder)
	{
		if (hasFinishAnimation && !isStarting)
		{
			isStarting = true;
			if (isReorder)
			{
				if (intent.getComponent() != null)
				{

					ActivityInterface activity = AbsActivityManager.getInstance().getAcitivity(intent.getComponent().getClassName());
					if (activity != null)
					{
						// From a fragment, a target that is the current activity is not finished.
						// FLAG_ACTIVITY_SINGLE_TOP is added instead, so the existing top instance
						// gets the intent through onNewIntent.
						if (activity != AbsActivityManager.getInstance().getCurrentActivity())
						{
							activity.setHasFinishAnimation(true);
							activity.finish();
						}
						else
						{
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						}
					}
				}
			}
			super.startActivityFromFragment(fragment, intent, requestCode);
			postFinishStarting();
		}
	}

	/**
	 * 设置全屏
	 */
	protected void setFullScreen(boolean isFull)
	{
		// FLAG_FULLSCREEN is changed through the attributes, and FLAG_LAYOUT_NO_LIMITS is added or
		// cleared together with it.
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (isFull)
		{
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		else
		{
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);

			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	public void finish()
	{
		// Ignored while the gate is closed; code that must close the activity sets
		// hasFinishAnimation to true first.
		if (hasFinishAnimation)
		{
			super.finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The manager is told before DestoryUtil and super run, so it stops tracking the instance
		// early in teardown.
		AbsActivityManager.getInstance().onDestroy(this);
		DestoryUtil.onDestory(this);
		super.onDestroy();
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public final void setHasFinishAnimation(boolean hasFinishAnimation)
	{
		this.hasFinishAnimation = hasFinishAnimation;
	}

	@Override
	public final boolean hasFinishAnimation()
	{
		return hasFinishAnimation;
	}

	@Override
	public final void setIsStarting(boolean isStarting)
	{
		this.isStarting = isStarting;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Every touch goes to the detector first. If it consumes the event, which only happens
		// when onFling returns true, the views never see it. A null detector or event falls
		// through to normal dispatch.
		if (gestureDetector == null || ev == null || !gestureDetector.onTouchEvent(ev))
		{
			return super.dispatchTouchEvent(ev);
		}
		else
		{
			return true;
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// A fling counts as back when it starts in the left fifth of the screen, moves right
		// faster than 3000 px/s and drifts vertically less than an eighth of the screen height. On
		// a 1080×1920 screen that means a start x below 216 and a drift under 240.
		if (!isFinishing() &&
				e1.getX() < DipUtil.getScreenWidth() / 5 &&
				velocityX > 3000 &&
				Math.abs(e1.getY() - e2.getY()) < DipUtil.getScreenHeight() >> 3)
		{
			onBackPressed();
			return true;
		}
		return false;
	}


	public final void setNeedGestureDetector(boolean needGestureDetector)
	{
		this.needGestureDetector = needGestureDetector;
		// Takes effect at once: the detector is created if missing, or dropped so touches skip
		// gesture handling.
		if (needGestureDetector)
		{
			if (gestureDetector == null)
			{
				gestureDetector = new GestureDetector(this, this);
			}
		}
		else
		{
			if (gestureDetector != null)
			{
				gestureDetector = null;
			}
		}
	}

	public static boolean isMotionEventInView(MotionEvent e, View view)
	{
		// A null view counts as outside. The bounds are on-screen and inclusive on all edges, and
		// the event's raw (on-screen) x and y are compared against them.
		boolean isInView = false;
		if (view != null)
		{
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			float x = e.getRawX();
			float y = e.getRawY();
			isInView = (x >= location[0]) &&
					(x <= location[0] + view.getWidth()) &&
					(y >= location[1]) &&
					(y <= location[1] + view.getHeight());


		}
		return isInView;
	}

	/**
	 * Created on the first add; as a HashSet it ignores duplicates and calls listeners in no fixed
	 * order.
	 */
	private Set<OnActivityResultListener> onActivityResultListeners;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (onActivityResultListeners != null)
		{
			// The loop runs over a copy, so a listener can remove itself or add another during its
			// callback without breaking the iteration.
			Set<OnActivityResultListener> set = new HashSet<>();
			set.addAll(onActivityResultListeners);
			for (OnActivityResultListener onActivityResultListener : set)
			{
				onActivityResultListener.onActivityResult(this, requestCode, resultCode, data);
			}
		}

	}

	/**
	 * Created on the first add and called from onSaveInstanceState and onRestoreInstanceState; a
	 * listener added twice is held once.
	 */
	private Set<OnInstanceStateListener> onInstanceStateListeners;

	public void addOnInstanceStateListener(OnInstanceStateListener onInstanceStateListener)
	{
		if (this.onInstanceStateListeners == null)
		{
			this.onInstanceStateListeners = new HashSet<>();
		}
		this.onInstanceStateListeners.add(onInstanceStateListener);
	}

	public void removeOnInstanceStateListener(OnInstanceStateListener onInstanceStateListener)
	{
		if (this.onInstanceStateListeners != null)
		{
			this.onInstanceStateListeners.remove(onInstanceStateListener);
		}
	}

	@Override
	public void addOnActivityResultListeners(OnActivityResultListener onActivityResultListener)
	{
		if (this.onActivityResultListeners == null)
		{
			this.onActivityResultListeners = new HashSet<>();
		}
		this.onActivityResultListeners.add(onActivityResultListener);
	}

	@Override
	public void removeOnActivityResultListener(OnActivityResultListener onActivityResultListener)
	{
		if (this.onActivityResultListeners != null)
		{
			this.onActivityResultListeners.remove(onActivityResultListener);
		}
	}
}

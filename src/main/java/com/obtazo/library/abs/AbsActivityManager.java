package com.obtazo.library.abs;

import com.obtazo.library.interfaces.ActivityInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the library's screens on the main thread: a screen is added when it resumes and removed
 * when it is destroyed.
 */
public final class AbsActivityManager
{
	private static final AbsActivityManager instance = new AbsActivityManager();
	private final List<ActivityInterface> activities = new ArrayList<>();
	private ActivityInterface currentActivity;

	private AbsActivityManager()
	{
	}

	public static AbsActivityManager getInstance()
	{
		return instance;
	}

	public void onResume(ActivityInterface activity)
	{
		if (!activities.contains(activity))
		{
			activities.add(activity);
		}
		currentActivity = activity;
	}

	public void onPause(ActivityInterface activity)
	{
		if (currentActivity == activity)
		{
			currentActivity = null;
		}
	}

	public void onDestroy(ActivityInterface activity)
	{
		activities.remove(activity);
		onPause(activity);
	}

	public ActivityInterface getCurrentActivity()
	{
		return currentActivity;
	}

	/**
	 * @return a tracked screen of that class, or null
	 */
	public ActivityInterface getAcitivity(String className)
	{
		for (ActivityInterface activity : activities)
		{
			if (activity.getClass().getName().equals(className))
			{
				return activity;
			}
		}
		return null;
	}

	/**
	 * Opens each screen's finish gate, then finishes it.
	 */
	public void finishActivities()
	{
		for (ActivityInterface activity : new ArrayList<>(activities))
		{
			activity.setHasFinishAnimation(true);
			activity.finish();
		}
	}
}

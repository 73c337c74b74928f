package com.lanrimex.lagurockbaratoffline;

import android.widget.Toast;

final class Audio621268$19
	implements Runnable
{

	Audio621268$19(Audio621268 playerActivity)
	{
		activity = playerActivity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio621268 activity;
}

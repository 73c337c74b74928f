/*
 * Runnable that removes dialog 3 and shows a long toast. Unlike the other track-info handlers, it
 * leaves infoTask and pendingItem untouched.
 */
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
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio621268 activity;
}

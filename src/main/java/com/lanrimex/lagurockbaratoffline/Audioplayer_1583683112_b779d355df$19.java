/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable, without
 * changing any track info fields.
 */
package com.lanrimex.lagurockbaratoffline;

import android.widget.Toast;

final class Audioplayer_1583683112_b779d355df$19 implements Runnable {
	final Audio621267 player;

	 Audioplayer_1583683112_b779d355df$19(Audio621267 audioplayer)
    {
        player = audioplayer;
    }

	@Override
	public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.allefen.dilbar;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio417869$19
	implements Runnable
{
	final Audio417869 this$0;

	Audio417869$19(Audio417869 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

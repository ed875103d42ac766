package com.calrirex.piano_heroes;

import android.widget.Toast;

/**
 * Drops dialog 3 and shows the unable_to_get_track_info toast instead of the info dialog.
 */
final class Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {

        outer$Audioplayer_1578023916_501de7f306_b7614d4849.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer$Audioplayer_1578023916_501de7f306_b7614d4849
            , R.string.unable_to_get_track_info,
        1).show();
    }

    final  Audioplayer_1578023916_501de7f306_b7614d4849 outer$Audioplayer_1578023916_501de7f306_b7614d4849;

    Audioplayer_1578023916_501de7f306_b7614d4849_TrackInfoErrorRunnable(Audioplayer_1578023916_501de7f306_b7614d4849 outer)
    {
        this.outer$Audioplayer_1578023916_501de7f306_b7614d4849 = outer;
    }
}

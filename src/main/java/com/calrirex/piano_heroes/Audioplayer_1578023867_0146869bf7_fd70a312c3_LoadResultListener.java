/*
 * Passes the outcome of a load for one audio item back to the player that started it: success
 * shows track info for that item, and some errors store their message.
 */
package com.calrirex.piano_heroes;

final class Audioplayer_1578023867_0146869bf7_fd70a312c3_LoadResultListener implements PlaylistListener.LoadListener {
    final Audioplayer_1578023867_0146869bf7_fd70a312c3 audioplayer;
    final AudioItem item;

    Audioplayer_1578023867_0146869bf7_fd70a312c3_LoadResultListener(Audioplayer_1578023867_0146869bf7_fd70a312c3 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
    	audioplayer.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
    	// Only codes -3 and -1 store the message; any other code is dropped and lastMessage keeps
    	// its earlier value.
    	if(code != -3 && code != -1)
			return;
    	
    	audioplayer.lastMessage = message;
    }
}

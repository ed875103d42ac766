package com.calrirex.piano_heroes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The column rule of the player screen's grid, which is created with two columns.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	@After
	public void tearDown() throws Exception {
		PlaylistManagerTest.resetLocalBroadcastManager();
	}

	/**
	 * The manager's own example: a grid 1200 wide with a preferred width of 600 gets 4 columns.
	 */
	@Test
	@Config(qualifiers = "w1200dp-h600dp-xlarge-land-mdpi")
	public void wideLargeScreenGetsColumnsOfThePreferredWidth() {
		RecyclerView trackList = shownTrackList();
		assertEquals(4, columns(trackList));
		// detached and attached again, the grid keeps its count
		ViewGroup parent = (ViewGroup) trackList.getParent();
		parent.removeView(trackList);
		parent.addView(trackList);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, columns(trackList));
	}

	@Test
	@Config(qualifiers = "w1200dp-h600dp-normal-land-mdpi")
	public void notLargeScreenKeepsTheGivenColumns() {
		assertEquals(2, columns(shownTrackList()));
	}

	private static RecyclerView shownTrackList() {
		AudioplayerActivity activity = Robolectric.buildActivity(Audioplayer_1578023893_22519f5397_1d2ac294c5.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(R.id.track_list);
	}

	private static int columns(RecyclerView trackList) {
		return ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount();
	}
}

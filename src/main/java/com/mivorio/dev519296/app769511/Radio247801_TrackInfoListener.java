/*
 * Callback that fills the radio's track-info fields from the item and an optional TrackInfo,
 * refreshes the views and then shows dialog 2. Dialog 3 is removed first. A null track leaves
 * artist, album and year empty.
 */
package com.mivorio.dev519296.app769511;

final class Radio247801_TrackInfoListener implements TrackInfoListener {
	final Radio247801 radio;
	final AudioItem item;

	Radio247801_TrackInfoListener(Radio247801 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (track != null) {
			this.radio.trackInfoArtist = track.artist;
			this.radio.trackInfoAlbum = track.album;
			this.radio.trackInfoYear = track.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.trackInfoShowing = true;
		// Called after the views are refreshed, so the fields set above are already on screen when
		// the state is cleared.
		this.radio.clearTrackInfoState();
		this.radio.showDialog(2);
	}
}

package com.mivorio.dev519296.app769511;

final class Radio247801_ShowItemInfo implements Runnable {
	final Radio247801 radio;
	final AudioItem item;

	Radio247801_ShowItemInfo(Radio247801 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Same result as a null track in Radio247801_TrackInfoListener, except the state is cleared
	 * before the fields are filled.
	 */
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.clearTrackInfoState();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.trackInfoShowing = true;
		this.radio.showDialog(2);
	}
}

/*
 * Relays one TrackResolver's results for a single AudioItem to the Radio247801 screen. A resolved
 * stream's info is shown for that item, and some status texts are stored on the screen.
 */
package com.mivorio.dev519296.app769511;

final class Radio247801_TrackResolverListener implements TrackResolver.Listener {
	final Radio247801 radio;
	final AudioItem item;

	Radio247801_TrackResolverListener(Radio247801 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(StreamInfo bestTrack) {
		this.radio.showTrackInfo(this.item, bestTrack);
	}

	@Override
	public final void onStatusChanged(String status, int statusCode) {
		// Only codes -3 and -1 record the status text; every other code is ignored.
		switch (statusCode) {
		case -3:
		case -1:
			this.radio.lastBad7Html = status;
		default:
		}
	}
}

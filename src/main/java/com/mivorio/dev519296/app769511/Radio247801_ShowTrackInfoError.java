/*
 * Runnable that removes dialog 3 on the given Radio247801 and shows the unable_to_get_track_info
 * message in a long toast.
 */
package com.mivorio.dev519296.app769511;

import android.widget.Toast;

final class Radio247801_ShowTrackInfoError implements Runnable {
    final Radio247801 radio;

    Radio247801_ShowTrackInfoError(Radio247801 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Removes dialog 3, then shows a long toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

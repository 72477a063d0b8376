/*
 * Callbacks for playing a given station, refreshing the player and stopping playback.
 */
package listeners;

import models.Station;

public interface StationListener {
    void playStation(Station station);

    void refreshPlayer();

    void stopPlayback();
}

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Class that manage the application sounds.
 */
final class SoundPlayer implements PlayerListener {
    
    /**
     * Sound database: 
     * 0. Track ID (relative to all media tracks).
     * 1. Filename.
     * 2. Preload at start (1, yes, 0, no).
     * 3. Keep in memory after playing (1, yes, 0, no).
     * 4. Play type (6: midi melody, 7: iMelody, 10: amr)
     * 5. Loop count times (positive values). <0 infinite loops.
     * 6. Not used by this class.
     * 7. Not used by this class.
     * 8. Priority: starting a track stops the tracks with a lower value.
     */
    private static byte[][] TRACKS = {
        { 0, 0,  0, 1, 6,  0,  0, 0, 0},
        { 1, 1,  0, 1, 6,  0,  0, 0, 0},
        { 2, 2,  0, 1, 6,  0,  0, 0, 0},
        { 3, 11, 0, 1, 6,  0,  0, 0, 0},
        { 4, 12, 0, 1, 6,  0,  0, 0, 0},
        { 5, 13, 0, 1, 6,  0,  0, 0, 0},
        { 6, 14, 0, 1, 6,  0,  0, 0, 0},
        { 7, 15, 0, 1, 6,  0,  0, 0, 0},
        { 8, 15, 0, 1, 6,  0,  0, 0, 0},
        { 9, 16, 0, 1, 6,  0,  0, 0, 0},
    };

    /// @brief Set of music Players.
    Object[] players;
    /// @brief Next track to play (just when a player finishes to play its track).
    public int nextTrack = 1;
    /// @brief Current track index in the melody database.
    private int currentIndex;
    /// @brief Current playing track index.
    private int playingIndex;
    
    
    
    /**
     * Initializes the sound player with the settings in the TRACKS global matrix.
     */
    public SoundPlayer() {
        preloadAll();
    }
    
    
    
    /**
     * Loads all tracks with preload at start option.
     */
    public void preloadAll() {
        // A fresh slot array has one entry per row. No row sets the preload flag, so nothing loads
        // here and each track is loaded when played.
        players = new Object[TRACKS.length];
        for (int i = 0; i < TRACKS.length; i++) {
            // Preload every track with preload at start option
            if (TRACKS[i][2] == 1) {
                loadPlayer(i);
            }
        }
    }
    

    
    /**
     * Starts a sound player (load it if necessary).
     *
     * @param id Sound ID to start.
     */
    public void play(int id) {
        // An unknown id leaves the current sound untouched.
        currentIndex = indexOf(id);
        if (currentIndex < 0) return;
        
        // Stop all tracks with a lower priority
        for (int i = 0; i < players.length; i++) {
            // stopTrack takes an id. Passing the row index i works only while each row's id equals
            // its index.
            if (TRACKS[i][8] < TRACKS[currentIndex][8]) {
                stopTrack(i);
            }
        }
        
        // Stop and close all players
        for (int i = 0; i < players.length; i++) {
            stopTrack(i);
            if (players[i] != null) {
                ((Player)players[i]).close();
                players[i] = null;
            }
        }
        
        // If the track is preloaded, start it, otherwise load the player and start it.
        if (TRACKS[currentIndex][2] == 1) {
            startPlayer(currentIndex);
        } else {
            loadPlayer(currentIndex);
            startPlayer(currentIndex);
        }
    }
    
    
    
    /**
     * Stops a track if loaded.
     *
     * @param id Sound ID to stop.
     */
    public void stopTrack(int id) {
        int track = indexOf(id);
        if (track < 0) return;
        stopPlayer(track);
    }
    
    
    
    /**
     * Stops all tracks if loaded.
     */
    public void stopAll() {
        // Stops by row index directly, without the id lookup.
        for (int i = TRACKS.length; --i >= 0;) {
            stopPlayer(i);
        }
    }
    
    
    
    /**
     * Stops the sound track idx if playing.
     *
     * @param idx Index of the track in the TRACKS array.
     */
    private void stopPlayer(int idx) {
        switch (TRACKS[idx][4]) {
            case 6:
            case 7:
            case 10:
                if (players[idx] != null) {
                    Player player = (Player)players[idx];
                    try {
                        player.stop();
                    } catch (Exception ex) {}
                }
                break;
        }
    }
    

    
    /**
     * Loads the player for the sound track idx.
     *
     * @param idx Index of the track in the TRACKS array.
     */
    private void loadPlayer(int idx) {
        if (players[idx] != null) return;
        
        String fileExtension = null;
        String fileTypeName = null;
        switch (TRACKS[idx][4]) {
            case 6:
                fileExtension = ".mid";
                fileTypeName = "audio/midi";
                break;
            case 7:
                fileExtension = ".iml";
                fileTypeName = "audio/imelody";
                break;
            case 10:
                fileExtension = ".amr";
                fileTypeName = "audio/amr";
                break;
        }
        
        if ((players[idx] == null) && (fileExtension != null) && (fileTypeName != null)) {
            InputStream inStream = null;
            try {
                // File numbers are zero padded to two digits: 1 gives "/01.mid" and 15 gives
                // "/15.mid". Rows 7 and 8 share file 15.
                String fileName = "/" + ((TRACKS[idx][1] < 10) ? "0" : "") +
                    TRACKS[idx][1] + fileExtension;
                // Any class serves here, since the leading slash makes the path absolute from the
                // resource root.
                inStream = "".getClass().getResourceAsStream(fileName);
            } catch (Exception ex) {}
            
            try {
                // Any failure is swallowed and leaves the slot null, so startPlayer then does
                // nothing for this track.
                players[idx] = Manager.createPlayer(inStream, fileTypeName);
                if (players[idx] != null) {
                    ((Player)players[idx]).prefetch();
                    // Only rows 0 to 2 get the listener, so only their end of media chains to
                    // another track.
                    if (idx <= 2) {
                        ((Player)players[idx]).addPlayerListener(this);
                    }
                }
            } catch (Exception ex) {
                
            } finally {
                try {
                    // Closing always runs, and a null stream's failure is caught here.
                    inStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }
    
    
    /**
     * Starts the sound player for the track idx.
     * @param idx Index of the track in the TRACKS array.
     */
    private void startPlayer(int idx) {
        switch (TRACKS[idx][4]) {
            case 6:
            case 7:
            case 10:
                if (players[idx] != null) {
                    Player player = (Player)players[idx];
                    if (player.getState() == Player.PREFETCHED) {
                        // Starts only when the last started player is gone or no longer running;
                        // playingIndex starts at 0.
                        if ((players[playingIndex] == null) ||
                                (((Player)players[playingIndex]).getState() != Player.STARTED)) {
                            // Negative loop counts mean endless play. Otherwise the track plays
                            // count + 1 times, so 0 plays once and setLoopCount never gets 0.
                            if (TRACKS[idx][5] < 0) {
                                player.setLoopCount(-1);
                            } else {
                                player.setLoopCount(TRACKS[idx][5] + 1);
                            }
                            try {
                                player.start();
                                // playingIndex moves only when start succeeds.
                                playingIndex = idx;
                            } catch (Exception ex) {}
                            
                            // If doesn't stay in memory after playing remove it
                            if (TRACKS[idx][3] == 0) {
                                // Dropping the reference makes the next play load the file again.
                                players[idx] = null;
                            }
                        }
                    }
                }
                break;
        }
    }
    
    
    
    /**
     * Returns the index in the TRACKS an sound matrix of a given sound id.
     * 
     * @param id Id to search in TRACKS matrix.
     * @return Index of id sound in TRACKS matrix.
     */
    private int indexOf(int id) {
        for (int i = 0; i < TRACKS.length; i++) {
            if (TRACKS[i][0] == id) {
                return i;
            }
        }
        // Callers treat -1 as "no such track" and return.
        return -1;
    }
    
    
    
    /**
     * Manages sound player events.
     * 
     * @param player Player that throw the event.
     * @param event Description of the event.
     * @param eventData Event data.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // If Sound is On
        if (PuzzleEngine.options[1] == 2) {
            // At end of media event
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                try {
                    player.stop();
                    // play closes all players, including the one that sent this event. State 106
                    // and higher states get a random track, and lower states restart track 0.
                    nextTrack = PuzzleEngine.randomInt(1, 2);
                    if (PuzzleEngine.state >= 100 &&
                            PuzzleEngine.state != 106) {
                        play(nextTrack);
                    } else if (PuzzleEngine.state < 100) {
                        play(0);
                    }
                } catch (Exception ex) {}
                
            // At stop or error event
            } else if (event.equals(PlayerListener.STOPPED) ||
                    event.equals(PlayerListener.ERROR)) {
                try {
                    // Stop failures are ignored, because the player may already be stopped or
                    // broken.
                    player.stop();
                } catch (Exception ex) {}
            }
        }
    }
    
} // class SoundPlayer

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Registered on every media Player that loadSound creates. GameScreen keeps its sound state
 * itself (the priority window by time, the music track to restart in musicTrack, loaded groups
 * in soundGroupLoaded) and rewinds a player before each start, so no event needs handling.
 */
public final class PlayerEventListener implements PlayerListener {
    /**
     * Every event from every player is ignored. Nothing in GameScreen changes here.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }
}

/*
 * Checks the sound slots' recorded state. Menu moves must play. Volume 48 must reach every slot as
 * gain 192. Sound off must stop and silence play, sound on must replay the tune, and hideNotify
 * must stop it.
 */
import com.nokia.mid.sound.Sound;
import org.junit.Test;
import static org.junit.Assert.*;

public class SoundTest extends Phone {
    @Test
    public void volumeAndSoundOnOffReachTheSoundsTheGameMade() throws Exception {
        startToMainMenu();
        keys("du");
        assertEquals("a menu move plays", 1, playing());
        keys("ddfdr");
        assertEquals("volume up", 48, options()[1]);
        for (Sound sound : (Sound[]) get("sounds")) {
            assertEquals("every slot's sound gets the volume times 4", 192, sound.gain);
        }
        keys("uf");
        assertEquals("sound off stops the tune", 0, playing());
        keys("dd");
        assertEquals("and plays nothing", 0, playing());
        keys("uuf");
        assertEquals("sound on plays the tune", 1, playing());
        screen.hideNotify();
        assertEquals("a call stops it", 0, playing());
        screen.showNotify();
    }

    /**
     * Counts the slots that exist and were last played rather than stopped; an empty slot counts
     * as silent.
     */
    static int playing() throws Exception {
        int n = 0;
        for (Sound sound : (Sound[]) get("sounds")) {
            n += sound != null && sound.playing ? 1 : 0;
        }
        return n;
    }
}

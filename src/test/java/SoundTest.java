/*
 * Counts the game's three clip playbacks by replacing the loaded Sound objects in the canvas's
 * sounds array with Speakers. With sound on, a game start, one pop and one shot play each clip
 * once. After sound is switched off, another pop, another shot and a new game must leave the
 * counts unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class SoundTest {

    /** Counts the clips the game plays in place of the phone's speaker. */
    static class Speaker extends Sound {
        int plays;

        Speaker() {
            // The data is empty because play is overridden and never hands it to a player.
            super(new byte[0], Sound.FORMAT_WAV);
        }

        public void play(int loops) {
            plays++;
        }
    }

    private static int[] plays(Speaker[] speakers) {
        return new int[] {speakers[0].plays, speakers[1].plays, speakers[2].plays};
    }

    @Test
    public void startPopAndShotPlayTheirClipsUnlessSoundIsOff() throws Exception {
        BubbleCanvas game = (BubbleCanvas) Phone.get(Phone.title(), "gameCanvas");
        Sound[] sounds = (Sound[]) Phone.get(game, "sounds");
        Speaker[] speakers = new Speaker[3];
        for (int i = 0; i < 3; i++) {
            assertNotNull("clip " + i + " loaded", sounds[i]);
            // The array is the canvas's own, so replacing its elements redirects playback; this
            // happens before 新游戏 so that the start clip is counted.
            sounds[i] = speakers[i] = new Speaker();
        }
        Phone.command("新游戏");
        Phone.await(BubbleCanvas.class);
        Phone.until(() -> Phone.number(game, "gameState") == 1, "aiming");
        Phone.board(2, 1, 3, 1, 5, 3);
        Phone.shoot(game, 1);
        // pyonpa.wav at the start, erase.wav for the pop, shot.wav for the shot
        assertArrayEquals(new int[] {1, 1, 1}, plays(speakers));

        Phone.key(-6);
        Phone.await(BubbleGameCanvas.class);
        Phone.command("设置");
        Phone.await(SettingsList.class);
        Phone.command("更换");
        Phone.command("返回");
        Phone.await(BubbleGameCanvas.class);
        Phone.command("继续");
        Phone.await(BubbleCanvas.class);
        Phone.board(2, 1, 3, 1, 5, 3);
        Phone.shoot(game, 1);
        Phone.key(-6);
        Phone.await(BubbleGameCanvas.class);
        Phone.command("新游戏");
        Phone.until(() -> Phone.number(game, "shotsFired") == 0, "a new game");
        assertArrayEquals(new int[] {1, 1, 1}, plays(speakers));
    }
}

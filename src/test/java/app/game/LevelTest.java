package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Through the village's south exit to the mountain road and back, with the keys. */
public class LevelTest {
    static GameMenu m;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        m = Main.canvas.stage;
    }

    static void walk(int key, int n) {
        for (int i = 0; i < n; i++) {
            Emulator.press(key);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean met() {
                    return !ItemTable.walking && Emulator.state() == 6;
                }
            }, 5000);
        }
    }

    static void at(int level, int col, int row, int facing) {
        assertEquals(level, m.accessStat(2, 0, false));
        assertEquals(col, m.player.props[0]);
        assertEquals(row, m.player.props[1]);
        assertEquals(facing, m.player.props[8]);
    }

    @Test
    public void theExitLeadsToTheMountainRoadAndBack() {
        walk(-4, 5);
        walk(-2, 19);
        at(1, 7, 2, 0);
        // The road's level script changed the music; its map and scripts are the level's own.
        assertEquals(2, GameEngine.currentTrack);
        assertEquals(15, m.viewport[10]);
        assertEquals(8, GameMenu.gridData.length);
        walk(-1, 1);
        at(0, 10, 23, 2);
        assertEquals(1, GameEngine.currentTrack);
        assertEquals(20, m.viewport[10]);
        walk(-1, 1);
        at(0, 10, 22, 2);
    }
}

package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Talking to the village elder with the keys: his lines, his question, both answers. */
public class TalkTest {
    static GameEngine e;
    static GameMenu m;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.newGame();
        e = Main.canvas;
        m = e.stage;
    }

    /** Waits for the dialog box (or the prompt) and returns its wrapped lines. */
    static String[] shown(final String box) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                try {
                    return Boolean.TRUE.equals(ScriptRulesTest.get(Main.canvas, box + "Open", null));
                } catch (Exception x) {
                    throw new AssertionError(x);
                }
            }
        }, 20000);
        return (String[]) ScriptRulesTest.get(Main.canvas, box + "Lines", null);
    }

    static void talkToElder() {
        Emulator.press(-1);
        Emulator.press(-5);
    }

    @Test
    public void theElderTalksAsksAndRewardsTheYes() throws Exception {
        for (int i = 0; i < 3; i++) {
            Emulator.press(-4);
            Emulator.ticks(5);
        }
        talkToElder();
        assertArrayEquals(new String[] {"勇士，你来得正好！", "最近山路上常有狼群出没。"}, shown("dialog"));
        assertSame(e.actorData[2].elementAt(1), ScriptRulesTest.get(e, "portrait", null));
        assertFalse(e.speakerIsHero);
        Emulator.press(-5);
        assertArrayEquals(new String[] {"村长有何吩咐?"}, shown("dialog"));
        assertTrue(e.speakerIsHero);
        // "^3^": the view moves to the boy (script id 3) before the line shows.
        Emulator.press(-5);
        assertEquals("我的孙儿小童就在那边，", shown("dialog")[0]);
        Sprite boy = ScriptRulesTest.withId(3);
        assertEquals(boy.state[0], m.viewport[12]);
        assertEquals(boy.state[1], m.viewport[13]);
        Emulator.press(-5);
        assertArrayEquals(new String[] {"你愿意去山路帮猎户收集狼皮吗?"}, shown("prompt"));

        // No: the kind-10 line, nothing given; he asks again on the next talk.
        Emulator.press(-4);
        Emulator.press(-5);
        assertArrayEquals(new String[] {"唉，那你再考虑考虑吧。"}, shown("dialog"));
        Emulator.press(-5);
        Emulator.waitState(6);
        assertEquals(100, m.player.stats[10]);
        // The back key skips the rest of his lines.
        talkToElder();
        shown("dialog");
        Emulator.press(-7);
        shown("prompt");
        assertEquals("勇士，你来得正好！", e.dialogCache[0]);

        // Yes: his lines, then gold, experience (a level), items, the task, the boy's walk.
        Emulator.press(-5);
        assertEquals("太好了！这些盘缠和物品你先拿着。", shown("dialog")[0]);
        Emulator.press(-5);
        shown("dialog");
        Emulator.press(-5);
        assertEquals("勇士，村口到了！", shown("dialog")[0]);
        assertEquals("600 2 5 1 1 1 9,21", m.player.stats[10] + " " + m.player.stats[11] + " " + ItemTable.countItem(9)
            + " " + ItemTable.countItem(5) + " " + ItemTable.countItem(6) + " " + ItemTable.tasks[0][0] + " "
            + boy.props[0] + "," + boy.props[1]);
        Emulator.press(-5);
        Emulator.waitState(6);
        // The answer moved his script on: the next talk gives the other line.
        talkToElder();
        assertEquals("山路就在村子南边的出口外，", shown("dialog")[0]);
        Emulator.press(-5);
        Emulator.waitState(6);
    }
}

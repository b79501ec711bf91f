package app.game;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The fee dialog through PagedDialog, PaymentTask, RequestTask and a billing server of this test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeeTest {
    /** What the test's billing server answers; only this test code ever says PAID. */
    static volatile String answer = "REFUSED";
    static final Vector requests = new Vector();
    static HttpServer server;
    static GameMenu game;

    @BeforeClass
    public static void start() throws Exception {
        server = billing();
        Emulator.start("Billing-Url: http://127.0.0.1:" + server.getAddress().getPort() + "/pay/\n");
        Emulator.press(-5);
        Emulator.waitState(6);
        game = Main.canvas.stage;
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** A server like stubs/billing_server.py that records each request and answers answer. */
    static HttpServer billing() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                StringBuffer body = new StringBuffer();
                for (int c; (c = in.read()) != -1;) {
                    body.append((char) c);
                }
                requests.addElement(ex.getRequestURI().getPath() + "?" + body);
                byte[] out = answer.getBytes("UTF-8");
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        s.start();
        return s;
    }

    /** n steps in one direction, each finished before the next. */
    static void walk(int dir, int n) {
        for (int i = 0; i < n; i++) {
            Emulator.press(dir);
            for (int t = 0; t < 40 && (ItemTable.walking || Emulator.state() != 6); t++) {
                Emulator.ticks(1);
            }
        }
    }

    /** Opens the quick menu (right soft key), goes down to entry and waits for its fee dialog. */
    static void openQuickFee(int entry) {
        Emulator.press(-7);
        for (int i = 0; i < 9 && Main.canvas.stage.slotIds[0] != entry; i++) {
            Emulator.press(-2);
        }
        MenuTest.key(-6);
        MenuTest.waitShown(PagedDialog.getInstance());
    }

    static void pay(final int status) throws InterruptedException {
        MenuTest.key(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return RequestManager.getStatus() == status;
            }
        }, 10000);
        // The dialog clears the keys once the payment has ended: a player reads the result first.
        Thread.sleep(300);
        MenuTest.key(-5);
        MenuTest.waitShown(Main.canvas);
        Emulator.ticks(1);
    }

    @Test
    public void t1GateRefusedStepsBackAndGrantsNothing() throws Exception {
        walk(-4, 5);
        walk(-2, 19);
        assertEquals(1, game.accessStat(2, 0, false));
        walk(-2, 15);
        MenuTest.key(-2);
        MenuTest.waitShown(PagedDialog.getInstance());
        assertEquals(0, PagedDialog.getInstance().feeIndex);
        pay(5);
        assertEquals("/pay/level?fee=0&price=2", requests.elementAt(0));
        Emulator.ticks(3);
        assertEquals(1, game.accessStat(2, 0, false));
        assertEquals(15, game.player.props[1]);
        assertEquals(100, game.player.stats[10]);
        assertEquals(0, GameEngine.unlockFlags);
        assertEquals(0, PagedDialog.counters[0] + PagedDialog.spent);
    }

    @Test
    public void t2CancelReturnsAtOnce() {
        openQuickFee(1);
        MenuTest.key(-7);
        MenuTest.waitShown(Main.canvas);
        Emulator.ticks(1);
        assertEquals(1, requests.size());
        assertEquals(0, GameEngine.unlockFlags);
        Emulator.press(-7);
    }

    @Test
    public void t3PaidGrantsRewardAndOpensGate() throws Exception {
        answer = "PAID";
        openQuickFee(1);
        pay(4);
        assertEquals(5100, game.player.stats[10]);
        assertEquals(1, GameEngine.unlockFlags);
        assertEquals(1, PagedDialog.counters[0]);
        assertEquals(2, PagedDialog.spent);
        Emulator.press(-7);
        walk(-2, 3);
        assertEquals(17, game.accessStat(2, 0, false));
    }

    /** A fee text longer than the screen, in two payments: scrolled, left, opened again, paid once. */
    @Test
    public void t4LongTextOpensAtItsTopAndTheHelpShowsAfterScrolling() throws Exception {
        StringBuffer text = new StringBuffer("1");
        for (int i = 2; i <= 30; i++) {
            text.append('|').append(i);
        }
        GameData.feeTexts[1] = text.toString();
        GameData.feeModes[1][0] = 2;
        openQuickFee(2);
        MenuTest.key(-2);
        MenuTest.key(-2);
        MenuTest.key(-7);
        MenuTest.waitShown(Main.canvas);
        Emulator.ticks(1);
        Emulator.press(-7);
        openQuickFee(2);
        assertEquals(0, dialogPixel(120, 300)); // no up arrow: the text starts at its first line
        MenuTest.key(-2);
        MenuTest.key(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return PagedDialog.counters[1] == 1 && RequestManager.getStatus() == 4;
            }
        }, 10000);
        dialogPixel(0, 0); // the help text of the second payment paints
        Thread.sleep(300);
        MenuTest.key(-5);
        MenuTest.waitShown(Main.canvas);
    }

    /** Paints the fee dialog off-screen and gives the colour at (x, y). */
    static int dialogPixel(int x, int y) {
        Image image = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
        PagedDialog.getInstance().paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}

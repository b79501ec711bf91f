package app.game;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Save and continue. The emulator's state is global to its JVM and a second start there would
 * keep the game's statics, so each later start of the MIDlet is a child JVM (main below) with the
 * same user.home and file record stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static final File home = new File("target/save-home").getAbsoluteFile();
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        delete(home);
        FeeTest.answer = "PAID";
        server = FeeTest.billing();
        Emulator.start("Billing-Url: http://127.0.0.1:" + server.getAddress().getPort() + "/pay/\n", home, "file");
        Emulator.press(-5);
        Emulator.waitState(6);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static void delete(File f) {
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        f.delete();
    }

    /** Level, tile position, gold and the bag rows of the running game. */
    static String where() {
        GameMenu g = Main.canvas.stage;
        StringBuffer b = new StringBuffer();
        b.append(g.accessStat(2, 0, false)).append(' ').append(g.player.props[0]).append(',')
                .append(g.player.props[1]).append(" gold ").append(g.player.stats[10]).append(" bag");
        for (int i = 0; i < ItemTable.inventorySize; i++) {
            b.append(' ').append(ItemTable.inventory[i][0]).append('x').append(ItemTable.inventory[i][1]);
        }
        return b.toString();
    }

    static String globals() {
        return GameEngine.unlockFlags + "," + PagedDialog.spent + "," + PagedDialog.counters[3];
    }

    /** A fresh start of the MIDlet in a child JVM; it picks "continue" or "new" and reports. */
    static String[] startAgain(String choice) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), SaveTest.class.getName(), home.getPath(), choice)
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        StringBuffer out = new StringBuffer();
        String[] report = null;
        for (String line; (line = in.readLine()) != null;) {
            out.append(line).append('\n');
            if (line.startsWith("REPORT|")) {
                report = line.substring(7).split("\\|");
            }
        }
        p.waitFor();
        if (report == null) {
            throw new AssertionError("no report from the second start:\n" + out);
        }
        return report;
    }

    public static void main(String[] args) {
        try {
            Emulator.start("", new File(args[0]), "file");
            Emulator.ticks(2);
            if (args[1].equals("continue")) {
                Emulator.press(-2);
            }
            Emulator.press(-5);
            Emulator.waitState(6);
            System.out.println("REPORT|" + where() + "|" + Main.canvas.stage.hasSave() + "|" + globals());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    @Test
    public void t1SavedGameContinuesInAFreshStart() throws Exception {
        FeeTest.walk(-4, 5);
        FeeTest.walk(-2, 21);
        // Paid fees change the bag (fee 3, quick menu entry 3), the gold (fee 0) and the globals.
        FeeTest.openQuickFee(3);
        FeeTest.pay(4);
        Emulator.press(-7);
        FeeTest.openQuickFee(1);
        FeeTest.pay(4);
        Emulator.press(-7);
        FeeTest.walk(-4, 1);
        // Save from the system page: menu, the last tab, the entry "save".
        Emulator.press(-6);
        Emulator.press(-3);
        Emulator.press(-6);
        for (int i = 0; i < 9 && Main.canvas.stage.cursor != 2; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-6);
        Emulator.press(-5);
        String saved = where();
        assertEquals("1 8,4", saved.substring(0, 5));
        String[] report = startAgain("continue");
        assertEquals(saved, report[0]);
        assertEquals("9,6,1", report[2]);
    }

    @Test
    public void t2NewGameRemovesTheOldSaveAndKeepsTheGlobals() throws Exception {
        String[] report = startAgain("new");
        assertEquals("0 5,5 gold 100", report[0].substring(0, 14));
        assertEquals("false", report[1]);
        assertEquals("9,6,1", report[2]);
    }
}

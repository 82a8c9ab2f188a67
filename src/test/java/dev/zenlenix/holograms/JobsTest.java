/*
 * Drives the holograms plug-in end to end: script lines and slash commands go to a ServerConsole,
 * then each test checks the DecentHolograms store, what the lines printed, or the records captured
 * from the plug-in's logger. Before each test a new console resets the world, the script engine
 * and the hologram store, and Steve joins at 0 64 0, so no test sees another's holograms or
 * variables. run captures System.out around the lines, while lines and where read a hologram's
 * page contents and location straight from DHAPI. Timed behaviour is driven with /tick; the expiry
 * tests show that 20 ticks make one second.
 */
package dev.zenlenix.holograms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import console.ServerConsole;
import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramLine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Each job of the plug-in, run from script lines through the stand-in server console. */
class JobsTest {
    /**
     * Most tests place holograms here; where() of such a hologram gives "world 1.0, 64.0, 1.0".
     */
    static final String AT = "location(1, 64, 1, \"world\")";
    /**
     * The expected INFO and SEVERE messages arrive on this named logger, so its records are what
     * the tests read through log.
     */
    private static final Logger LOG = Logger.getLogger("HyperHolograms");
    /**
     * Each record is stored as "LEVEL message", so the rule tests can count warnings by the prefix
     * "WARNING test.zn:".
     */
    final List<String> log = new ArrayList<>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getLevel() + " " + record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private ServerConsole console;

    @BeforeEach
    void start() throws Exception {
        // Keeps the records from also reaching the root logger's handlers; the handler below still
        // receives every one.
        LOG.setUseParentHandlers(false);
        // Added before the console is built, because the plug-in logs its start-up message while
        // the constructor enables it.
        LOG.addHandler(handler);
        console = new ServerConsole("test.zn", true);
        // With no coordinates given, /join places the player at 0 64 0; the last player to join is
        // the one script lines run as.
        run("/join Steve 0 64 0");
    }

    @AfterEach
    void stop() {
        // LOG is static and outlives each test instance, so a handler left attached would keep
        // filling an old test's list.
        LOG.removeHandler(handler);
    }

    /**
     * The log is cleared first, so only the records from the new start remain; nobody is joined
     * afterwards, so callers must /join again.
     */
    void restart(boolean decentHolograms) throws Exception {
        log.clear();
        console = new ServerConsole("test.zn", decentHolograms);
    }

    /** Runs the lines and gives what they printed. */
    String run(String... lines) {
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush writes each println through at once; the finally block restores the real
        // stream even if a line throws.
        System.setOut(new PrintStream(out, true));
        try {
            for (String line : lines) console.run(line);
        } finally {
            System.setOut(was);
        }
        // Trimming drops the last newline, so two printed lines compare as "true\nfalse".
        return out.toString().trim();
    }

    static List<String> lines(String name, int page) {
        // Pages count from 0 here, so lines("a", 1) reads the second page; a missing hologram or
        // page makes this throw NullPointerException.
        return DHAPI.getHologram(name).getPage(page).getLines().stream().map(HologramLine::getContent).toList();
    }

    static String where(String name) {
        return DHAPI.getHologram(name).getLocation().toString();
    }

    @Test
    void startRegistersTheSyntax() {
        // This message is logged while the console constructor enables the plug-in in start().
        assertTrue(log.contains("INFO Scripts can now use 'create holo', 'show holo ... to player' and 'on holo click'."));
        assertEquals("false", run("print holo exists \"a\""));
    }

    @Test
    void stopDeletesOnlyTheHologramsMadeForATimeAndUnregisters() {
        // After /stop, only the hologram made "for 100" seconds is gone, and the plug-in's syntax
        // is unregistered.
        run("create holo \"brief\" at " + AT + " for 100", "create holo \"kept\" at " + AT, "/stop");
        assertEquals(List.of("kept"), Hologram.getCachedHologramNames());
        // With the syntax gone, the line no longer parses and the engine prints an error prefixed
        // "test.zn:".
        assertTrue(run("print all holos").startsWith("test.zn:"));
    }

    @Test
    void createMakesOrRemakesAHologram() {
        run("create holo \"a\" at " + AT + " with lines \"x\", \"y\"");
        assertEquals(List.of("x", "y"), lines("a", 0));
        // Creating under an existing name replaces the hologram: the extra page is gone, and the
        // new location and lines take over.
        run("add page to holo \"a\" with lines \"p\"", "create holo \"a\" at location(5, 6, 7, \"world\") with lines \"z\"");
        assertEquals("world 5.0, 6.0, 7.0", where("a"));
        assertEquals(1, DHAPI.getHologram("a").size());
        assertEquals(List.of("z"), lines("a", 0));
        // A create without "with lines" leaves the lines it already had ("z").
        run("create holo \"a\" at " + AT);
        assertEquals(List.of("z"), lines("a", 0));
    }

    @Test
    void createForAWhileDeletesItAfterThoseSeconds() {
        // "for 1" is 20 ticks: the hologram is still there after 19 and removed on the 20th.
        run("create holo \"a\" at " + AT + " with lines \"x\" for 1", "/tick 19");
        assertEquals(List.of("x"), lines("a", 0));
        run("/tick 1");
        assertNull(DHAPI.getHologram("a"));
    }

    @Test
    void leaderboardListsTheTopPlayersAndIsRebuilt() {
        // Steve sets 50, then Alex joins, becomes the script's player and sets 1234; top 1 shows
        // Alex, with the score grouped as 1,234.
        run("set {score} to 50", "/join Alex", "set {score} to 1234",
                "create holo \"top\" at " + AT + " showing top 1 by {score} titled \"&6Top\"");
        assertEquals(List.of("&6Top", "&e1. &fAlex &7- &a1,234"), lines("top", 0));
        // Steve becomes the script's player again and sets 2000; the board is rebuilt only once
        // 600 ticks have passed, so at 599 it still shows Alex.
        run("/join Steve", "set {score} to 2000", "/tick 599");
        assertEquals("&e1. &fAlex &7- &a1,234", lines("top", 0).get(1));
        run("/tick 1");
        assertEquals("&e1. &fSteve &7- &a2,000", lines("top", 0).get(1));
    }

    @Test
    void followCarriesTheHologramToThePlayer() {
        // Three blocks above Steve at 0 64 0 gives 67.
        run("create holo \"a\" at " + AT, "make holo \"a\" follow player 3 blocks above");
        assertEquals("world 0.0, 67.0, 0.0", where("a"));
        // After the teleport, one tick is not enough; the hologram reaches Steve only on the
        // second tick.
        run("/tp Steve 10 64 10", "/tick 1");
        assertEquals("world 0.0, 67.0, 0.0", where("a"));
        run("/tick 1");
        assertEquals("world 10.0, 67.0, 10.0", where("a"));
        run("make holo \"a\" follow \"Steve\"");
        // Following by name with no offset puts it 2.6 above the player: 64 + 2.6 = 66.6.
        assertEquals("world 10.0, 66.6, 10.0", where("a"));
    }

    @Test
    void stopFollowingLeavesTheHologramWhereItIs() {
        run("create holo \"a\" at " + AT, "make holo \"a\" follow player", "stop holo \"a\" following",
                "/tp Steve 10 64 10", "/tick 2");
        // It keeps the 66.6 height that following gave it and ignores the later teleport.
        assertEquals("world 0.0, 66.6, 0.0", where("a"));
    }

    @Test
    void deleteAndMove() {
        run("create holo \"a\" at " + AT, "create holo \"b\" at " + AT, "delete holo \"a\"",
                "move holo \"b\" to location(2, 3, 4, \"world\")");
        assertEquals(List.of("b"), Hologram.getCachedHologramNames());
        assertEquals("world 2.0, 3.0, 4.0", where("b"));
        // Deleting "a" must also drop its expiry and its follow, so the new "a" outlives 20 ticks
        // and stays at 1, 64, 1.
        run("create holo \"a\" at " + AT + " for 1", "make holo \"a\" follow player", "delete holo \"a\"",
                "create holo \"a\" at " + AT, "/tick 20");
        assertEquals("world 1.0, 64.0, 1.0", where("a"));
    }

    @Test
    void hideAndShowForAnAudience() {
        run("/join Alex", "/join Steve", "create holo \"a\" at " + AT, "hide holo \"a\" from everyone", "show holo \"a\" to \"Alex\"");
        String shown = run("/holos");
        assertTrue(shown.contains("hidden by default"), shown);
        // The page stored from 0 is printed from 1; "hidden by default" comes from "hide ... from
        // everyone".
        assertTrue(shown.contains("Alex sees page 1\n  shown to Alex\n  hidden from Steve"), shown);
        // "player" means the script's player, Steve, who joined last.
        run("show holo \"a\" to player");
        assertTrue(run("/holos").contains("Steve sees page 1\n  shown to Alex, Steve"));
    }

    @Test
    void lineEdits() {
        run("create holo \"a\" at " + AT + " with lines \"x\", \"y\"", "set line 2 of holo \"a\" to \"z\"",
                "set line 3 of holo \"a\" to \"w\"", "remove line 1 of holo \"a\"", "add line 5 to holo \"a\"");
        assertEquals(List.of("z", "w", "5"), lines("a", 0));
    }

    @Test
    void pagesAreAddedAndShown() {
        run("create holo \"a\" at " + AT + " with lines \"x\"", "add page to holo \"a\" with lines \"p\", \"q\"",
                "show page 2 of holo \"a\" to player");
        assertEquals(List.of("p", "q"), lines("a", 1));
        assertTrue(run("/holos").contains("Steve sees page 2"));
    }

    @Test
    void viewDistanceIsHeldTo256() {
        run("create holo \"a\" at " + AT, "set view distance of holo \"a\" to 1000");
        // The requested 1000 is cut to 256 for both the display range and the update range.
        assertTrue(run("/holos").contains("display range 256, update range 256"));
    }

    @Test
    void expressions() {
        run("create holo \"b\" at location(1, 64, 9, \"world\") with lines \"x\", \"y\"",
                "create holo \"a\" at " + AT, "create holo \"far\" at location(500, 64, 0, \"world\")");
        assertEquals("true\nfalse", run("print holo exists \"a\"", "print holo exists \"c\""));
        // Location values print whole numbers without ".0", unlike where().
        assertEquals("world 1, 64, 9", run("print location of holo \"b\""));
        assertEquals("x, y", run("print lines of holo \"b\""));
        assertEquals("1", run("print pages of holo \"b\""));
        // Names come back sorted, not in creation order (b was made first).
        assertEquals("a, b, far", run("print all holos"));
        // Measured from 1, 64, 0: a is 1 block away and b 9, while far is 499 away and left out.
        assertEquals("a, b", run("print holos within 10 blocks of location(1, 64, 0, \"world\")"));
        // From 0, 64, 8, b is about 1.41 blocks away and a about 7.07, so b wins; no hologram is
        // in the nether, which gives none.
        assertEquals("b\nnone", run("print nearest holo to location(0, 64, 8, \"world\")",
                "print nearest holo to location(0, 64, 8, \"nether\")"));
    }

    @Test
    void clickFiresTheEventOnTheNextTick() {
        run("create holo \"Board\" at " + AT, "add page to holo \"Board\" with lines \"p\"");
        assertEquals("", run("/click Steve Board 2 shift_left"));
        // The event waits for the next tick; its key is the name in lower case, the page counts
        // from 1, and shift_left becomes "shift left".
        assertEquals("on holo click \"board\" {click=shift left, holo=Board, page=2} by Steve", run("/tick 1"));
    }

    /** The rules the jobs rest on: bounds, names, numbers out of range, timers and the start check. */
    @Nested
    class Rules {
        @Test
        void clampsHoldTheirBounds() {
            run("/join Alex", "set {score} to 2", "create holo \"top\" at " + AT + " showing top 0 by {score}",
                    "create holo \"a\" at " + AT, "make holo \"a\" follow player -10 blocks above",
                    "set view distance of holo \"a\" to 0");
            // Top 0 is raised to 1, so one row still shows.
            assertEquals(List.of("&e1. &fAlex &7- &a2"), lines("top", 0));
            // The offset of -10 is held to -5: 64 - 5 = 59.
            assertEquals("world 0.0, 59.0, 0.0", where("a"));
            // A view distance of 0 is raised to 1 for both ranges.
            assertTrue(run("/holos").contains("display range 1, update range 1"));
        }

        @Test
        void leaderboardWithoutScoresOrWithFractions() {
            run("create holo \"top\" at " + AT + " showing top 5 by {score} titled \"T\"");
            // With no scores set, the board shows one "&7Nobody yet" row under the title.
            assertEquals(List.of("T", "&7Nobody yet"), lines("top", 0));
            run("set {score} to 12.5", "/tick 600");
            // After the rebuild at 600 ticks, a fractional score prints with two decimals: 12.5
            // shows as 12.50.
            assertEquals(List.of("T", "&e1. &fSteve &7- &a12.50"), lines("top", 0));
        }

        @Test
        void badNamesAndPlacesOnlyWarn() {
            // Rejected are "bad name!", 65 characters, and the world "nether", which isn't loaded;
            // the padded 64-character name is accepted because quoted text is trimmed, so 64 is
            // the longest name allowed.
            run("create holo \"bad name!\" at " + AT, "create holo \"" + "x".repeat(65) + "\" at " + AT,
                    "create holo \"ok\" at location(0, 0, 0, \"nether\")", "create holo \" " + "y".repeat(64) + " \" at " + AT);
            assertEquals(List.of("y".repeat(64)), Hologram.getCachedHologramNames());
            assertEquals(3, log.stream().filter(l -> l.startsWith("WARNING test.zn:")).count(), log.toString());
        }

        @Test
        void linesAndPagesOutOfRangeOnlyWarn() {
            run("create holo \"a\" at " + AT + " with lines \"x\"", "set line 0 of holo \"a\" to \"z\"",
                    "set line 3 of holo \"a\" to \"z\"", "remove line 2 of holo \"a\"", "show page 0 of holo \"a\" to player",
                    "show page 2 of holo \"a\" to player");
            assertEquals(List.of("x"), lines("a", 0));
            assertEquals(5, log.stream().filter(l -> l.startsWith("WARNING test.zn:")).count(), log.toString());
            // Neither show succeeded, so no player is recorded as viewing a page.
            assertFalse(run("/holos").contains("sees page"));
        }

        @Test
        void aLaterExpiryReplacesTheEarlierOne() {
            // The second create's 3 seconds (60 ticks) replaces the 1-second expiry, so the
            // hologram outlives tick 20 and goes at tick 60.
            run("create holo \"a\" at " + AT + " for 1", "create holo \"a\" at " + AT + " for 3", "/tick 59");
            assertEquals(List.of("a"), Hologram.getCachedHologramNames());
            run("/tick 1");
            assertNull(DHAPI.getHologram("a"));
        }

        @Test
        void followWaitsForAnOfflinePlayerAndNeedsSomeoneOnline() {
            run("create holo \"a\" at " + AT, "make holo \"a\" follow player", "/quit Steve", "/tick 10");
            // While Steve is offline the hologram stays where following left it.
            assertEquals("world 0.0, 66.6, 0.0", where("a"));
            run("/join Steve 9 64 9", "/tick 2");
            // Once he rejoins at 9 64 9, following resumes within two ticks.
            assertEquals("world 9.0, 66.6, 9.0", where("a"));
            run("make holo \"a\" follow \"Nobody\"");
            // A name with no matching player online is refused with a logged warning.
            assertTrue(log.get(log.size() - 1).contains("there is nobody for the holo 'a' to follow"));
        }

        @Test
        void withoutDecentHologramsItDisablesItself() throws Exception {
            restart(false);
            // The SEVERE record is the only one, because the log was cleared before the plug-in
            // started.
            assertEquals(List.of("SEVERE HyperHolograms needs DecentHolograms, which is not running. Install it and restart."), log);
            assertTrue(run("/join Steve", "create holo \"a\" at " + AT).startsWith("test.zn:2: no statement"));
        }
    }
}

/*
 * Drives the GiveawayZ plug-in end to end: each test starts a Server over a fresh temporary
 * folder, types lines such as "join alice op" or "alice /giveawayz list" through Console.type, and
 * advances the scheduler with tick(). Everything the server prints goes into one shared buffer,
 * and type and ticks reset it first, so each returned string holds only that call's output, with
 * colour codes removed. Saved state is checked by reading the YAML files under plugins/GiveawayZ.
 * @BeforeEach starts a server with Vault. A test that needs another start calls start again, which
 * builds a new Server over the same folder and so reloads what was saved.
 */
package com.dradevik.giveawayz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Runs GiveawayZ in the stand-in server, as plugin.yml loads it, through the console's lines.
 */
class GiveawayZTest {
    /**
     * JUnit gives each test a new empty directory, so files written by one test never reach
     * another, while a restart inside one test reuses them.
     */
    @TempDir
    File folder;
    /**
     * Every server built in a test prints here through an auto-flushing PrintStream, so the output
     * is readable as soon as a line runs.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        start(true);
    }

    private void start(boolean withVault) throws Exception {
        // The Server constructor makes itself Bukkit's current server, so static Bukkit calls
        // reach the newest one.
        server = new Server(folder, new PrintStream(out, true));
        // Vault, when asked for, is enabled before the plug-in named in plugin.yml, so the plug-in
        // can find the Economy service as it enables.
        server.start(withVault);
    }

    /** Types the lines and returns what was printed meanwhile. */
    private String type(String... lines) {
        // Clearing first keeps output from earlier steps out of the result.
        out.reset();
        for (String line : lines) {
            // Lines run in order and each sees the state the ones before it left, so a "hold" must
            // come before the "create" that uses the held item.
            Console.type(server, line);
        }
        return printed();
    }

    /**
     * The tests count 20 ticks per second: a 5s giveaway ends on tick 100, and the join delay of
     * two seconds is 40 ticks.
     */
    private String ticks(int count) {
        out.reset();
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        return printed();
    }

    /** What was printed, colour codes left out. */
    private String printed() {
        // The pattern drops the section sign and the one code character after it, so
        // "§a[GiveawayZ] hi" becomes "[GiveawayZ] hi".
        return out.toString().replaceAll("\u00a7.", "");
    }

    private File file(String name) {
        // Names may hold a subfolder, as in "players/bob.yml".
        return new File(folder, "plugins/GiveawayZ/" + name);
    }

    private void fillInventory(String player) {
        // 36 * 64 = 2304 stone, which the tests use to leave no room for a prize.
        server.getPlayer(player).getInventory().addItem(new ItemStack(new Material("STONE"), 36 * 64));
    }

    private void assertSaid(String line, String expected) {
        String said = type(line);
        // The failure message carries all that was printed, so a wrong wording is visible.
        assertTrue(said.contains(expected), line + " gave: " + said);
    }

    @Test
    void startWritesDefaultsAndTheNextStartReloadsGiveawaysWithTheirTimers() throws Exception {
        // These already exist because @BeforeEach started a server before the test body ran.
        assertTrue(file("config.yml").exists());
        assertTrue(file("giveaways.yml").exists());
        type("join alice op", "hold alice DIAMOND 3", "alice /giveawayz create gems 1 30s free",
                "alice /giveawayz create late 1 1h free", "join bob", "bob /giveawayz enter gems",
                "bob /giveawayz enter late");
        // Stopping calls onDisable on every plug-in, so the giveaways are in giveaways.yml before
        // the file is edited below.
        server.stop();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("giveaways.yml"));
        // With endTime a second in the past, 'late' must end on the first tick after reload
        // instead of running for another hour.
        saved.set("giveaways.late.endTime", System.currentTimeMillis() - 1000);
        saved.save(file("giveaways.yml"));

        start(true);
        // Participants come back from the file, but bob must join the new server to get messages.
        type("join bob");
        assertTrue(ticks(1).contains("[broadcast] [GiveawayZ] Giveaway 'late' has ended!"));
        assertSaid("bob /giveawayz list", "[bob] gems: 1 participants");
        // 600 ticks are 30 s, and only a few milliseconds of the 30 s that 'gems' was given have
        // passed, so its reloaded timer fires within this window.
        assertTrue(ticks(600).contains("[broadcast] [GiveawayZ] Winners: bob"));
    }

    @Test
    void helpShowsEndAndCancelToAdminsOnly() {
        type("join alice op", "join bob");
        String help = type("bob /giveawayz");
        assertTrue(help.contains("[bob] /giveawayz enter <name> - Enter a giveaway"));
        assertFalse(help.contains("/giveawayz end"));
        // An unknown subcommand shows the help too, and for an op it includes the admin lines.
        assertSaid("alice /giveawayz what", "[alice] /giveawayz cancel <name> - Cancel a giveaway");
    }

    @Test
    void createSavesTheHeldItemAndAnnouncesIt() {
        String said = type("join alice op", "hold alice DIAMOND 3", "alice /giveawayz create gems 2 1h 5");
        assertTrue(said.contains("[broadcast] [GiveawayZ] A new giveaway 'gems' has started!"));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("giveaways.yml"));
        assertEquals("DIAMOND", saved.getString("giveaways.gems.item.type"));
        assertEquals(3, saved.getInt("giveaways.gems.item.amount"));
        // A cost given as 5 is stored as a double.
        assertEquals(5.0, saved.getDouble("giveaways.gems.cost"));
    }

    @Test
    void freeEntryIsListedAndNamesAreShownToAdminsOnly() {
        type("join alice op", "join bob");
        assertSaid("bob /giveawayz list", "[bob] There are no active giveaways at the moment.");
        type("hold alice DIAMOND 3", "alice /giveawayz create gems 1 1h free");
        assertSaid("bob /giveawayz enter gems", "[bob] You have successfully entered the giveaway 'gems'!");
        // Slightly under an hour remains by the time list runs, which is shown as 59m.
        assertSaid("bob /giveawayz list", "[bob] gems: 1 participants, 59m");
        String info = type("bob /giveawayz info gems");
        // The newline right after DIAMOND shows that no display name follows the item type.
        assertTrue(info.contains("[bob] Item: DIAMOND\n") && info.contains("[bob] Cost to enter: Free")
                && info.contains("[bob] Participants: 1"));
        assertFalse(info.contains("Participants: bob"));
        assertSaid("alice /giveawayz info gems", "[alice] Participants: bob");
    }

    @Test
    void paidEntryChargesWhoCanPayAndRecordsNobodyElse() {
        type("join alice op", "hold alice GOLD_INGOT 1", "alice /giveawayz create gold 1 1h 50", "join bob",
                "money bob 80", "join carol", "money carol 10");
        // bob has 80, so the 50 fee is taken and 30 is left.
        assertSaid("bob /giveawayz enter gold", "[bob] You have been charged 50.0 to enter the giveaway.");
        // carol's 10 is below 50, so she is refused and not charged.
        assertSaid("carol /giveawayz enter gold", "[carol] You don't have enough money to enter this giveaway! Cost: 50.0");
        Economy economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
        assertEquals(30.0, economy.getBalance(server.getPlayer("bob")));
        assertEquals(10.0, economy.getBalance(server.getPlayer("carol")));
        // The newline right after bob shows that carol was not added to the names.
        assertSaid("alice /giveawayz info gold", "[alice] Participants: bob\n");
    }

    @Test
    void paidEntryIsRefusedWithoutVault() throws Exception {
        // This builds a second server over the same folder without Vault, so no Economy service is
        // registered.
        start(false);
        type("join alice op", "hold alice GOLD_INGOT 1", "alice /giveawayz create gold 1 1h 50", "join bob");
        assertSaid("bob /giveawayz enter gold", "[bob] Economy plugin not found, but this giveaway requires an entry fee!");
        assertSaid("bob /giveawayz info gold", "[bob] Participants: 0");
    }

    @Test
    void endGivesOnlineWinnersTheItemDropsWhatDoesNotFitAndStoresOfflinePrizes() {
        // carol quits and caroline joins, a different name, so carol is offline when the giveaway
        // ends and caroline must not get her prize.
        type("join alice op", "hold alice DIAMOND 3", "alice /giveawayz create gems 3 1h free", "join bob", "join carol",
                "join dave", "bob /giveawayz enter gems", "carol /giveawayz enter gems", "dave /giveawayz enter gems",
                "quit carol", "join caroline");
        // dave has no room left, so his 3 diamonds are dropped at his feet instead of being added.
        fillInventory("dave");
        String said = type("alice /giveawayz end gems");
        assertTrue(said.contains("[bob] [GiveawayZ] Congratulations! You won the giveaway 'gems'!"));
        assertTrue(said.contains("[world] 3 DIAMOND dropped at dave's feet"));
        assertSaid("inventory bob", "[console] bob has: 3 DIAMOND\n");
        // Prizes go by exact player name, so caroline gets nothing meant for carol.
        assertSaid("inventory caroline", "[console] caroline has nothing");
        // carol was offline, so her prize is stored in her own player file for later.
        List<Map<?, ?>> prizes = YamlConfiguration.loadConfiguration(file("players/carol.yml")).getMapList("prizes");
        assertEquals("gems", prizes.get(0).get("giveaway"));
        // An ended giveaway is removed from the list.
        assertSaid("bob /giveawayz list", "There are no active giveaways");
    }

    @Test
    void cancelRemovesTheGiveawayAndGivesNothingAndItsTimerLeavesANewOneAlone() {
        type("join alice op", "hold alice DIAMOND 3", "alice /giveawayz create gems 1 5s free", "join bob",
                "bob /giveawayz enter gems");
        assertSaid("alice /giveawayz cancel gems", "[broadcast] [GiveawayZ] Giveaway 'gems' has been cancelled by an admin.");
        assertSaid("bob /giveawayz info gems", "[bob] Giveaway not found!");
        assertSaid("inventory bob", "[console] bob has nothing");
        // A new giveaway takes the cancelled one's name.
        type("alice /giveawayz create gems 1 1h free");
        // 100 ticks are the 5 s after which the cancelled timer would have fired; no "has ended"
        // shows that it did not end the new 'gems'.
        assertFalse(ticks(100).contains("has ended"));
    }

    @Test
    void commandsCheckPermissionArgumentsHandNumbersAndNames() {
        type("join alice op", "join bob");
        assertSaid("bob /giveawayz create g 1 1h free", "[bob] You don't have permission to create giveaways!");
        assertSaid("bob /giveawayz end g", "[bob] You don't have permission to end giveaways!");
        assertSaid("bob /giveawayz cancel g", "[bob] You don't have permission to cancel giveaways!");
        // The cost argument is missing here, so the usage line is shown.
        assertSaid("alice /giveawayz create g 1 1h", "[alice] Usage: /giveawayz create");
        assertSaid("alice /giveawayz enter", "[alice] Usage: /giveawayz enter <name>");
        assertSaid("alice /giveawayz info", "[alice] Usage: /giveawayz info <name>");
        assertSaid("alice /giveawayz end", "[alice] Usage: /giveawayz end <name>");
        assertSaid("alice /giveawayz cancel", "[alice] Usage: /giveawayz cancel <name>");
        assertSaid("alice /giveawayz create g 1 1h free", "[alice] You must hold an item to create a giveaway!");
        type("hold alice DIAMOND");
        // The duration "m" has no number.
        assertSaid("alice /giveawayz create x 1 m free", "[alice] Invalid number format!");
        type("alice /giveawayz create g 1 1h free");
        assertSaid("alice /giveawayz create g 2 2h free", "[alice] A giveaway with this name already exists!");
        // Giveaways are saved under dotted paths such as giveaways.<name>.endTime, and a dot in
        // the name would split it into nested keys.
        assertSaid("alice /giveawayz create a.b 1 1h free", "[alice] A giveaway name can't contain a dot!");
        assertSaid("bob /giveawayz enter nope", "[bob] Giveaway not found!");
        assertSaid("bob /giveawayz info nope", "[bob] Giveaway not found!");
        assertSaid("alice /giveawayz end nope", "[alice] Giveaway not found!");
        assertSaid("alice /giveawayz cancel nope", "[alice] Giveaway not found!");
        type("bob /giveawayz enter g");
        assertSaid("bob /giveawayz enter g", "[bob] You are already participating in this giveaway!");
    }

    /**
     * A line with no player name in front is typed by the console.
     */
    @Test
    void consoleIsRefused() {
        assertSaid("/giveawayz list", "[console] This command can only be executed by players!");
    }

    @Test
    void giveawayEndsByItselfWhenItsDurationHasPassed() {
        type("join alice op", "hold alice DIAMOND 3", "alice /giveawayz create t 1 5s free", "join bob",
                "bob /giveawayz enter t");
        // The 5 s duration is 100 ticks, so nothing ends on ticks 1 to 99.
        assertFalse(ticks(99).contains("has ended"));
        assertTrue(ticks(1).contains("[broadcast] [GiveawayZ] Winners: bob"));
        assertSaid("inventory bob", "[console] bob has: 3 DIAMOND\n");
    }

    @Test
    void scheduledEntryStartsOnTheFirstCheckAndRecordsItsRun() throws Exception {
        // The config is rewritten before the restart below, so the new server's plug-in reads this
        // scheduled entry.
        Files.writeString(file("config.yml").toPath(), String.join("\n", "scheduled-giveaways:", "  vip:",
                "    schedule: daily", "    winners: 1", "    duration: 1h", "    cost: 0", "    item:",
                "      type: DIAMOND", "      display-name: VIP Gem"));
        start(true);
        // Nothing about vip appears in the first 1199 ticks; the check that starts it runs on tick
        // 1200, one minute in.
        assertFalse(ticks(1199).contains("vip"));
        assertTrue(ticks(1).contains("[broadcast] [GiveawayZ] A scheduled giveaway 'vip' has started!"));
        type("join bob");
        // The display-name from the config is shown in parentheses after the type.
        assertSaid("bob /giveawayz info vip", "[bob] Item: DIAMOND (VIP Gem)");
        assertNotNull(YamlConfiguration.loadConfiguration(file("config.yml")).getString("scheduled-giveaways.vip.last-run"));
    }

    @Test
    void dailyGiveawayStartsAnEmptyRoundAndAnUnknownScheduleEndsOnce() {
        // 'd' repeats daily; per the test name, 'hourly' counts as an unknown schedule, so 'h'
        // ends once.
        type("join alice op", "hold alice DIAMOND 1", "alice /giveawayz create d 1 5s free daily",
                "alice /giveawayz create h 1 5s free hourly", "join bob", "bob /giveawayz enter d", "bob /giveawayz enter h");
        assertTrue(ticks(100).contains("[broadcast] [GiveawayZ] Giveaway 'd' has been rescheduled!"));
        String list = type("bob /giveawayz list");
        // The new round of 'd' starts empty, with a full day left, which shows as 23h.
        assertTrue(list.contains("[bob] d: 0 participants, 23h"));
        assertFalse(list.contains("[bob] h:"));
        // bob was the only entrant of both, so he won one diamond from each.
        assertSaid("inventory bob", "[console] bob has: 2 DIAMOND\n");
    }

    @Test
    void offlineWinnerGetsThePrizeTwoSecondsAfterJoining() {
        type("join alice op", "hold alice EMERALD 2", "alice /giveawayz create e 1 1h free", "join bob",
                "bob /giveawayz enter e", "quit bob", "alice /giveawayz end e", "join bob", "quit bob");
        // 40 ticks after that short visit, nothing is delivered, because bob is offline.
        assertFalse(ticks(40).contains("[bob]"));
        type("join bob");
        assertTrue(file("players/bob.yml").exists());
        assertFalse(ticks(39).contains("[bob]"));
        // The prize arrives exactly 40 ticks, two seconds, after the join.
        assertTrue(ticks(1).contains("[bob] [GiveawayZ] You received your prize from giveaway 'e'!"));
        // The player file is deleted once no stored prize is left.
        assertFalse(file("players/bob.yml").exists());
        assertSaid("inventory bob", "[console] bob has: 2 EMERALD\n");
    }

    @Test
    void expiredPrizesAreDroppedAndAFullInventoryKeepsTheRest() throws Exception {
        // Prize timestamps are in milliseconds, like System.currentTimeMillis.
        long now = System.currentTimeMillis();
        file("players").mkdirs();
        Files.writeString(file("players/bob.yml").toPath(), String.join("\n", "prizes:",
                "- {giveaway: old, item: {type: DIAMOND}, timestamp: " + (now - 31L * 24 * 60 * 60 * 1000) + "}",
                "- {giveaway: new, item: {type: STONE, amount: 3}, timestamp: " + now + "}"));
        type("join bob");
        // One short of fillInventory's 2304 stone, so only one of the 3 stone in the new prize
        // fits.
        server.getPlayer("bob").getInventory().addItem(new ItemStack(new Material("STONE"), 36 * 64 - 1));
        assertTrue(ticks(40).contains("[bob] [GiveawayZ] Your inventory is full!"));
        List<Map<?, ?>> prizes = YamlConfiguration.loadConfiguration(file("players/bob.yml")).getMapList("prizes");
        assertEquals(1, prizes.size());
        assertEquals("new", prizes.get(0).get("giveaway"));
        // 3 stone minus the 1 that fit leaves 2, written back with the prize.
        assertEquals(2, ((Map<?, ?>) prizes.get(0).get("item")).get("amount"));
    }
}

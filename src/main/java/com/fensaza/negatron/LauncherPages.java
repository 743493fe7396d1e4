/*
 * Reads the game's save slots from a save folder and builds the launcher's menu pages as Page
 * objects holding Items. The save data comes from a tab-separated slots.txt index when it exists,
 * and from each .tsk file's header otherwise; preview info is then attached to every present slot.
 * The Slot arrays are indexed by device number (0 for the autosave, 1..SLOTS for the slots), and
 * load and importTarget rely on that indexing. The page builders only assemble data; item ids such
 * as "slot:3" or "to:5" carry the chosen number back to the caller. The hologram and energy
 * helpers map stored ids to display names, to wrap-around steps and to an in-game number.
 */
package com.fensaza.negatron;

import com.fensaza.negatron.LauncherModel.Item;
import com.fensaza.negatron.LauncherModel.Page;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The game's saves (slots.txt when present, the .tsk files otherwise)
 *  and the launcher pages built from them. */
final class LauncherPages {
  private LauncherPages() {}

  /** Device slot files are autosave.tsk and JimmyGame1..10.tsk. */
  static final int SLOTS = 10;

  /** Whether Load game is enabled on the main menu. */
  static final boolean GAME_LOADS = true;

  /**
   * A file offered for import. replaces marks that it would overwrite a save already on the
   * device. info.number is 0 for the autosave and 1..SLOTS for a slot; importPage treats any other
   * value as not a slot file and shows the file name instead.
   */
  static final class Incoming { String name; byte[] data; boolean replaces;
    Slot info = new Slot(); }

  /**
   * One save slot. The defaults mean empty or unknown: present is false, score is -1, time is 0
   * and trackedSeconds is -1. detail() hides every field left at its unknown value.
   */
  static final class Slot {
    int number;          // 0 autosave
    boolean present;
    String levelName = "";   // our slots.txt only
    String gam = "";
    long score = -1;
    long time;           // .tsk: file mtime; slots.txt: its own time, in ms
    File preview;        // the preview picture, if any
    long trackedSeconds = -1;  // tracked play time, -1 when unknown

    /**
     * Prefers the slots.txt level name. Otherwise it uses the gam name with a trailing .gam
     * removed in any case, so "Level5.GAM" gives "Level5". The result is empty when neither field
     * is set.
     */
    String level() {
      if (!levelName.isEmpty()) return levelName;
      return gam.toLowerCase(Locale.ROOT).endsWith(".gam")
          ? gam.substring(0, gam.length() - 4) : gam;
    }

    /**
     * Builds the lines for the detail panel. An empty slot always gives exactly two lines.
     * Otherwise the optional lines are skipped when their value is unknown, so slot 3 with score
     * 1200 and time 0 gives SLOT 3, LEVEL ..., SCORE 1200.
     */
    String[] detail() {
      String head = number == 0 ? "AUTOSAVE" : "SLOT " + number;
      if (!present) return new String[] { head, "EMPTY" };
      ArrayList<String> d = new ArrayList<>();
      d.add(head);
      d.add("LEVEL  " + level().toUpperCase(Locale.ROOT));
      if (score >= 0) d.add("SCORE  " + score);
      if (trackedSeconds >= 0) d.add("TRACKED PLAY  " + SavePreviewInfo.duration(trackedSeconds));
      // A new formatter is built on each call. It uses the JVM's default time zone.
      if (time > 0) d.add("SAVED  " + new SimpleDateFormat("yyyy-MM-dd HH:mm",
          Locale.ROOT).format(new Date(time)));
      return d.toArray(new String[0]);
    }
  }

  /** Reads slots.txt when present, the individual save files otherwise. */
  static Slot[] slots(File saveDir) {
    // The array has SLOTS+1 entries so that each index equals its device number. Every entry is
    // filled in advance, so callers never meet a null, even for slots that no source mentions.
    Slot[] out = new Slot[SLOTS + 1];
    for (int n = 0; n <= SLOTS; n++) { out[n] = new Slot(); out[n].number = n; }
    File idx = new File(saveDir, "slots.txt");
    // When slots.txt exists it is the only source. No .tsk header is read, even for slots the
    // index leaves out.
    if (idx.isFile()) {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
          new FileInputStream(idx), "ISO-8859-1"))) {
        String line;
        while ((line = r.readLine()) != null) {
          if (line.startsWith("#")) continue;
          // A limit of -1 keeps trailing empty fields, so a line ending in tabs still counts its
          // fields. Fields used: 0 is the slot, 2 the level name, 3 the gam name, 4 the score and
          // 5 the time in seconds. Field 1 is not read.
          String[] f = line.split("\t", -1);
          if (f.length < 6) continue;
          // Accepts "autosave" in any case or a number from 0 to SLOTS; other lines are skipped. A
          // later line for the same slot overwrites the earlier one.
          int n = f[0].equalsIgnoreCase("autosave") ? 0 : parseInt(f[0], -1);
          if (n < 0 || n > SLOTS) continue;
          Slot s = out[n];
          s.levelName = f[2].trim();
          s.gam = f[3].trim();
          s.score = parseInt(f[4], -1);
          // Seconds become milliseconds through a long multiply, so large values do not overflow
          // an int. For example "60" gives 60000. An unparsable time gives 0, which detail() then
          // hides.
          s.time = parseInt(f[5], 0) * 1000L;
          s.present = true;
        }
      } catch (IOException ignored) {}
      // Previews always come from each present slot's .tsk file, whichever source supplied the
      // slot.
      attachPreviews(saveDir, out);
      return out;
    }
    for (int n = 0; n <= SLOTS; n++) readTsk(saveDir, out[n]);
    attachPreviews(saveDir, out);
    return out;
  }

  /**
   * Runs SavePreviewInfo.read on the save file of every present slot. It overwrites trackedSeconds
   * and preview with what that read returns.
   */
  private static void attachPreviews(File dir, Slot[] slots) {
    for (Slot s : slots) {
      if (!s.present) continue;
      SavePreviewInfo preview = SavePreviewInfo.read(
          new File(dir, fileName(s.number)));
      s.trackedSeconds = preview.seconds;
      s.preview = preview.picture;
    }
  }

  /**
   * Trims the text first. Any text that is not an int, including one out of int range, gives def.
   */
  private static int parseInt(String s, int def) {
    try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
  }

  // The .tsk header, read raw: a DUMMY save stays empty.
  private static void readTsk(File saveDir, Slot s) {
    // A missing file leaves the slot empty.
    File f = new File(saveDir, fileName(s.number));
    if (!f.isFile()) return;
    try (InputStream in = new FileInputStream(f)) {
      readTsk(in, s);
      // The file's modification time is used only when the header parsed and the save is not a
      // DUMMY.
      if (s.present) s.time = f.lastModified();
    } catch (IOException e) { s.present = false; }
  }

  /**
   * Reads the header fields in file order, big-endian through DataInputStream. The fields it
   * discards are still read so that the score lands at the right offset. A DUMMY first string
   * returns early and leaves present unchanged. Any read failure, including a truncated file, sets
   * present to false. The caller owns raw and closes it.
   */
  static void readTsk(InputStream raw, Slot s) {
    try {
      DataInputStream in = new DataInputStream(raw);
      if (pascal(in).trim().equalsIgnoreCase("DUMMY")) return;
      // Discarded values keep the stream aligned. Removing any of these reads would shift the gam
      // name and the score.
      in.readInt();
      s.gam = pascal(in);
      pascal(in);
      in.readFloat();
      in.readShort();
      s.score = in.readInt();
      s.present = true;
    } catch (IOException e) { s.present = false; }
  }

  // A length byte, then that many bytes; non-printable ones read as '?'.
  private static String pascal(DataInputStream in) throws IOException {
    // The length is 0..255. readFully throws EOFException when fewer bytes remain, and readTsk
    // turns that into an absent slot.
    int n = in.readUnsignedByte();
    byte[] b = new byte[n];
    in.readFully(b);
    StringBuilder sb = new StringBuilder();
    // Java bytes are signed, so bytes with the high bit set are negative and also become '?'. Only
    // 32..126 pass through.
    for (byte x : b) sb.append(x >= 32 && x < 127 ? (char) x : '?');
    return sb.toString();
  }

  /**
   * 0 gives autosave.tsk. Any other n puts n between the fixed prefix and .tsk, so 3 gives the
   * prefix followed by 3.tsk.
   */
  static String fileName(int n) {
    return n == 0 ? "autosave.tsk" : "JimmyGame" + n + ".tsk";
  }

  /** Whether a file in the save folder belongs in a saves zip or an
   *  import: everything but slots.txt and .tmp files. */
  static boolean exported(String name) {
    // slots.txt is matched in any case, but the .tmp suffix only in lower case.
    return !name.equalsIgnoreCase("slots.txt")
        && !name.endsWith(".tmp");
  }

  /** The device number of a save file name (0 autosave, 1..10 slots),
   *  -1 when it is not a slot file, -2 for an autosave backup. */
  static int slotOf(String name) {
    // The name is lower-cased first, so all the checks below ignore case.
    String n = name.toLowerCase(Locale.ROOT);
    if (n.equals("autosave.tsk")) return 0;
    // The pattern admits 1..10 only, never 0 or 11. substring(9) skips the nine-letter prefix and
    // the last four characters drop ".tsk", leaving "10" for slot 10.
    if (n.matches("jimmygame([1-9]|10)\\.tsk"))
      return Integer.parseInt(n.substring(9, n.length() - 4));
    // "autosave" followed by one or two digits and .tsk counts as a backup, not a slot.
    if (n.matches("autosave[0-9]{1,2}\\.tsk")) return -2;  // autosave backups
    return -1;
  }

  // ---- pages ----

  static Page saves() {
    // A fixed three-item page. The caller interprets the ids export_all, import and back.
    Page p = new Page("saves", "Saves");
    p.pic = "saves";
    p.add("export_all", "Export saves",
        "Write all the game's saves (the autosave and slots 1-10) to one .zip: Downloads, "
            + "Drive... They are the original game's own files, usable in the PC game's "
            + "save folder too. One slot: Load Game, then Y.");
    p.add("import", "Import saves",
        "Bring saves back from a .zip (or one .tsk file). You see what is in it and "
            + "confirm before any save is replaced.");
    p.add("back", "Back", "Back to the main menu.");
    return p;
  }

  /**
   * Counts the incoming files that would replace a save and lists them in the warning. For
   * example, files replacing the autosave and slot 2 give "Replaces 2 saves you have: autosave,
   * slot 2." The confirm label and the file count in its text follow from the same list, and one
   * item per file comes after the buttons.
   */
  static Page importPage(List<Incoming> files) {
    Page p = new Page("import", "Import saves");
    p.pic = "saves";
    int replaced = 0;
    StringBuilder which = new StringBuilder();
    for (Incoming f : files) {
      if (!f.replaces) continue;
      replaced++;
      if (which.length() > 0) which.append(", ");
      which.append(f.info.number == 0 ? "autosave"
          : f.info.number > 0 ? "slot " + f.info.number : f.name);
    }
    p.warning = replaced == 0 ? "Nothing you have is replaced."
        : "Replaces " + replaced + " save" + (replaced == 1 ? "" : "s")
            + " you have: " + which + ".";
    p.add("back", "Cancel", "Keep your saves as they are.");
    p.add("import_yes", replaced > 0 ? "Import and replace" : "Import",
        "Copy the " + files.size() + " file" + (files.size() != 1 ? "s" : "")
            + " into the game's save folder.");
    for (Incoming f : files) {
      int n = f.info.number;
      Item i = p.add("file", f.name, f.replaces ? "Replaces the save you have." : "New.");
      i.value = f.replaces ? "REPLACES" : "NEW";
      // Files with a negative number get only their upper-cased name, since their Slot was never
      // filled from a save.
      i.detail = n >= 0 ? f.info.detail() : new String[] { f.name.toUpperCase(Locale.ROOT) };
    }
    // Index 0 is Cancel, the first item added, so the cursor starts away from the import.
    p.sel = 0;
    return p;
  }

  /**
   * Offers slots 1..SLOTS only; the autosave is never a target. have needs at least SLOTS+1
   * entries, as slots() returns.
   */
  static Page importTarget(Slot[] have) {
    Page p = new Page("import_to", "Import into slot");
    p.pic = "saves";
    for (int n = 1; n <= SLOTS; n++) {
      Slot s = have[n];
      Item i = p.add("to:" + n, n + "  " + (s.present ? s.level() : "---"),
          s.present ? "Put the save here (you confirm before this one is replaced)."
              : "Put the save here.");
      i.detail = s.detail();
    }
    p.add("back", "Cancel", "Keep your saves as they are.");
    return p;
  }

  static Page main(Slot autosave, boolean test) {
    Page p = new Page("main", "Main menu");
    // Continue is enabled, and shows the autosave's details, only when an autosave is present.
    boolean canContinue = autosave.present;
    Item i = p.add("continue", "Continue", canContinue
        ? "Carry on from the autosave." : "No autosave yet: start a new game.");
    i.enabled = canContinue;
    if (canContinue) i.detail = autosave.detail();
    p.add("new", "New game", "Start the story from the beginning. The autosave is replaced.");
    p.add("load", "Load game", "Pick one of the game's save slots.").enabled = GAME_LOADS;
    p.add("saves", "Saves", "Export the game's saves to a file, or import them.");
    p.add("assets", "Asset viewer", "Fly freely through any level, or look at the game's models.");
    p.add("settings", "Settings", "Widescreen, the bottom screen, HD textures, box art and background.");
    p.add("diagnostics", "Diagnostics",
        "FPS and memory from the last render sample, displays, controllers and a shareable report.");
    if (test) p.add("test", "Test", "Jump to a level, the model viewer, share the log.");
    p.add("quit", "Quit", "Close the game.");
    // Each item's picture key is set to its own id, after all the items, including the optional
    // test entry, have been added.
    for (Item it : p.items) it.pic = it.id;
    return p;
  }

  static Page newGame() {
    Page p = new Page("new", "New game");
    p.pic = "new";
    p.warning = "A new game wipes the autosave: Continue will start from the beginning.";
    p.add("new_yes", "Start a new game", "Wipe the autosave and start from the beginning.");
    p.add("back", "Cancel", "Back to the main menu.");
    // Index 1 is Cancel, the second item, so the page opens on the non-destructive choice.
    p.sel = 1;
    return p;
  }

  static Page load(Slot[] slots) {
    Page p = new Page("load", "Load game");
    p.pic = "load";
    // Starts at 1 so the autosave is never offered here.
    for (int n = 1; n < slots.length; n++) {
      Slot s = slots[n];
      Item i = p.add("slot:" + n, n + "  " + (s.present ? s.level() : "---"),
          s.present ? "Load this game. Y (or hold): export this slot to a file." : "Empty slot.");
      // A score is shown only for a present slot whose score is known.
      i.value = s.present && s.score >= 0 ? String.valueOf(s.score) : null;
      i.enabled = s.present;
      i.detail = s.detail();
      // A picture key is set only when a preview file was attached.
      if (s.preview != null) i.pic = "slot:" + n;
    }
    p.add("back", "Back", "Back to the main menu.");
    p.footer = "A  LOAD     Y  EXPORT THIS SLOT     B  BACK";
    return p;
  }

  static final String[] HOLO_IDS   = { "a", "b", "c", "off" };
  static final String[] HOLO_NAMES = { "BAY", "CONSOLE", "WHEEL", "OFF" };
  static final String[] ENERGY_IDS = { "a", "b", "c" };
  static final String[] ENERGY_NAMES = { "TUBE", "ORBIT", "DIAL" };

  /**
   * An unknown id falls back to the first name.
   */
  static String holoName(String id) {
    for (int i = 0; i < HOLO_IDS.length; i++)
      if (HOLO_IDS[i].equals(id)) return HOLO_NAMES[i];
    return HOLO_NAMES[0];
  }

  /**
   * An unknown id counts as index 0. The double modulo keeps the result non-negative for negative
   * dir: from "a" with dir -1, ((0 - 1) % 4 + 4) % 4 = 3 gives "off".
   */
  static String holoStep(String id, int dir) {
    int n = HOLO_IDS.length, i = 0;
    for (int k = 0; k < n; k++) if (HOLO_IDS[k].equals(id)) i = k;
    return HOLO_IDS[((i + dir) % n + n) % n];
  }

  /** The in-game value for a hologram id: off (the original
   *  pictures), b (the console), c (the wheel), default (the bay). */
  static int holoNumber(String id) {
    // Any id other than off, b and c, including an unknown one, gives the same value as "a".
    if ("off".equals(id)) return 0;
    if ("b".equals(id)) return 2;
    if ("c".equals(id)) return 3;
    return 1;
  }

  /**
   * An unknown id falls back to the first name, TUBE.
   */
  static String energyName(String id) {
    for (int i = 0; i < ENERGY_IDS.length; i++)
      if (ENERGY_IDS[i].equals(id)) return ENERGY_NAMES[i];
    return ENERGY_NAMES[0];
  }

  /** Steps dir places through the energy meters, wrapping around. */
  static String energyStep(String id, int dir) {
    // An unknown id counts as index 0. From "c" with dir 1, (2 + 1) % 3 = 0 wraps back to "a".
    int n = ENERGY_IDS.length, i = 0;
    for (int k = 0; k < n; k++) if (ENERGY_IDS[k].equals(id)) i = k;
    return ENERGY_IDS[((i + dir) % n + n) % n];
  }

  /**
   * This overload turns the port's UI on and picks "a" for both the energy meter and the hologram.
   */
  static Page settings(boolean wide, boolean panel, boolean secondScreen, boolean boxart,
      boolean bg) {
    return settings(wide, true, "a", "a", panel, secondScreen, boxart, bg);
  }

  static Page settings(boolean wide, boolean billsUi, String energy, String holo,
      boolean panel, boolean secondScreen, boolean boxart, boolean bg) {
    Page p = new Page("settings", "Settings");
    p.pic = "settings";
    p.add("controls", "Controls",
        "Remap buttons, tune stick dead zones and camera speed, or invert camera Y.");
    Item i = p.add("wide", "Widescreen 16:9",
        "Fill a 16:9 screen; the HUD moves to the edges. Off: the original 4:3.");
    i.value = wide ? "ON" : "OFF";
    i = p.add("ui", "In-game UI",
        "Sam's UI: the port's polish (the pause screen's scope, the score counting up, "
        + "framed help pictures, the sonar readout centred). Vanilla: the original look. "
        + "Also in game: hold Back.");
    i.value = billsUi ? "SAM'S UI" : "VANILLA";
    // The pickers show the display names that energyName and holoName give for the stored ids.
    if (billsUi) {
      // These pickers only show while the port's UI is on.
      i = p.add("energy", "Energy meter",
          "Sam's UI's energy meter: TUBE (a steel LED tube), ORBIT (an atom with an "
          + "orbit gauge) or DIAL (the bottom screen's dial). "
          + "Also in game: hold Back.");
      i.value = energyName(energy);
      i = p.add("holo", "Gadget hologram",
          "Sam's UI's picture of the current gadget or vehicle: BAY (a framed bay), "
          + "CONSOLE (a wrist console with your gadgets), WHEEL (a gadget wheel) or "
          + "OFF (the game's own). Also in game: hold Back.");
      i.value = holoName(holo);
    }
    i = p.add("panel", "Dual screen",
        (secondScreen ? "" : "No second screen found. ")
            + "The bottom screen shows the level map, the tasks and the gadgets while "
            + "you play (on by default when there is a second screen). "
            + "Also in game: hold Back.");
    i.value = panel ? "ON" : "OFF";
    p.add("boxart", "Box art: choose image...",
        "A picture of the game's box (your own photo or scan) for the bottom screen "
            + "while the main menu is up. It is copied into the app."
            + (boxart ? " Now: your picture." : " Now: a picture from the game."));
    // The clear item is disabled when no custom box art is set; bg_clear below follows the same
    // rule for the background.
    p.add("boxart_clear", "Box art: clear",
        "Remove the chosen box art (the bottom screen then shows a picture from the game).")
        .enabled = boxart;
    p.add("bg", "Menu background: choose image...",
        "A picture of your own behind this menu (16:9 fits best). It is copied "
            + "into the app."
            + (bg ? " Now: your picture." : " Now: brushed steel."));
    p.add("bg_clear", "Menu background: clear",
        "Back to the plain brushed steel.").enabled = bg;
    p.add("hd", "HD texture pack: install (.zip)",
        "Sharper pictures: a zip of upscaled copies of the game's own textures "
            + "(omt/, png/ and grn/ folders, each picture 2x, 4x... its size). "
            + "It is unpacked into the game's hd/ folder.");
    p.add("hd_remove", "HD texture pack: remove",
        "Delete the installed HD pack (the game goes back to its own pictures).");
    p.add("back", "Back", "Back to the main menu.");
    return p;
  }

  /**
   * Shows the dead zones and the speed as percentages and the invert flag as ON or OFF. Each
   * binding row shows the name of the button its action is mapped to.
   */
  static Page controls(ControlProfile profile) {
    Page p = new Page("controls", "Controls");
    p.pic = "settings";
    p.add("move_dead", "Movement dead zone",
        "Ignore small movement-stick drift. Changes apply on the next game launch.")
        .value = profile.movement + "%";
    p.add("camera_dead", "Camera dead zone",
        "Ignore small right-stick drift. Left/right adjusts; A cycles.")
        .value = profile.camera + "%";
    p.add("camera_speed", "Camera speed",
        "Right-stick camera speed during gameplay. Menu pointer speed stays unchanged.")
        .value = profile.speed + "%";
    p.add("invert_y", "Invert camera Y",
        "Reverse the right stick's vertical camera movement during gameplay.")
        .value = profile.invert ? "ON" : "OFF";
    // Builds exactly eight binding rows, bind:0 to bind:7. ControlProfile.ACTIONS and profile.map
    // must each hold at least eight entries.
    for (int n = 0; n < 8; n++) {
      p.add("bind:" + n, ControlProfile.ACTIONS[n],
          "Choose the physical button for this action. Reassigning swaps bindings "
              + "so every action stays accessible. Start, Back, d-pad and triggers "
              + "retain their defaults. Launcher controls stay unchanged.")
          .value = ControlProfile.NAMES[ControlProfile.index(profile.map[n])];
    }
    p.add("controls_reset", "Restore default controls",
        "Restore the original layout, dead zones and camera speed.");
    p.add("back", "Back", "Back to Settings. Changes apply on the next game launch.");
    return p;
  }

  static Page test() {
    Page p = new Page("test", "Test");
    p.pic = "test";
    p.add("levels", "Jump to a level", "Play one level straight away, without its opening (NEG_TEST_PLAY).");
    p.add("viewer", "Level viewer (OMT)", "The engine's own viewer: fly through the level .omt files.");
    p.add("log", "Share log", "Send the last run's log (omt-log.txt) as text.");
    p.add("back", "Back", "Back to the main menu.");
    return p;
  }

  /**
   * Two help lines that explore() appends to every level item's detail.
   */
  static final String[] EXPLORE_HELP = {
      "L stick move  R stick look  L2/R2 down/up",
      "A speed  Y fog  X Jimmy  Start reset  B leave" };

  static Page assets() {
    Page p = new Page("assets", "Asset viewer");
    p.pic = "assets";
    p.add("explore", "Explore a level",
        "Fly freely through any level with a noclip camera: nothing moves, no story, "
            + "no enemies, nothing is saved.");
    // This item has no description; its detail lines carry the controls.
    Item m = p.add("models", "Model viewer", null);
    m.detail = new String[] { "Models: .grn .ase .omt", "Up/down model  L1/R1 jump 10  Sticks turn",
        "L2/R2 zoom  A auto-turn  B leave" };
    p.add("back", "Back", "Back to the main menu.");
    return p;
  }

  /** The level menu: level names from levels.txt in the save folder
   *  when present, the gam names otherwise. Level5 is selected unless
   *  select names another. */
  static Page explore(File saveDir, List<String> gams, String select) {
    // Display names are keyed by the lower-cased gam name. Comment lines and lines with a blank
    // second field are skipped, and a later line for the same gam overwrites an earlier one. A
    // read error keeps whatever names were read before it.
    HashMap<String, String> names = new HashMap<>();
    File list = new File(saveDir, "levels.txt");
    if (list.isFile()) {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
          new FileInputStream(list), "ISO-8859-1"))) {
        String line;
        while ((line = r.readLine()) != null) {
          if (line.startsWith("#")) continue;
          String[] f = line.split("\t", -1);
          if (f.length >= 2 && f[1].trim().length() > 0)
            names.put(f[0].toLowerCase(Locale.ROOT), f[1].trim());
        }
      } catch (IOException ignored) {}
    }
    // Counts how many of the listed gams share each display name, so duplicates can be labelled
    // apart below.
    HashMap<String, Integer> uses = new HashMap<>();
    for (String g : gams) {
      String n = names.get(g.toLowerCase(Locale.ROOT));
      if (n != null) uses.put(n, uses.containsKey(n) ? uses.get(n) + 1 : 1);
    }
    Page p = new Page("explore", "Explore a level");
    p.pic = "assets";
    for (String g : gams) {
      String base = g.toLowerCase(Locale.ROOT).endsWith(".gam")
          ? g.substring(0, g.length() - 4) : g;
      String n = names.get(g.toLowerCase(Locale.ROOT));
      // Several gam files can share a level name; the file name then
      // tells them apart.
      String label = n == null ? base
          : uses.get(n) > 1 ? n + " (" + base + ")" : n;
      Item i = p.add("explore:" + g, label, null);
      i.detail = new String[] { label + "   " + g, EXPLORE_HELP[0], EXPLORE_HELP[1] };
      // Without select, Level5.gam is preselected. If several gams match, the last one wins; if
      // none match, sel keeps Page's default.
      if (g.equalsIgnoreCase(select != null ? select : "Level5.gam")) p.sel = p.items.size() - 1;
    }
    p.add("back", "Back", "Back to the Asset viewer.");
    return p;
  }

  /**
   * One item per gam, in list order, with Level5.gam preselected when it is present.
   */
  static Page levels(List<String> gams) {
    Page p = new Page("levels", "Jump to a level");
    p.pic = "test";
    for (String g : gams) {
      p.add("level:" + g, g, "Play " + g + " from its start.");
      if (g.equalsIgnoreCase("Level5.gam")) p.sel = p.items.size() - 1;
    }
    p.add("back", "Back", "Back to the test page.");
    return p;
  }
}

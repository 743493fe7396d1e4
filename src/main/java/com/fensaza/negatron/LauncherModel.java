/*
 * Plain data holders for the launcher. A Page owns an ordered list of Items and remembers which
 * one is selected, and SetupActivity renders a Page and acts on the chosen Item's id.
 */
package com.fensaza.negatron;

import java.util.ArrayList;
import java.util.List;

/** The launcher's pages and their rows, as LauncherPages builds them. */
final class LauncherModel {
  private LauncherModel() {}

  static final class Item {
    final String id;
    final String label;
    final String help;
    String value;
    boolean enabled = true;
    String[] detail;
    /**
     * Picture key. A "slot:" prefix names a save slot's preview, and any other key names a .bmp in
     * the launcher art folder (see SetupActivity.picture).
     */
    String pic;

    Item(String id, String label, String help) {
      this.id = id;
      this.label = label;
      this.help = help;
    }
  }

  static final class Page {
    final String id;
    final String title;
    final List<Item> items = new ArrayList<>();
    /**
     * Index of the selected row in items. SetupActivity reads it without a range check, so it must
     * stay within items whenever items is not empty.
     */
    int sel;
    String pic;
    String warning;
    String footer;

    Page(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /**
     * Appends the row and returns it, so the caller can then set its value, detail and picture.
     */
    Item add(String id, String label, String help) {
      Item i = new Item(id, label, help);
      items.add(i);
      return i;
    }
  }
}

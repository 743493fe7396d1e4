/*
 * Holds the controller settings as plain values: dead zones, right-stick speed, Y inversion and an
 * action-to-button table that the constructor parses from comma-separated text, csv() writes back
 * and step() cycles one setting at a time.
 */
package com.fensaza.negatron;

/**
 * The controller's full personality: which button performs which action, the
 * analog dead zones, right-stick camera speed and Y inversion. Pure values.
 */
final class ControlProfile {
    // The engine's gbutton numbers: bit i means BUTTONS[i].
    static final int[] BUTTONS = { 0, 1, 2, 3, 9, 10, 7, 8 };
    static final String[] NAMES = { "A", "B", "X", "Y", "L1", "R1", "L3", "R3" };
    static final String[] ACTIONS = { "Action / fire", "Jump / speed", "Brake",
            "Inventory", "HUD", "Turn around", "Headlight", "Unused button" };

    int movement;
    int camera;
    int speed;
    boolean invert;
    // map[action] = button, a permutation of BUTTONS.
    final int[] map = BUTTONS.clone();

    ControlProfile() {
        movement = 0;
        camera = 20;
        speed = 100;
    }

    ControlProfile(String mapCsv, int move, int turn, int turnSpeed, boolean invertY) {
        // Out-of-range values fall back to the defaults rather than being clamped; e.g. a
        // turnSpeed of 300 gives 100.
        movement = valid(move, 0, 0, 35);
        camera = valid(turn, 20, 0, 35);
        speed = valid(turnSpeed, 100, 25, 250);
        invert = invertY;
        if (mapCsv == null) return;
        // The -1 limit keeps trailing empty fields, so extra commas fail the length check instead
        // of being dropped.
        String[] parts = mapCsv.split(",", -1);
        if (parts.length != BUTTONS.length) return;
        int[] parsed = new int[BUTTONS.length];
        int used = 0;
        for (int i = 0; i < parsed.length; i++) {
            int button;
            try {
                button = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return;
            }
            int bit = index(button);
            // The used bitmask rejects unknown and repeated buttons; any failure returns before
            // the copy, so map keeps its default order.
            if (bit < 0 || (used & 1 << bit) != 0) return;
            used |= 1 << bit;
            parsed[i] = button;
        }
        System.arraycopy(parsed, 0, map, 0, parsed.length);
    }

    static int valid(int value, int fallback, int min, int max) {
        return value >= min && value <= max ? value : fallback;
    }

    static int index(int gbutton) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i] == gbutton) return i;
        }
        return -1;
    }

    String csv() {
        StringBuilder out = new StringBuilder();
        for (int button : map) {
            if (out.length() > 0) out.append(',');
            out.append(button);
        }
        return out.toString();
    }

    void step(String id, int direction) {
        if (id.equals("move_dead")) {
            // Dead zones cycle 0..35 in steps of 5: 35 plus 5 wraps to 0, and 0 minus 5 to 35.
            movement = Math.floorMod(movement + direction * 5, 40);
        } else if (id.equals("camera_dead")) {
            camera = Math.floorMod(camera + direction * 5, 40);
        } else if (id.equals("camera_speed")) {
            // Speed cycles 25..250 in steps of 25: from 250, floorMod(250, 250) is 0, giving 25.
            speed = 25 + Math.floorMod(speed - 25 + direction * 25, 250);
        } else if (id.equals("invert_y")) {
            invert = !invert;
        } else if (id.startsWith("bind:")) {
            int action = Integer.parseInt(id.substring(5));
            if (action < 0 || action >= map.length) return;
            // Moves the action to the next or previous button and swaps with the action that held
            // it, so map stays a permutation; e.g. bind:0 with +1 on the default map gives action
            // 0 button 1 and action 1 button 0.
            int button = BUTTONS[Math.floorMod(index(map[action]) + direction, BUTTONS.length)];
            for (int i = 0; i < map.length; i++) {
                if (map[i] == button) {
                    map[i] = map[action];
                    map[action] = button;
                    return;
                }
            }
        }
    }
}

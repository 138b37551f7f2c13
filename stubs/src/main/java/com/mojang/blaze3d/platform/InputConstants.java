// Stand-in for Mojang's InputConstants (WelveZo test host): keyboard key codes (GLFW values) and keys.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_M = 77;
    public static final int KEY_U = 85;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The key's name as the controls screen shows it: the letter, or "Not bound". */
        public String getName() {
            if (value < 0) {
                return "Not bound";
            }
            return value >= 32 && value < 127 ? String.valueOf((char) value) : "key." + value;
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}

// Stand-in for Mojang's Brigadier Message: not part of the mod.
package com.mojang.brigadier;

/** Text of a command error or tooltip. */
public interface Message {
    String getString();
}

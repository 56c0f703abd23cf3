// Stand-in for Mojang's Brigadier CommandExceptionType: not part of the mod.
package com.mojang.brigadier.exceptions;

/** Marks the kind of a command error. */
public interface CommandExceptionType {
}

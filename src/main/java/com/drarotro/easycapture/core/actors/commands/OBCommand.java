package com.drarotro.easycapture.core.actors.commands;

/**
 * Message understood by the capture actor.
 */
public interface OBCommand {
}

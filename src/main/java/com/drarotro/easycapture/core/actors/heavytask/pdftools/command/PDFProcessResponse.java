package com.drarotro.easycapture.core.actors.heavytask.pdftools.command;

import com.drarotro.easycapture.core.actors.commands.OBCommand;

/** Answer of a PDF command: whether it succeeded. */
public record PDFProcessResponse(boolean success) implements OBCommand {
}

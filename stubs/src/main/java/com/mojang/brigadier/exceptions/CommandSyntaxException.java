// Stand-in for Brigadier's CommandSyntaxException: a parse error with an optional position in the input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are never recorded in this stub, whereas Brigadier's exception records them
        // by default.
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int at = Math.min(cursor, input.length());
        String context = (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at);
        return rawMessage + " at position " + at + ": " + context + "<--[HERE]";
    }

    public int getCursor() {
        return cursor;
    }
}

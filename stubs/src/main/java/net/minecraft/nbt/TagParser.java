// Stand-in for Minecraft 1.21.1's TagParser (Mojang names): reads the SNBT that CompoundTag.toString() writes.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        Tag tag = parser.readValue();
        parser.skipWhitespace();
        if (!(tag instanceof CompoundTag compound) || parser.cursor != text.length()) {
            throw new CommandSyntaxException("Expected one compound tag at position " + parser.cursor + ": " + text);
        }
        return compound;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (cursor >= text.length()) {
            throw error("Expected value");
        }
        char next = text.charAt(cursor);
        if (next == '{') {
            return readCompound();
        }
        if (next == '[') {
            return readList();
        }
        if (next == '"' || next == '\'') {
            return new StringTag(readQuoted());
        }
        return readPlain(readUnquoted());
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        CompoundTag compound = new CompoundTag();
        expect('{');
        skipWhitespace();
        while (peek() != '}') {
            skipWhitespace();
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readUnquoted();
            skipWhitespace();
            expect(':');
            compound.put(key, readValue());
            skipWhitespace();
            if (peek() != ',') {
                break;
            }
            cursor++;
            skipWhitespace();
        }
        expect('}');
        return compound;
    }

    /**
     * Accepts mixed element kinds and does not read typed arrays like [I;1,2]; the game's parser
     * rejects mixed lists and builds array tags.
     */
    private ListTag readList() throws CommandSyntaxException {
        ListTag list = new ListTag();
        expect('[');
        skipWhitespace();
        while (peek() != ']') {
            list.add(readValue());
            skipWhitespace();
            if (peek() != ',') {
                break;
            }
            cursor++;
        }
        expect(']');
        return list;
    }

    /**
     * Any character after a backslash is taken literally; the game's parser allows only the quote
     * or a backslash there.
     */
    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(cursor++);
        StringBuilder builder = new StringBuilder();
        while (cursor < text.length()) {
            char next = text.charAt(cursor++);
            if (next == '\\' && cursor < text.length()) {
                builder.append(text.charAt(cursor++));
            } else if (next == quote) {
                return builder.toString();
            } else {
                builder.append(next);
            }
        }
        throw error("Unclosed quoted string");
    }

    /**
     * Takes any run of characters up to a delimiter, while the game limits unquoted text to
     * letters, digits and _ - . +.
     */
    private String readUnquoted() throws CommandSyntaxException {
        int start = cursor;
        while (cursor < text.length() && "{}[]:,\"' \t\n".indexOf(text.charAt(cursor)) < 0) {
            cursor++;
        }
        if (start == cursor) {
            throw error("Expected key or value");
        }
        return text.substring(start, cursor);
    }

    /** Numbers keep their kind by suffix (b, L, f, d, none for int); anything else is a plain string. */
    private Tag readPlain(String token) {
        try {
            char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
            String digits = token.substring(0, token.length() - 1);
            // There is no s case, so 5s stays a string, where the game reads a short.
            return switch (suffix) {
                case 'b' -> new NumericTag(Tag.TAG_BYTE, Byte.parseByte(digits));
                case 'l' -> new NumericTag(Tag.TAG_LONG, Long.parseLong(digits));
                case 'f' -> new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(digits));
                case 'd' -> new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(digits));
                default -> token.contains(".")
                        ? new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(token))
                        : new NumericTag(Tag.TAG_INT, Integer.parseInt(token));
            };
        } catch (NumberFormatException exception) {
            if ("true".equals(token) || "false".equals(token)) {
                return new NumericTag(Tag.TAG_BYTE, (byte) ("true".equals(token) ? 1 : 0));
            }
            return new StringTag(token);
        }
    }

    private char peek() throws CommandSyntaxException {
        if (cursor >= text.length()) {
            throw error("Unexpected end of input");
        }
        return text.charAt(cursor);
    }

    private void expect(char wanted) throws CommandSyntaxException {
        if (peek() != wanted) {
            throw error("Expected '" + wanted + "'");
        }
        cursor++;
    }

    private void skipWhitespace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + cursor);
    }
}

// Stand-in for Brigadier's CommandDispatcher: a command tree that parses and runs whole command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Gives the node kept in the tree, which after a merge is the earlier one; Brigadier
        // returns the newly built node.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(root, new StringReader(input), arguments, source);
        return command.run(new CommandContext<>(source, arguments));
    }

    // Depth-first over the children the source may use, backtracking on failure; the error that got furthest is reported.
    private Command<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw reader.error("Unknown or incomplete command");
            }
            return node.getCommand();
        }
        if (node != root) {
            if (node.getChildren().isEmpty()) {
                throw reader.error("Incorrect argument for command: trailing data");
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        // The first child that parses fully wins, in insertion order; Brigadier tries only a
        // literal matching the next word, else the arguments.
        for (CommandNode<S> child : node.getChildren()) {
            Map<String, Object> attempt = new HashMap<>(arguments);
            try {
                if (!child.canUse(source) || !child.parse(reader, attempt)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument");
                }
                Command<S> command = parse(child, reader, attempt, source);
                arguments.putAll(attempt);
                return command;
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) {
                    best = e;
                }
                reader.setCursor(start);
            }
        }
        if (best != null) {
            throw best;
        }
        throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }
}

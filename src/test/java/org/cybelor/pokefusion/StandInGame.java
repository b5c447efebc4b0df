package org.cybelor.pokefusion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.Game;

/**
 * Drives the stand-in game as the README's start command does, one action a line, and returns what
 * each batch of actions printed. The mod itself is built once per test process.
 */
public final class StandInGame {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Game game;

    public StandInGame(Path gameDir, boolean dedicated) {
        this.game = new Game(gameDir, dedicated, new PrintStream(printed, true, StandardCharsets.UTF_8));
        game.start();
    }

    public static StandInGame start(Path gameDir) {
        return new StandInGame(gameDir, false);
    }

    public String run(String... lines) {
        int from = printed.size();
        for (String line : lines) {
            game.run(line);
        }
        return new String(printed.toByteArray(), from, printed.size() - from, StandardCharsets.UTF_8);
    }

    public Game game() {
        return game;
    }

    public PokeFusionMod mod() {
        return PokeFusionMod.get();
    }

    public void stop() {
        game.stop();
    }
}

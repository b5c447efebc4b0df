// The stand-in game's start: does what NeoForge and the game do for the mod, then reads actions from standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    /** Arguments: [--dedicated] [--dir <game folder>]; actions one a line until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        boolean dedicated = false;
        Path dir = Path.of("run");
        // Maven hands all game arguments over as one: split them again.
        args = String.join(" ", args).trim().split("\\s+");
        for (int index = 0; index < args.length; index++) {
            if ("--dedicated".equals(args[index])) {
                dedicated = true;
            } else if ("--dir".equals(args[index]) && index + 1 < args.length) {
                dir = Path.of(args[++index]);
            }
        }
        Game game = new Game(dir, dedicated, System.out);
        game.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !"stop".equals(line.trim())) {
            game.run(line);
        }
        game.stop();
    }
}

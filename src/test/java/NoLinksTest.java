/*
 * Copies the app's JAD to a temporary file, dropping every line that starts with "Link-". It then
 * starts a headless emulator on that file with an in-memory record store and a 240 by 348 screen.
 * Once the main screen is shown, the first menu must hold items 0, 1, 3, 2, 4, without item 84.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

/** A JAD without link properties: the main menu keeps its five items, with no links item. */
public class NoLinksTest {

    @Test
    public void withoutLinksTheMainMenuHasNoItem84() throws Exception {
        File jad = File.createTempFile("nolinks", ".jad");
        FileWriter out = new FileWriter(jad);
        for (String line : Files.readAllLines(new File("src/main/resources/Program.jad").toPath())) {
            if (!line.startsWith("Link-")) {
                out.write(line + "\n");
            }
        }
        out.close();
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "348", "--propertiesjad", jad.getPath(),
                "--usesystemclassloader", "CMIDlet"});
        Host.waitScreen(2);
        assertArrayEquals(new int[] {0, 1, 3, 2, 4}, Tables.menus[0]);
    }
}

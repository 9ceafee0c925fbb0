/*
 * Checks quadatro.Main end to end. Each test launches it as a separate JVM in a fresh temporary
 * folder holding .txt fragments and .html pages, feeds it one answer line, and then inspects the
 * combined output, the exit status and the page files on disk. The run helper stores the exit
 * status in a field that the assertions read, so that field is meaningful only after run returns.
 * The tests cover aborting on lowercase "ja", refreshing include blocks, leaving marker-free pages
 * alone and rejecting malformed markers.
 */
package quadatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    /**
     * TemporaryFolder deletes folders made with newFolder after each test, so every run gets its
     * own empty working directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overwritten by each call to run with the child's exit status.
     */
    private int exitCode;

    // Starts quadatro.Main in a child JVM in the given folder, answers the prompt, returns its output.
    private String run(File dir, String answer) throws Exception {
        // Uses the Java installation that runs the tests, so the child runs on the same JVM.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The classpath is target/classes resolved against the test's working directory, so the
        // compiled main classes must already be there. Merging stderr into stdout puts error
        // messages into the returned string.
        Process p = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "quadatro.Main")
                .directory(dir).redirectErrorStream(true).start();
        p.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing stdin tells the child that input ends after the single answer line.
        p.getOutputStream().close();
        // All output is read before waitFor, so the child cannot stall on a full output pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = p.waitFor();
        return output;
    }

    private Path write(File dir, String name, String content) throws Exception {
        return Files.writeString(dir.toPath().resolve(name), content);
    }

    @Test
    public void anyAnswerButJaAbortsAndLeavesPagesAlone() throws Exception {
        File dir = tmp.newFolder();
        write(dir, "kop.txt", "nieuw\n");
        String page = "<!-- invoegen bestand kop.txt -->\noud\n<!-- einde invoegen bestand kop.txt -->\n";
        Path p = write(dir, "index.html", page);

        String out = run(dir, "ja");

        // Lowercase "ja" is not accepted. The run must print the abort message, exit with 1, and
        // leave the page unchanged byte for byte.
        assertTrue(out, out.contains("Programma wordt afgebroken."));
        assertEquals(1, exitCode);
        assertEquals(page, Files.readString(p));
    }

    @Test
    public void jaRefreshesEveryIncludeBlock() throws Exception {
        File dir = tmp.newFolder();
        write(dir, "kop.txt", "kop 1\nkop 2\n");
        write(dir, "voet.txt", "voet\n");
        String plain = "<p>geen markers</p>\n";
        Path plainPage = write(dir, "b.html", plain);

        // On this first run the only page has no markers. It must succeed, report it as unchanged,
        // and create no quadatro.txt.
        String out = run(dir, "Ja");
        assertEquals(out, 0, exitCode);
        assertTrue(out, out.contains("niet gewijzigd."));
        assertFalse(new File(dir, "quadatro.txt").exists());

        Path page = write(dir, "a.html", "voor\n<!-- invoegen bestand kop.txt -->\noud\n"
                + "<!-- einde invoegen bestand kop.txt -->\ntussen\n<!-- invoegen bestand voet.txt -->\n"
                + "<!-- einde invoegen bestand voet.txt -->\nna\n");
        out = run(dir, "Ja");
        // Each block's old body is replaced by the whole fragment text, trailing newline included.
        // The empty voet block gets "voet\n", and text outside the markers stays as it was.
        String expected = "voor\n<!-- invoegen bestand kop.txt -->\nkop 1\nkop 2\n"
                + "<!-- einde invoegen bestand kop.txt -->\ntussen\n<!-- invoegen bestand voet.txt -->\nvoet\n"
                + "<!-- einde invoegen bestand voet.txt -->\nna\n";
        assertEquals(out, 0, exitCode);
        assertEquals(expected, Files.readString(page));
        assertEquals(plain, Files.readString(plainPage));
        assertTrue(out, out.contains("niet gewijzigd."));

        // A third run with unchanged fragments must report no change and leave the page as it is.
        out = run(dir, "Ja");
        assertEquals(out, 0, exitCode);
        assertTrue(out, out.contains("geen verandering."));
        assertEquals(expected, Files.readString(page));
    }

    @Test
    public void wrongMarkersStopTheRunAndLeaveThePage() throws Exception {
        // Each case pairs a broken page with its expected message: a missing closing marker, an
        // opening marker without "-->", and a closing marker that names another file.
        String[][] cases = {
            {"<!-- invoegen bestand kop.txt -->\noud\n", "Geen afsluitstring gevonden"},
            {"<!-- invoegen bestand kop.txt\noud\n<!-- einde invoegen bestand kop.txt -->\n", "Fout in sleutelstring"},
            {"<!-- invoegen bestand kop.txt -->\noud\n<!-- einde invoegen bestand voet.txt -->\n", "Fout in afsluitstring"},
        };
        for (String[] c : cases) {
            File dir = tmp.newFolder();
            write(dir, "kop.txt", "nieuw\n");
            Path page = write(dir, "index.html", c[0]);

            String out = run(dir, "Ja");

            assertTrue(out, out.contains(c[1]));
            assertTrue(out, out.contains("Fout bij verwerken van index.html"));
            assertEquals(1, exitCode);
            assertEquals(c[0], Files.readString(page));
        }
    }
}

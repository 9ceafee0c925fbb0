/*
 * Scans the working directory for regular files whose names end in "html" and rewrites each one so
 * that the text between an include start marker and its matching end marker becomes the current
 * contents of the named file. It runs only after the user types "Ja". Output goes first to a
 * scratch file, quadatro.txt, in the working directory, which is compared line by line with the
 * original: it is deleted when nothing changed, otherwise it replaces the original. Any error is
 * printed and ends the whole run with status 1, so files later in the listing are not processed.
 */
package quadatro;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class Main {

    public static void replacehtml(String filename) throws Exception {
        String line;
        // Holds the name from the latest start marker and is reset after each end marker, so an
        // end marker naming some other file fails the check below.
        String includefilename = "Ongeldige Bestandsnaam";
        boolean overnemen = true; // regels uit het origineel overnemen zolang er geen ingevoegd blok loopt.
        boolean bestand_aangepast = false;

        System.out.print("Verwerken " + filename + "...");

        BufferedReader in = null;
        BufferedWriter out = null;
        try {
            int i = 0;
            int j = 0;
            in = new BufferedReader(new FileReader(filename));
            out = new BufferedWriter(new FileWriter("quadatro.txt"));
            while ((line = in.readLine()) != null) {
                // The current line is copied before the marker test, so a start marker line itself
                // is kept while the old block after it is dropped.
                if (overnemen) {
                    out.write(line);
                    out.newLine();
                }
                // The end marker does not match here, because in it "invoegen bestand " follows
                // "einde " rather than "<!-- ".
                if ((i = line.indexOf("<!-- invoegen bestand ", 0)) >= 0) {
                    if ((j = line.indexOf(" -->", i + 1)) < 0) {
                        throw new Exception("Fout in sleutelstring");
                    }
                    // The offset 22 is the length of "<!-- invoegen bestand "; for "<!-- invoegen
                    // bestand kop.txt -->" at i = 0, j is 29 and the name is "kop.txt".
                    includefilename = line.substring(i + 22, j);
                    System.out.println();
                    System.out.println("Bestand invoegen: " + includefilename);
                    BufferedReader include = new BufferedReader(new FileReader(includefilename));
                    while ((line = include.readLine()) != null) {
                        out.write(line);
                        out.newLine();
                    }
                    include.close();
                    // Lines up to the matching end marker are skipped, since the fresh include
                    // content replaces them.
                    overnemen = false;
                    bestand_aangepast = true;
                } else if (line.indexOf("<!-- einde invoegen bestand ", 0) >= 0) {
                    if (line.indexOf("<!-- einde invoegen bestand " + includefilename + " -->", 0) < 0) {
                        throw new Exception("Fout in afsluitstring");
                    }
                    // Written explicitly because copying is still switched off when the end marker
                    // is reached.
                    out.write(line);
                    out.newLine();
                    overnemen = true;
                    includefilename = "Ongeldige Bestandsnaam";
                }
            }
            // A start marker with no matching end marker leaves copying off and aborts the file.
            if (!overnemen) {
                throw new Exception("Geen afsluitstring gevonden");
            }
            in.close();
            out.close();
            // Set by any start marker, even if the inserted text equals the old block; the
            // comparison below decides whether the original is replaced.
            if (bestand_aangepast) {
                File file1 = new File("quadatro.txt");
                File file2 = new File(filename);
                in = new BufferedReader(new FileReader(filename));
                BufferedReader in2 = new BufferedReader(new FileReader("quadatro.txt"));
                String line2;
                boolean same = true;
                // The loop stops at the first differing line or when the new file runs out first.
                while ((line = in.readLine()) != null) {
                    if ((line2 = in2.readLine()) == null) {
                        same = false;
                        break;
                    } else {
                        if (!line.contentEquals(line2)) {
                            same = false;
                            break;
                        }
                    }
                }
                if (in2.readLine() != null) {
                    // het gewijzigde bestand heeft meer regels.
                    same = false;
                }
                in.close();
                in2.close();
                if (same) {
                    // When the contents are identical, the original is left untouched, including
                    // its file timestamp.
                    file1.delete();
                    System.out.println("geen verandering.");
                } else {
                    // The original is deleted before the rename. If the rename then fails, the new
                    // content exists only in quadatro.txt.
                    if (!file2.delete()) {
                        throw new Exception("Kan bestand " + filename + " niet verwijderen");
                    } else {
                        if (!file1.renameTo(file2)) {
                            throw new Exception("Kan bestand niet hernoemen naar " + filename);
                        }
                    }
                }
            } else {
                new File("quadatro.txt").delete();
                System.out.println("niet gewijzigd.");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            throw new Exception("Fout bij verwerken van " + filename);
        }



    }

    public static void main(String[] args) {
        System.out.println("Het is sterk aan te raden om van de bestanden een");
        System.out.println("backup te maken alvorens de bewerking uit te voeren.");
        System.out.println("Antwoord \"Ja\" om door te gaan, iedere andere invoer breekt af.");
        System.out.print("Doorgaan? :");
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String antwoord = null;
        try {
            antwoord = br.readLine();
        } catch (IOException ioe) {
            System.out.println("IO-fout bij lezen van het antwoord");
            System.exit(1);
        }
        // Only the exact, case-sensitive reply "Ja" continues; end of input also aborts.
        if (antwoord == null || !antwoord.contentEquals("Ja")) {
            System.out.println("Programma wordt afgebroken.");
            System.exit(1);
        }

        String curDir = System.getProperty("user.dir");
        final File dir = new File(curDir);
        // Names are relative and resolve against the same working directory in the isFile check.
        String[] children = dir.list();
        if (children == null) {
            // Either dir does not exist or is not a directory
        } else {
            for (int i = 0; i < children.length; i++) {
                // The suffix test has no dot, so any name ending in "html" qualifies; quadatro.txt
                // never does.
                if (children[i].endsWith("html")) {
                    if (new File(children[i]).isFile()) {
                        try {
                            replacehtml(children[i]);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                            System.exit(1);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Generates every data file the game loads and writes them into the folder named by the first
 * argument. It covers key codes, a bitmap font, per-language texts, two loose PNG images, a shared
 * g.dat with MIDI tunes, icons, mover types, layers, tiles and help links, a g1.dat and g2.dat
 * image set per episode, s1.dat and s2.dat maps, and a one-type b.dat. main first collects every
 * character the texts use into the static glyph string. font() and texts() both read that string,
 * so it must be built before they run. Most blobs are written by bytes() as an int length and then
 * the data.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into the folder given as the argument: keys, font, texts,
 * music, images, tile and mover tables and maps. Run by the build (java MakeResources.java DIR).
 * The art is flat placeholder shapes; the layouts are those that CrocCanvas and Level read.
 */
public class MakeResources
{
    /**
     * Output folder set by main; file() resolves every name against it, so it must be set before
     * any writer runs.
     */
    static File out;

    // ---- texts: menu texts 0..26 per language (see CrocCanvas.menuItems and paint) ----
    static final String[] LANGS = {"en", "fr", "it", "de", "es"};
    /**
     * Copied into each language's menu file at indices 22 to 26, so every language file lists all
     * five language names.
     */
    static final String[] LANGUAGE_NAMES = {"English", "Français", "Italiano", "Deutsch", "Español"};
    /**
     * One row per language, in LANGS order, each of exactly 22 strings, because texts() copies 22
     * entries. A newline starts a new line and '@' marks centring; textFile turns both into
     * control codes.
     */
    static final String[][] MENU = {
        {"Play", "Options", "Sound: on", "Sound: off", "Back", "Loading...", "New game", "Quit", "Continue",
         "A key turns you, the same key again walks. 5 jumps.",
         "Step on doors to enter levels. Fire reads signs.",
         "Leave level", "Help", "Yes", "No",
         "\n@Welcome to the island!\n\nA small adventure for your phone.\n\nChoose your language.",
         "Version 1.0", "Level complete!", "Continue game", "You failed!", "Island Adventure", "How to play"},
        {"Jouer", "Options", "Son : oui", "Son : non", "Retour", "Chargement...", "Nouvelle partie", "Quitter", "Continuer",
         "Une touche tourne, la même fait marcher. 5 saute.",
         "Une porte mène au niveau. Feu lit les panneaux.",
         "Quitter le niveau", "Aide", "Oui", "Non",
         "\n@Bienvenue sur l'île !\n\nUne petite aventure pour votre téléphone.\n\nChoisissez votre langue.",
         "Version 1.0", "Niveau terminé !", "Reprendre la partie", "Perdu !", "L'aventure de l'île", "Comment jouer"},
        {"Gioca", "Opzioni", "Suono: sì", "Suono: no", "Indietro", "Caricamento...", "Nuova partita", "Esci", "Continua",
         "Un tasto ti gira, lo stesso ti fa camminare. 5 salta.",
         "Sali su una porta per entrare. Fuoco legge i cartelli.",
         "Lascia il livello", "Aiuto", "Sì", "No",
         "\n@Benvenuto sull'isola!\n\nUna piccola avventura per il tuo telefono.\n\nScegli la lingua.",
         "Versione 1.0", "Livello completato!", "Continua la partita", "Hai perso!", "Avventura sull'isola", "Come si gioca"},
        {"Spielen", "Optionen", "Ton: an", "Ton: aus", "Zurück", "Lädt...", "Neues Spiel", "Beenden", "Weiter",
         "Eine Taste dreht dich, dieselbe noch mal geht. 5 springt.",
         "Tritt auf eine Tür, um hineinzugehen. Feuer liest Schilder.",
         "Level verlassen", "Hilfe", "Ja", "Nein",
         "\n@Willkommen auf der Insel!\n\nEin kleines Abenteuer für dein Handy.\n\nWähle deine Sprache.",
         "Version 1.0", "Level geschafft!", "Spiel fortsetzen", "Verloren!", "Inselabenteuer", "So wird gespielt"},
        {"Jugar", "Opciones", "Sonido: sí", "Sonido: no", "Volver", "Cargando...", "Nueva partida", "Salir", "Continuar",
         "Una tecla te gira, la misma otra vez camina. 5 salta.",
         "Pisa una puerta para entrar. Fuego lee los carteles.",
         "Salir del nivel", "Ayuda", "Sí", "No",
         "\n@¡Bienvenido a la isla!\n\nUna pequeña aventura para tu teléfono.\n\nElige tu idioma.",
         "Versión 1.0", "¡Nivel completado!", "Continuar partida", "¡Has perdido!", "Aventura en la isla", "Cómo jugar"},
    };
    // Level names 1..9 per episode (index 0 episode 1), per language.
    static final String[][][] NAMES = {
        {{"Sand Dunes", "Dry Well", "Red Rocks", "Hot Springs", "Palm Grove", "Lost Temple", "Cactus Field", "Sun Gate", "Golden Room"},
         {"Dunes de sable", "Puits sec", "Roches rouges", "Sources chaudes", "Palmeraie", "Temple perdu", "Champ de cactus", "Porte du soleil", "Salle dorée"},
         {"Dune di sabbia", "Pozzo secco", "Rocce rosse", "Sorgenti calde", "Palmeto", "Tempio perduto", "Campo di cactus", "Porta del sole", "Sala dorata"},
         {"Sanddünen", "Trockener Brunnen", "Rote Felsen", "Heiße Quellen", "Palmenhain", "Verlorener Tempel", "Kakteenfeld", "Sonnentor", "Goldener Saal"},
         {"Dunas de arena", "Pozo seco", "Rocas rojas", "Fuentes termales", "Palmeral", "Templo perdido", "Campo de cactus", "Puerta del sol", "Sala dorada"}},
        {{"Green Meadow", "Stone Path", "Old Bridge", "Deep Cave", "Windy Hill", "Quiet Lake", "Dark Wood", "High Tower", "Golden Room"},
         {"Pré vert", "Chemin de pierre", "Vieux pont", "Grotte profonde", "Colline venteuse", "Lac tranquille", "Bois sombre", "Haute tour", "Salle dorée"},
         {"Prato verde", "Sentiero di pietra", "Vecchio ponte", "Grotta profonda", "Collina ventosa", "Lago tranquillo", "Bosco scuro", "Torre alta", "Sala dorata"},
         {"Grüne Wiese", "Steinweg", "Alte Brücke", "Tiefe Höhle", "Windiger Hügel", "Stiller See", "Dunkler Wald", "Hoher Turm", "Goldener Saal"},
         {"Prado verde", "Camino de piedra", "Puente viejo", "Cueva profunda", "Colina ventosa", "Lago tranquilo", "Bosque oscuro", "Torre alta", "Sala dorada"}},
    };
    // Help pages per language: the sign (two pages), the arrow item (one), the level end (two).
    static final String[][] HELP = {
        {"Doors lead to the levels. Step on one: left key enters, right key stays.",
         "The white door leads to the other island, the purple one to the bonus room.",
         "Gems count for the level. The red stone is a bonus: find all sixteen!",
         "Well done! You reached the exit of the level.",
         "Your best score is kept for every level."},
        {"Les portes mènent aux niveaux. Marchez dessus : gauche entre, droite reste.",
         "La porte blanche mène à l'autre île, la violette à la salle bonus.",
         "Les gemmes comptent pour le niveau. La pierre rouge est un bonus : trouvez les seize !",
         "Bravo ! Vous avez atteint la sortie du niveau.",
         "Votre meilleur score est gardé pour chaque niveau."},
        {"Le porte portano ai livelli. Salici: sinistra entra, destra resta.",
         "La porta bianca porta all'altra isola, quella viola alla sala bonus.",
         "Le gemme contano per il livello. La pietra rossa è un bonus: trovale tutte e sedici!",
         "Bravo! Hai raggiunto l'uscita del livello.",
         "Il tuo miglior punteggio resta per ogni livello."},
        {"Türen führen zu den Levels. Tritt darauf: links betritt, rechts bleibt.",
         "Die weiße Tür führt zur anderen Insel, die violette zum Bonusraum.",
         "Edelsteine zählen für das Level. Der rote Stein ist ein Bonus: finde alle sechzehn!",
         "Gut gemacht! Du hast den Ausgang des Levels erreicht.",
         "Deine beste Punktzahl bleibt für jedes Level."},
        {"Las puertas llevan a los niveles. Písala: izquierda entra, derecha se queda.",
         "La puerta blanca lleva a la otra isla, la morada a la sala de bonus.",
         "Las gemas cuentan para el nivel. La piedra roja es un bonus: ¡encuentra las dieciséis!",
         "¡Muy bien! Has llegado a la salida del nivel.",
         "Tu mejor puntuación se guarda para cada nivel."},
    };
    // Glyph string of the font: the digits must stand as 9876543210 (the HUD draws digit n as the
    // glyph of '0' minus n).
    static String glyphs;

    /**
     * Builds the glyph string first, because font() and texts() both depend on it. It then writes
     * each file in turn, with the episode and map files once for each of episodes 1 and 2.
     */
    public static void main(String[] args) throws IOException
    {
        out = new File(args[0]);
        out.mkdirs();
        // A TreeSet keeps each character once and in ascending order, so the glyph order is fixed
        // from run to run.
        TreeSet<Character> set = new TreeSet<>();
        for (String[] texts : MENU) for (String s : texts) add(set, s);
        for (String s : LANGUAGE_NAMES) add(set, s);
        for (String[][] e : NAMES) for (String[] l : e) for (String s : l) add(set, s);
        for (String[] l : HELP) for (String s : l) add(set, s);
        // '/' is added beside the characters of the texts, so the font also carries a glyph for
        // it.
        add(set, "/");
        // Digits go first and in reverse, so digit n sits at glyph index 9 - n. For example, '3'
        // is at index 6, which is '0' (index 9) minus 3. Digits in the set are skipped below so
        // they are not stored twice.
        StringBuilder sb = new StringBuilder("9876543210");
        for (char c : set) if (c < '0' || c > '9') sb.append(c);
        glyphs = sb.toString();
        keys();
        font();
        texts();
        images();
        shared();
        for (int e = 1; e <= 2; e++)
        {
            episode(e);
            maps(e);
        }
        // b.dat holds only a types table: one mover type whose first image is 13.
        DataOutputStream b = file("b.dat");
        types(b, new int[][] {{8, 0, 1, 8, 13}});
        b.close();
    }

    /**
     * Space, newline and '@' get no glyph, because textFile encodes them as control bytes.
     */
    static void add(TreeSet<Character> set, String s)
    {
        for (char c : s.toCharArray()) if (c != ' ' && c != '\n' && c != '@') set.add(c);
    }

    /**
     * Parent folders are created so that names such as "en/m.dat" and "fr/h1.dat" can be opened.
     */
    static DataOutputStream file(String name) throws IOException
    {
        File f = new File(out, name);
        f.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(f));
    }

    /**
     * The length-prefixed blob used throughout: a four-byte big-endian length, then the bytes.
     */
    static void bytes(DataOutputStream d, byte[] b) throws IOException
    {
        d.writeInt(b.length);
        d.write(b);
    }

    // ---- keys: byte length, then the key codes of MicroEmulator's default device by key number ----
    static void keys() throws IOException
    {
        // Entries 0 to 9 are the ASCII codes of '0' to '9', and 42 and 35 are those of '*' and
        // '#'. The negative codes are written as they stand.
        int[] codes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, 42, 35, -5};
        DataOutputStream d = file("k.dat");
        // The prefix is a byte count, not an entry count: 19 codes of 4 bytes give 76.
        d.writeInt(codes.length * 4);
        for (int c : codes) d.writeInt(c);
        d.close();
    }

    // ---- font: see CrocCanvas.loadFont ----
    static void font() throws IOException
    {
        // The glyphs are rendered with the JVM's sans-serif bold face at size 10, so the widths
        // and images depend on the fonts installed where the build runs.
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(f);
        // The line height is ascent plus descent; the leading is left out.
        int height = m.getAscent() + m.getDescent();
        DataOutputStream d = file("f.dat");
        // After this leading zero byte come the space advance, the height, the glyph string, a
        // width per glyph, a zero per glyph, and then a PNG per glyph, all in glyph order.
        d.write(0);
        // The space advance is twice the width of ' '; spaces have no glyph and are drawn as this
        // gap.
        d.write(m.charWidth(' ') * 2);
        d.write(height);
        // writeUTF stores a two-byte length and then modified UTF-8, so the accented letters take
        // two bytes each.
        d.writeUTF(glyphs);
        for (char c : glyphs.toCharArray()) d.write(m.charWidth(c));
        for (char c : glyphs.toCharArray()) d.write(0);
        for (char c : glyphs.toCharArray())
        {
            // Each image is one pixel wider and taller than the glyph, to make room for the shadow
            // drawn one pixel right and down.
            BufferedImage img = new BufferedImage(m.charWidth(c) + 1, height + 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setFont(f);
            g.setColor(Color.BLACK);
            // The black copy is drawn first, so the yellow glyph drawn at the origin lies on top
            // of it.
            g.drawString(String.valueOf(c), 1, m.getAscent() + 1);
            g.setColor(Color.YELLOW);
            g.drawString(String.valueOf(c), 0, m.getAscent());
            bytes(d, png(img));
        }
        d.close();
    }

    // ---- texts: glyph indices, 255 a space, 254 'n' a new line, 254 'c' centred ('@' here) ----
    static void texts() throws IOException
    {
        // For each language this writes one menu file and two help files, h1 and h2.
        for (int l = 0; l < LANGS.length; l++)
        {
            // Menu texts 0 to 21 come from MENU and 22 to 26 are the language names, giving 27
            // entries.
            String[] menu = new String[27];
            System.arraycopy(MENU[l], 0, menu, 0, 22);
            System.arraycopy(LANGUAGE_NAMES, 0, menu, 22, 5);
            textFile(LANGS[l] + "/m.dat", menu);
            for (int e = 1; e <= 2; e++)
            {
                // Entries 0 to 8 are the episode's level names and entries 9 to 13 are its five
                // help pages.
                String[] help = new String[14];
                System.arraycopy(NAMES[e - 1][l], 0, help, 0, 9);
                System.arraycopy(HELP[l], 0, help, 9, 5);
                textFile(LANGS[l] + "/h" + e + ".dat", help);
            }
        }
    }

    /**
     * Encodes each text as one byte per character and then writes the blob followed by a table of
     * start offsets.
     */
    static void textFile(String name, String[] texts) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The table has one more entry than there are texts: the last entry is the total length,
        // so text k spans offsets[k] up to offsets[k + 1]. Offsets are shorts, so the encoded data
        // must stay under 32768 bytes.
        short[] offsets = new short[texts.length + 1];
        for (int k = 0; k < texts.length; k++)
        {
            offsets[k] = (short) data.size();
            for (char c : texts[k].toCharArray())
            {
                // Values 255 and 254 are reserved, so the glyph string must keep fewer than 254
                // glyphs for indices not to collide with them. A character missing from glyphs
                // gives -1, which write() stores as 255, a space.
                if (c == ' ') data.write(255);
                else if (c == '\n' || c == '@')
                {
                    // Two bytes are written: the marker 254, then 'n' for a newline or 'c' for
                    // '@'.
                    data.write(254);
                    data.write(c == '\n' ? 'n' : 'c');
                }
                else data.write(glyphs.indexOf(c));
            }
        }
        // This closing offset lets the reader find the end of the last text.
        offsets[texts.length] = (short) data.size();
        DataOutputStream d = file(name);
        bytes(d, data.toByteArray());
        // The count written is texts.length + 1, because the closing offset is included.
        d.writeInt(offsets.length);
        for (short s : offsets) d.writeShort(s);
        d.close();
    }

    // ---- images ----
    static byte[] png(BufferedImage img) throws IOException
    {
        // The whole image is encoded with ImageIO as PNG bytes in memory, so it can be written
        // with or without a length prefix.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * Returns a graphics context whose colour is already set; the alpha is opaque, because new
     * Color(int) ignores the top byte.
     */
    static Graphics2D canvas(BufferedImage img, int rgb)
    {
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        return g;
    }

    /**
     * t.png and l.png are written as bare PNG bytes, without the length prefix that the blobs in
     * the .dat files carry.
     */
    static void images() throws IOException
    {
        BufferedImage logo = new BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(logo, 0x2e8b57);
        g.fillRoundRect(0, 0, 120, 40, 16, 16);
        g.setColor(new Color(0xffd700));
        g.fillOval(10, 6, 28, 28);
        g.setColor(new Color(0x1e90ff));
        g.fillRect(48, 24, 62, 8);
        write("t.png", logo);
        BufferedImage cursor = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        // A right-pointing triangle whose tip is at (11, 6).
        canvas(cursor, 0xff4500).fillPolygon(new int[] {1, 11, 1}, new int[] {1, 6, 11}, 3);
        write("l.png", cursor);
    }

    /**
     * Writes the PNG as the whole file, with no length prefix.
     */
    static void write(String name, BufferedImage img) throws IOException
    {
        DataOutputStream d = file(name);
        d.write(png(img));
        d.close();
    }

    /**
     * kind 0 gives a filled oval, 1 a diamond through the midpoints of the four edges, and
     * anything else a full rectangle.
     */
    static BufferedImage shape(int w, int h, int rgb, int kind)
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(img, rgb);
        if (kind == 0) g.fillOval(0, 0, w, h);
        else if (kind == 1) g.fillPolygon(new int[] {w / 2, w, w / 2, 0}, new int[] {0, h / 2, h, h / 2}, 4);
        else g.fillRect(0, 0, w, h);
        return img;
    }

    // An 8-bit indexed PNG whose pixels sit in one stored deflate block, as buildPng makes them.
    static byte[] indexed(int w, int h, byte[] pixels, byte[] palette) throws IOException
    {
        // Written by hand rather than with ImageIO so that the layout is fixed. The 25-byte IHDR
        // chunk ends at offset 33, where PLTE begins, and episode() and record() rely on those
        // offsets.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The standard eight-byte PNG signature.
        b.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 3 (palette), then compression, filter and interlace all set to
        // 0.
        d.write(new byte[] {8, 3, 0, 0, 0});
        chunk(b, "IHDR", ihdr.toByteArray());
        chunk(b, "PLTE", palette);
        // A one-entry tRNS makes palette entry 0 fully transparent and leaves the other entries
        // opaque.
        chunk(b, "tRNS", new byte[] {0});
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++)
        {
            // Every scanline starts with filter type 0 (none), so each row takes w + 1 bytes. A 16
            // by 40 image, for example, gives 680 bytes.
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        byte[] rows = raw.toByteArray();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // A zlib header, then one final stored deflate block. The header byte 1 sets BFINAL with
        // BTYPE 00, followed by LEN in little-endian order and its complement NLEN. A stored block
        // holds at most 65535 bytes.
        z.write(new byte[] {0x78, 0x01, 1, (byte) rows.length, (byte) (rows.length >> 8), (byte) ~rows.length, (byte) (~rows.length >> 8)});
        z.write(rows);
        Adler32 adler = new Adler32();
        adler.update(rows);
        // zlib ends with the Adler-32 of the uncompressed data in big-endian order, which
        // DataOutputStream.writeInt produces.
        new DataOutputStream(z).writeInt((int) adler.getValue());
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    /**
     * A PNG chunk: data length, four-byte type, data, then a CRC-32 taken over the type and data
     * but not the length.
     */
    static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException
    {
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(data.length);
        // ISO-8859-1 maps each character of the chunk name to exactly one byte.
        byte[] t = type.getBytes("ISO-8859-1");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- MIDI: one track each, notes as pitch and length in eighths, 0 a rest ----
    static final int[][] TRACKS = {
        {60, 1, 64, 1, 67, 1, 72, 2},
        {72, 1, 67, 1, 64, 1, 60, 2},
        {67, 1, 67, 1, 72, 3},
        {55, 2, 60, 2},
        {64, 1, 62, 1, 60, 2},
        {48, 1, 55, 1, 60, 2},
        {60, 2, 64, 2, 67, 2, 64, 2, 65, 2, 69, 2, 72, 4, 0, 2, 71, 2, 67, 2, 62, 2, 67, 4},
        {62, 1, 74, 1},
        {84, 1, 88, 1},
        {76, 1, 79, 1, 84, 2},
    };

    /**
     * Builds a format-0 Standard MIDI File with one track on channel 0. Each pair in notes gives a
     * pitch and a length; 48 ticks make one eighth, at 96 ticks per quarter note.
     */
    static byte[] midi(int[] notes, int program)
    {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // At delta time 0, a program change (0xC0) selects the given program number.
        t.write(new byte[] {0, (byte) 0xc0, (byte) program}, 0, 3);
        // Rests do not produce events. Their ticks collect here and become the delta before the
        // next note-on, so the rest "0, 2" in track 6 delays the next note by 96 ticks.
        int wait = 0;
        for (int k = 0; k < notes.length; k += 2)
        {
            int length = notes[k + 1] * 48;
            if (notes[k] == 0)
            {
                wait += length;
                continue;
            }
            // The delta since the previous event is any pending rest, or 0 right after a note-off.
            delta(t, wait);
            // Note-on with velocity 100.
            t.write(new byte[] {(byte) 0x90, (byte) notes[k], 100}, 0, 3);
            // The note-off comes after the note's own length: 2 eighths give a delta of 96 ticks.
            delta(t, length);
            t.write(new byte[] {(byte) 0x80, (byte) notes[k], 0}, 0, 3);
            wait = 0;
        }
        // The end-of-track meta event FF 2F 00, at delta 0.
        t.write(new byte[] {0, (byte) 0xff, 0x2f, 0}, 0, 4);
        byte[] track = t.toByteArray();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The MThd header gives length 6, format 0, one track and 96 ticks per quarter. The MTrk
        // length follows it in big-endian order.
        b.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k',
            (byte) (track.length >> 24), (byte) (track.length >> 16), (byte) (track.length >> 8), (byte) track.length}, 0, 22);
        b.write(track, 0, track.length);
        return b.toByteArray();
    }

    /**
     * Writes a MIDI variable-length delta in one or two bytes, enough for values below 16384. For
     * example, 192 ticks give 0x81 then 0x40, and 48 gives the single byte 48.
     */
    static void delta(ByteArrayOutputStream t, int ticks)
    {
        if (ticks >= 128) t.write(0x80 | ticks >> 7);
        t.write(ticks & 127);
    }

    // ---- /g.dat in CrocCanvas.loadSave's order ----
    // Mover types: height, step height, speed (ticks a cell), flags, first image; then the frame
    // table (four facings a step). Flags: 8 not solid, 16 walks by itself.
    static final byte[] FLAT = {0, 0, 0, 0};
    /**
     * Six bytes per layer. The first three are image indices into the episode's face list: top,
     * front and west for ground (0 to 2), wall (3 to 5) and step (6 to 8), and 9 for the pit
     * floor. The fourth is the height. mover() places movers at 24 on ground and at 36 on a step,
     * which is ground's 24 plus the step layer's 12.
     */
    static final byte[] LAYERS = {
        0, 1, 2, 24, 1, 0,      // 0 ground
        3, 4, 5, 48, 1, 0,      // 1 wall
        6, 7, 8, 12, 1, 0,      // 2 step
        9, 1, 2, 0, 0, 0,       // 3 pit floor at height 0
    };
    // Tile types: hole, ground, wall, step, pit.
    static final byte[][] TILES = {{}, {0}, {0, 1}, {0, 2}, {3}};
    // First help page of item n at index n - 1, one past its last at n: episode 2 uses items 1
    // (sign), 9 (arrow) and 21 (level end), episode 1 items 25, 34 and 43.
    static final byte[] LINKS = {0, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 5, 5, 0,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 5};

    /**
     * Writes g.dat in a fixed order: the tune count and the tunes, four icons, the strip, the
     * arrow, eight mover types, the layers, the tiles, a byte 40 and the help links.
     */
    static void shared() throws IOException
    {
        DataOutputStream d = file("g.dat");
        d.writeInt(TRACKS.length);
        // Track 9 uses program 14, track 6 program 0, and every other track program 11.
        for (int k = 0; k < TRACKS.length; k++) bytes(d, midi(TRACKS[k], k == 9 ? 14 : k == 6 ? 0 : 11));
        bytes(d, png(shape(12, 12, 0x32cd32, 2)));   // title: HUD mark of the gems left
        bytes(d, png(shape(12, 12, 0xffd700, 0)));   // icon: gems
        bytes(d, png(shape(12, 12, 0xff3030, 1)));   // bonus
        bytes(d, png(shape(12, 12, 0xff8080, 1)));   // HUD: bonus count
        // A 24 by 60 image with four shapes stacked in rows: a circle at 0 to 23, a square at 26
        // to 45, and a small square and a small circle side by side at 49 to 58.
        BufferedImage strip = new BufferedImage(24, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(strip, 0x4169e1);
        g.fillOval(0, 0, 24, 24);
        g.setColor(new Color(0x3cb371));
        g.fillRect(2, 26, 20, 20);
        g.setColor(new Color(0xdc143c));
        g.fillRect(1, 49, 10, 10);
        g.setColor(new Color(0x228b22));
        g.fillOval(13, 49, 10, 10);
        bytes(d, png(strip));
        // The arrow is a shaft of rows 6 to 9 for x below 8, then a head that narrows to the
        // right. At x = 8 it covers rows 1 to 15, and at x = 15 only row 8. Pixels not set keep
        // index 0.
        byte[] arrow = new byte[16 * 16];
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
            if (x < 8 ? y >= 6 && y < 10 : Math.abs(y - 8) < 16 - x) arrow[y * 16 + x] = 1;
        // A two-entry palette: entry 0 is transparent through tRNS and the arrow pixels use entry
        // 1.
        bytes(d, indexed(16, 16, arrow, new byte[] {0, 0, 0, -1, -1, 0}));
        // The type index is the row index; the comments name each one.
        types(d, new int[][] {
            {24, 12, 3, 0, 0},      // 0 player
            {4, 0, 1, 8, 4},        // 1 level door
            {4, 0, 1, 8, 5},        // 2 bonus level door
            {4, 0, 1, 8, 6},        // 3 episode door
            {36, 0, 1, 0, 7},       // 4 sign
            {8, 0, 1, 8, 8},        // 5 arrow item
            {4, 0, 1, 8, 9},        // 6 exit
            {8, 0, 1, 8, 10},       // 7 bonus
        });
        // LAYERS goes out as a length-prefixed blob of 24 bytes, six per layer.
        bytes(d, LAYERS);
        d.write(TILES.length);
        for (byte[] t : TILES)
        {
            // Each tile gets a zero short and then its list of layer indices, bottom layer first.
            d.writeShort(0);
            bytes(d, t);
        }
        d.write(40);
        bytes(d, LINKS);
        d.close();
    }

    // Only the player, whose images start at 0, has an image per facing.
    static void types(DataOutputStream d, int[][] types) throws IOException
    {
        // Each value is written as a single byte, so every field must lie between 0 and 255.
        d.write(types.length);
        for (int[] t : types)
        {
            for (int v : t) d.write(v);
            // A type whose first image is 0 gets the frame table 0 to 3, one image per facing; any
            // other type gets FLAT, where all four facings use the same image.
            bytes(d, t[4] == 0 ? new byte[] {0, 1, 2, 3} : FLAT);
        }
    }

    // ---- /g1.dat, /g2.dat: the episode's types, then its image set (see Level.loadSet) ----
    // Palette: 0 transparent, then ground, wall, step faces, pit, and the movers' colours.
    static final int[][] PALETTES = {
        {0, 0xe8d28a, 0xb8860b, 0x8b6508, 0xcd853f, 0x8b4513, 0x5c2e0b, 0xf4a460, 0xd2691e, 0xa0522d, 0xff4500,
         0x6b8e23, 0x000000, 0x1e90ff, 0x9932cc, 0xffffff, 0x8b4513, 0x00ced1, 0xff00ff, 0xff3030, 0xffd700, 0xb22222, 0xffa500},
        {0, 0x7ccd7c, 0x8b5a2b, 0x5c3317, 0xa9a9a9, 0x696969, 0x4f4f4f, 0xeedd82, 0xcdad00, 0x8b7500, 0x104e8b,
         0x9acd32, 0x000000, 0x1e90ff, 0x9932cc, 0xffffff, 0x8b4513, 0x00ced1, 0xff00ff, 0xff3030, 0xffd700, 0xb22222, 0xffa500},
    };
    /**
     * Sky colour per episode, written as three RGB bytes at the end of g1.dat and g2.dat.
     */
    static final int[] SKY = {0xffe4b5, 0x87ceeb};

    /**
     * Writes the episode's two mover types, then its image set. The set shares one palette and the
     * header bytes taken from the first face, followed by a compact record per image: ten faces
     * and fourteen sprites. It ends with the sprite offsets and the sky colour.
     */
    static void episode(int e) throws IOException
    {
        DataOutputStream d = file("g" + e + ".dat");
        types(d, new int[][] {
            {8, 0, 1, 8, 11},       // gem
            {16, 0, 6, 24, 12},     // walking hazard
        });
        // The palette takes three bytes per colour: 23 colours give 69 bytes.
        byte[] palette = new byte[PALETTES[e - 1].length * 3];
        // The precedence reads as a shift by 16 - (k % 3) * 8, that is 16, 8 or 0, picking red,
        // green or blue. For k = 4, for example, it takes the green byte of colour 1. The byte
        // cast keeps the low 8 bits.
        for (int k = 0; k < palette.length; k++) palette[k] = (byte) (PALETTES[e - 1][k / 3] >> 16 - k % 3 * 8);
        // faces: top, front and west of ground, wall and step, then the pit floor
        byte[][] faces = new byte[10][];
        // For k = 0, 3 and 6 (ground, wall, step): the top uses colour k + 1 with edges in k + 2,
        // the 16 by 40 front uses k + 2, and the 4 by 40 west side uses k + 3.
        for (int k = 0; k < 9; k += 3)
        {
            faces[k] = top(k + 1);
            faces[k + 1] = indexed(16, 40, fill(16, 40, k + 2), palette);
            faces[k + 2] = indexed(4, 40, fill(4, 40, k + 3), palette);
            // faces[k] first holds the raw top pixels, and this line replaces them with the
            // encoded PNG; the two steps must stay in this order.
            faces[k] = indexed(20, 8, faces[k], palette);
        }
        // The pit floor's top uses colour 10 with edges in 11.
        faces[9] = indexed(20, 8, top(10), palette);
        // mover images: player by facing, doors, sign, arrow item, exit, bonus, gem, hazard, gold
        Sprite[] s = new Sprite[14];
        // Facing 0 gets two eyes, facing 1 one eye on the right, facing 3 one on the left, and
        // facing 2 none.
        for (int f = 0; f < 4; f++)
        {
            s[f] = new Sprite(10, 14, 11, false);
            s[f].rect(0, 0, 10, 14, 11);
            if (f == 0) s[f].rect(2, 3, 2, 2, 12).rect(6, 3, 2, 2, 12);
            if (f == 1) s[f].rect(7, 3, 2, 2, 12);
            if (f == 3) s[f].rect(1, 3, 2, 2, 12);
        }
        s[4] = new Sprite(14, 6, 13, true);
        s[5] = new Sprite(14, 6, 14, true);
        s[6] = new Sprite(14, 6, 15, true);
        s[7] = new Sprite(10, 16, 16, false);
        // The first rect clears the whole sprite to transparent index 0, then a 7-row board and a
        // 2-wide post are painted over it.
        s[7].rect(0, 0, 10, 16, 0).rect(0, 0, 10, 7, 16).rect(4, 0, 2, 16, 16);
        s[8] = new Sprite(8, 8, 17, false).diamond(17);
        s[9] = new Sprite(14, 6, 18, true);
        s[10] = new Sprite(8, 8, 19, false).diamond(19);
        s[11] = new Sprite(6, 6, 20, false).diamond(20);
        s[12] = new Sprite(10, 10, 21, false);
        s[12].rect(2, 2, 2, 2, 12).rect(6, 2, 2, 2, 12);
        s[13] = new Sprite(8, 8, 22, false).diamond(22);
        // Every image in the set uses the same palette, so all the PNGs share one layout. The
        // header pieces are taken once from the first face, and each record then holds only what
        // differs.
        byte[] first = faces[0];
        // Offset of the PLTE chunk: the 8-byte signature plus the 25-byte IHDR.
        int plte = 33;
        // Start of the IDAT chunk: past PLTE (12 + palette bytes) and tRNS (13 bytes). With 69
        // palette bytes this is 127.
        int idat = plte + 12 + palette.length + 13;
        // Copies the PNG signature.
        d.write(first, 0, 8);
        // Copies 15 bytes starting with the low byte of IHDR's length: the "IHDR" type, width,
        // height, bit depth and colour type.
        d.write(first, 11, 15);
        // Copies the four type bytes "IDAT".
        d.write(first, idat + 4, 4);
        // The PLTE chunk's total size, 12 + 69 = 81; the next write copies the PLTE and tRNS
        // chunks together.
        d.writeShort(idat - plte - 13);
        // Copies the PLTE and tRNS chunks whole, including their lengths and CRCs.
        d.write(first, plte, idat - plte);
        // Copies the closing 12-byte IEND chunk.
        d.write(first, first.length - 12, 12);
        d.write(faces.length);
        // Each record depends on idat pointing at the IDAT chunk, which holds only because every
        // image here is encoded with this same palette.
        for (byte[] f : faces) record(d, f, idat);
        d.write(s.length);
        // Two signed offset bytes per sprite place the image on a 20-pixel-wide tile.
        byte[] offsets = new byte[s.length * 2];
        for (int k = 0; k < s.length; k++)
        {
            record(d, indexed(s[k].w, s[k].h, s[k].pixels, palette), idat);
            // Centres the sprite horizontally: a 10-wide player gets 5 and a 14-wide door gets 3.
            offsets[2 * k] = (byte) (10 - s[k].w / 2);
            // Flat sprites are centred on the 8-row top face; a door 6 high gets 1. Upright
            // sprites end at row 5; the 14-high player gets -9.
            offsets[2 * k + 1] = (byte) (s[k].flat ? 4 - s[k].h / 2 : 5 - s[k].h);
        }
        bytes(d, offsets);
        // Three RGB bytes, high byte first.
        bytes(d, new byte[] {(byte) (SKY[e - 1] >> 16), (byte) (SKY[e - 1] >> 8), (byte) SKY[e - 1]});
        d.close();
    }

    // A top face: a parallelogram 16 wide whose rows shift right by one every two rows, with a
    // darker north and east edge.
    static byte[] top(int colour)
    {
        // 20 columns leave room for the shift: row 7 starts at 3 and ends at 18. Pixels left unset
        // stay 0, which is transparent.
        byte[] p = new byte[20 * 8];
        for (int y = 0; y < 8; y++)
            for (int x = y / 2; x < y / 2 + 16; x++)
                p[y * 20 + x] = (byte) (y == 0 || x == y / 2 + 15 ? colour + 1 : colour);
        return p;
    }

    /**
     * A w by h buffer with every pixel set to one palette index.
     */
    static byte[] fill(int w, int h, int colour)
    {
        byte[] p = new byte[w * h];
        java.util.Arrays.fill(p, (byte) colour);
        return p;
    }

    // The record readPng expands: the data chunk's length and body, then width and height.
    static void record(DataOutputStream d, byte[] png, int idat) throws IOException
    {
        // Reads the low two bytes of the IDAT length, which is big-endian at idat to idat + 3, so
        // the data must stay under 65536 bytes.
        int length = (png[idat + 2] & 255) << 8 | png[idat + 3] & 255;
        d.writeShort(length);
        d.write(png, idat + 8, length);
        // Bytes 18 to 19 and 22 to 23 are the low halves of the IHDR width and height, so each
        // image is recorded with its own size.
        d.write(png, 18, 2);
        d.write(png, 22, 2);
    }

    /**
     * A palette-indexed pixel buffer being drawn; flat decides how episode() places it vertically.
     */
    static class Sprite
    {
        int w, h;
        boolean flat;
        byte[] pixels;

        /**
         * The sprite starts fully filled with colour; rect and diamond paint over it, and index 0
         * makes a pixel transparent.
         */
        Sprite(int w, int h, int colour, boolean flat)
        {
            this.w = w;
            this.h = h;
            this.flat = flat;
            pixels = fill(w, h, colour);
        }

        /**
         * Paints a rectangle without clipping, so it must lie inside the sprite. Returns this so
         * calls can be chained.
         */
        Sprite rect(int x, int y, int rw, int rh, int colour)
        {
            for (int j = y; j < y + rh; j++) for (int i = x; i < x + rw; i++) pixels[j * w + i] = (byte) colour;
            return this;
        }

        /**
         * Keeps a pixel when |2i + 1 - w| + |2j + 1 - h| <= w and makes every other pixel
         * transparent. On an 8 by 8 sprite, the corner gives 7 + 7 = 14 and is cleared, while
         * centre cell (3, 3) gives 2 and keeps colour.
         */
        Sprite diamond(int colour)
        {
            for (int j = 0; j < h; j++)
                for (int i = 0; i < w; i++)
                    pixels[j * w + i] = (byte) (Math.abs(2 * i + 1 - w) + Math.abs(2 * j + 1 - h) <= w ? colour : 0);
            return this;
        }
    }

    // ---- /s1.dat, /s2.dat: maps 0 (hub), 1 and 9; see Level.loadMap ----
    // Map letters: # wall, . ground, o pit, ^ step, space hole; movers are placed on ground. The
    // rows in front are holes, so that no wall hides the floor behind it.
    static final String[] HUB = {
        "#########",
        "#.......#",
        "#.......#",
        "#.......#",
        "#.......#",
        "#.......#",
        "         "};
    /**
     * Row 3 holds a pit at column 2 and a hole at column 7. Row 5 is holes apart from one ground
     * cell at column 5.
     */
    static final String[] LEVEL1 = {
        "############",
        "#.......^^.#",
        "#..........#",
        "#.o.... ...#",
        "#..........#",
        "     .      ",
        "#..........#",
        "            "};
    /**
     * The smallest map: one row of ground between walls, then the row of holes in front.
     */
    static final String[] LEVEL9 = {
        "#######",
        "#.....#",
        "       "};

    /**
     * Writes the hub and levels 1 and 9 for episode e. Mover ids are given out in the order of the
     * mover() calls, and the triggers refer to those ids and to the help-page numbers listed in
     * LINKS.
     */
    static void maps(int e) throws IOException
    {
        // The gem type number differs by episode, and the hazard type always follows it.
        int gem = e == 1 ? 35 : 37;
        int hazard = gem + 1;
        // base + 1 is the sign's help item: 25 in episode 1 and 1 in episode 2, as the LINKS
        // comment lists.
        int base = e == 1 ? 24 : 0;
        DataOutputStream d = file("s" + e + ".dat");
        Map hub = new Map(HUB);
        // The player is created first, so it gets id 0; the doors, sign and arrow get ids 1 to 5.
        hub.mover(4, 2, 0, 0);
        int door = hub.mover(4, 4, 1, 0);
        int bonusDoor = hub.mover(2, 4, 2, 0);
        int episodeDoor = hub.mover(6, 4, 3, 0);
        int sign = hub.mover(6, 2, 4, 0);
        int arrow = hub.mover(2, 2, 5, 0);
        // Each chain of trigger() calls builds one trigger, and end() closes it.
        hub.trigger(0, 2, door, 1).trigger(5, 128).trigger(0, 2, door, 0).trigger(8).end();
        hub.trigger(0, 2, bonusDoor, 1).trigger(5, 136).trigger(0, 2, bonusDoor, 0).trigger(8).end();
        hub.trigger(0, 2, episodeDoor, 1).trigger(5, 137).trigger(9, 1).end();
        hub.trigger(1, 2, sign, 1).trigger(5, base + 1).trigger(9, 0).end();
        hub.trigger(0, 2, arrow, 1).trigger(5, e == 1 ? 34 : 9).trigger(7, arrow).trigger(9, 1).end();
        hub.write(d, 0);
        Map one = new Map(LEVEL1);
        one.mover(1, 1, 0, 1);
        // Ids 1 to 3 go to the gems, after the player at 0; the bonus is 4, the walker 5 and the
        // exit 6.
        int[] gems = {one.mover(3, 1, gem, 0), one.mover(6, 1, gem, 0), one.mover(4, 3, gem, 0)};
        int bonus = one.mover(5, 1, 7, 0);
        int walker = one.mover(1, 6, hazard, 1);
        int exit = one.mover(10, 1, 6, 0);
        one.trigger(3, 1, 3).trigger(9, 1).end();
        for (int g : gems)
            one.trigger(0, 2, g, 1).trigger(4, 0, 1).trigger(4, 1, -1).trigger(6, 8).trigger(7, g).trigger(9, 1).end();
        // 204 in episode 1 and 213 in episode 2; the value must fit in a byte, because commands
        // are written one byte per value.
        int flag = 203 + 1 + 9 * (e - 1);
        one.trigger(0, 2, bonus, 1).trigger(7, bonus).trigger(3, 2, 1).trigger(6, 8)
            .trigger(2, flag, 0).trigger(3, flag, 1).trigger(4, e == 1 ? 13 : 14, 1).trigger(9, 1).end();
        one.trigger(0, 0, 3, 1).trigger(5, 255).trigger(9, 1).end();
        one.trigger(0, 2, walker, 1).trigger(5, 255).trigger(9, 1).end();
        one.trigger(0, 2, exit, 1).trigger(5, 254).trigger(9, 1).end();
        one.write(d, 1);
        Map nine = new Map(LEVEL9);
        nine.mover(1, 1, 0, 1);
        int gold = nine.mover(3, 1, 39, 0);
        int goal = nine.mover(5, 1, 6, 0);
        nine.trigger(3, 1, 1).trigger(9, 1).end();
        nine.trigger(0, 2, gold, 1).trigger(4, 0, 1).trigger(4, 1, -1).trigger(6, 8).trigger(7, gold).trigger(9, 1).end();
        nine.trigger(0, 2, goal, 1).trigger(5, 254).trigger(9, 1).end();
        nine.write(d, 9);
        d.close();
    }

    /**
     * Collects one map's rows, movers and triggers in memory until write() packs them.
     */
    static class Map
    {
        /**
         * All rows must have the same length, because write() takes the width from the first row.
         */
        String[] rows;
        /**
         * Six bytes per mover: column, row, a zero, height, type, direction.
         */
        ByteArrayOutputStream movers = new ByteArrayOutputStream();
        int count;
        /**
         * Triggers already finished by end(), each one a command count followed by its commands.
         */
        ByteArrayOutputStream triggers = new ByteArrayOutputStream();
        /**
         * Commands of the trigger still being built, emptied by end().
         */
        ByteArrayOutputStream commands = new ByteArrayOutputStream();
        int triggerCount, commandCount;

        Map(String[] rows)
        {
            this.rows = rows;
        }

        // A mover on the ground of (col, row): its id. The player, type 0, is the actor.
        int mover(int col, int row, int type, int dir)
        {
            movers.write(col);
            movers.write(row);
            movers.write(0);
            // On a step the mover stands at 36, otherwise at 24; other tiles are not checked, so
            // movers must be placed on ground or step.
            movers.write(rows[row].charAt(col) == '^' ? 36 : 24);
            movers.write(type);
            movers.write(dir);
            // Returns the index before the increment, so ids run 0, 1, 2 in order of creation.
            return count++;
        }

        /**
         * Each command is an int count followed by one byte per value; values outside 0 to 255
         * keep only their low 8 bits.
         */
        Map trigger(int... command) throws IOException
        {
            DataOutputStream d = new DataOutputStream(commands);
            // The count written is the number of values in the command, not a number of bytes.
            d.writeInt(command.length);
            for (int c : command) d.write(c);
            commandCount++;
            return this;
        }

        /**
         * Closes the current trigger: its command count as one byte, then its commands. The buffer
         * is reset so the next trigger starts empty.
         */
        void end()
        {
            triggers.write(commandCount);
            // A trigger's command count is written as a single byte, so it must stay below 256.
            triggers.write(commands.toByteArray(), 0, commands.size());
            commands.reset();
            commandCount = 0;
            triggerCount++;
        }

        /**
         * The body is width, height, one tile code per cell, the movers, two fixed bytes, then the
         * triggers. It is written after the level number as a length-prefixed blob.
         */
        void write(DataOutputStream d, int level) throws IOException
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(rows[0].length());
            body.write(rows.length);
            // " .#^o" maps hole, ground, wall, step and pit to 0 to 4, the same order as TILES.
            // Any other character would give -1, stored as 255.
            for (String r : rows) for (char c : r.toCharArray()) body.write(" .#^o".indexOf(c));
            body.write(count);
            body.write(movers.toByteArray());
            body.write(new byte[] {1, 0});
            body.write(triggerCount);
            body.write(triggers.toByteArray());
            // The level number is 0 for the hub, or 1 or 9.
            d.write(level);
            bytes(d, body.toByteArray());
        }
    }
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world: tile tables, the pool of cells where movers stand, the movers of the loaded map, its
 * trigger scripts, the episode's images and the view.
 */
public final class Level
{
    // slots in Mover.attributes and Mover.frames: /g.dat at 0, the episodes at 35 and 37, /b.dat at 39
    private static final int TYPES = 48;
    /**
     * Map size in cells; tiles holds width * height bytes, row by row, so (col, row) is at col +
     * row * width.
     */
    public static int width;
    public static int height;
    public static byte[] tiles;
    public static byte[][] tileLayers;
    public static int[] tileBase;
    public static byte[] layerData;
    public static Cell[] cells;
    public static Mover[] movers;
    public static Mover[] actors;
    public static int selected;
    public static ByteChunks[] triggers;
    // Per episode: layer images by layer id, mover images by frameTile, two draw offsets per mover
    // image, and the background colour.
    public static final Image[][] tileSets = new Image[2][];
    public static final Image[][] extraSets = new Image[2][];
    public static final byte[][] attrSets = new byte[2][];
    public static final byte[][] flagSets = new byte[2][];
    public static Image[] tileSet;
    public static Image[] extraSet;
    public static byte[] attrSet;
    public static byte[] flagSet;
    public static CrocCanvas canvas;
    private static int viewX;
    private static int viewY;
    // A menu code a trigger asked for; handled once every mover has ticked, as it may load a map.
    private static int menuCode = -1;

    /**
     * Reads a table of mover types, five attribute bytes and a frame table each, into slots first,
     * first + 1, ...
     */
    public static int loadLevels(DataInputStream in, int first) throws IOException
    {
        // Allocated only once, so loading the episodes or /b.dat later keeps the slots filled
        // before.
        if (Mover.frames == null)
        {
            Mover.attributes = new byte[TYPES * 5];
            Mover.frames = new byte[TYPES][];
        }

        // A signed byte: a count above 127 reads as negative and loads nothing. first + count must
        // stay within TYPES.
        int count = in.readByte();

        // For first 39 and count 3, this fills slots 39 to 41 and attribute bytes 195 to 209.
        for (int k = first; k < first + count; k++)
        {
            in.readFully(Mover.attributes, k * 5, 5);
            Mover.frames[k] = CrocCanvas.readByteArray(in);
        }

        return count;
    }

    /**
     * Layer records (six bytes each: top, front and west face images, height, shape, side), then
     * per tile type its base height and its layer ids, bottom first.
     */
    public static void readTiles(DataInputStream in) throws IOException
    {
        // Read before the tile types; loadSet later builds one layer image per six bytes of it.
        layerData = CrocCanvas.readByteArray(in);
        int count = in.readByte();
        tileLayers = new byte[count][];
        tileBase = new int[count];

        for (int t = 0; t < count; t++)
        {
            tileBase[t] = in.readShort();
            tileLayers[t] = CrocCanvas.readByteArray(in);
        }
    }

    /**
     * The size of the cell pool, then the help page table of the items.
     */
    public static void readCells(DataInputStream in) throws IOException
    {
        // The pool size is one signed byte, so there are at most 127 cells.
        cells = new Cell[in.readByte()];

        for (int k = cells.length; --k >= 0; )
        {
            cells[k] = new Cell();
        }

        CrocCanvas.menuLinks = CrocCanvas.readByteArray(in);
    }

    /**
     * Reads the episode's images: face images that the layer images are built from, then the mover
     * images, their draw offsets and the background colour.
     */
    public static void loadSet(DataInputStream in) throws IOException
    {
        CrocCanvas.readPngParts(in);
        byte[][] faces = new byte[in.readByte()][];

        for (int k = 0; k < faces.length; k++)
        {
            faces[k] = CrocCanvas.readPng(in);
        }

        // Every layer image is built with the palette of the first face image.
        byte[] palette = CrocCanvas.extractChunk(faces[0], 8);
        Image[] layers = new Image[layerData.length / 6];

        for (int l = 0; l < layers.length; l++)
        {
            int record = l * 6;

            // A layer of shape -2 gets no image, but draw still adds its height to the stack.
            if (layerData[record + 4] == -2)
            {
                continue;
            }

            // A layer is a 20x8 top face over a front face of its height (a third of it in
            // pixels) and a 4 pixel west face, sheared down to the right to meet the top face.
            int side = (layerData[record + 3] & 255) / 3;
            // For height 48, side is 16 and the layer image is 20x24.
            byte[] png = CrocCanvas.buildPng(20, 8 + side, palette, 0);
            CrocCanvas.blitPng(faces[layerData[record + 2]], png, 0, 0, 4, side, 0, 0, 4);
            CrocCanvas.blitPng(faces[layerData[record]], png, 0, 0, 20, 8, 0, 0, 0);
            CrocCanvas.blitPng(faces[layerData[record + 1]], png, 0, 0, 16, side, 4, 8, 0);
            layers[l] = Image.createImage(png, 0, png.length);
        }

        Image[] images = new Image[in.readByte()];

        for (int k = 0; k < images.length; k++)
        {
            byte[] png = CrocCanvas.readPng(in);
            images[k] = Image.createImage(png, 0, png.length);
        }

        // tileSets and the other per-episode tables hold two entries, so episode must be 1 or 2.
        int e = CrocCanvas.episode - 1;
        tileSets[e] = layers;
        extraSets[e] = images;
        attrSets[e] = CrocCanvas.readByteArray(in);
        // draw reads the first three bytes as the red, green and blue of the background.
        flagSets[e] = CrocCanvas.readByteArray(in);
    }

    /**
     * Loads map level of the file: its size and tiles, its movers, its actors and its triggers.
     */
    public static void loadMap(String path, int level) throws IOException
    {
        // Resolved against Object's class, so path needs a leading slash, as in /g.dat.
        DataInputStream in = new DataInputStream((new Object()).getClass().getResourceAsStream(path));

        // Each map is stored as its number, its length and its body.
        while (in.readByte() != level)
        {
            in.skipBytes(in.readInt());
        }

        // The matched map's length, not needed once its body is being read.
        in.readInt();
        width = in.readByte();
        height = in.readByte();
        tiles = new byte[width * height];
        in.readFully(tiles);
        movers = new Mover[in.readByte()];

        for (int i = 0; i < movers.length; i++)
        {
            int col = in.readByte();
            int row = in.readByte();
            // The mover's id is its index in movers; cells and actors refer to it by that index.
            Mover m = new Mover(col, row, in.readShort(), i, in.readByte());
            // Each type has one animation in Mover.frames, in its own slot.
            m.seq = m.typeId;
            m.dir = in.readByte();
            m.updateFrame();
            movers[i] = m;
            // movers[i] must be set first, as placeMover reads the pos of the new mover and of the
            // cell's occupants.
            placeMover(i, col + row * width);
        }

        actors = new Mover[in.readByte()];

        for (int k = 0; k < actors.length; k++)
        {
            // Actors share their objects with movers; each byte is an index into movers.
            actors[k] = movers[in.readByte()];
        }

        // -1 means no actor; update then makes no trigger pending and does not move the view.
        selected = actors.length > 0 ? 0 : -1;
        triggers = new ByteChunks[in.readByte()];

        for (int t = 0; t < triggers.length; t++)
        {
            ByteChunks trigger = new ByteChunks(t);

            for (int c = in.readByte(); --c >= 0; )
            {
                trigger.append(CrocCanvas.readByteArray(in));
            }

            triggers[t] = trigger;

            // A trigger that starts by testing what the actor faces waits for the action key; the
            // others wait in the actors' queues.
            if (trigger.chunks[0][0] != 1)
            {
                for (int k = actors.length; --k >= 0; )
                {
                    // Appended in trigger order, so each actor runs its triggers from the lowest
                    // index up.
                    actors[k].queue.insert(t, actors[k].queue.size);
                }
            }
        }

        in.close();
        // Only the first three buffer values are cleared per map; the rest, such as 201 and 202,
        // carry over.
        ByteChunks.buffer[0] = 0;
        ByteChunks.buffer[1] = 0;
        ByteChunks.buffer[2] = 0;
    }

    /**
     * Frees the first count cells before a map is loaded.
     */
    public static void reset(int count)
    {
        // Cells past count keep their index and occupants.
        for (int k = 0; k < count; k++)
        {
            cells[k].index = -1;
            cells[k].occupants.size = 0;
        }
    }

    /**
     * Pool slot of the cell standing for mapIndex, or -1. The pool is searched only when the tile
     * holds -2, the mark placeMover leaves.
     */
    public static int cellAt(int mapIndex)
    {
        if (tiles[mapIndex] == -2)
        {
            for (int slot = cells.length; --slot >= 0; )
            {
                if (cells[slot].index == mapIndex)
                {
                    return slot;
                }
            }
        }

        return -1;
    }

    /**
     * Adds mover id to the cell at mapIndex, taking a free cell from the pool when that map index
     * has none; occupants stay ordered by pos, lowest first.
     */
    public static void placeMover(int id, int mapIndex)
    {
        int slot = cellAt(mapIndex);

        if (slot < 0)
        {
            // Takes the first free cell. This assumes a free cell exists; a full pool runs off the
            // end of cells.
            for (slot = 0; cells[slot].index >= 0; slot++)
            {
            }

            cells[slot].index = mapIndex;
            // The tile type moves into the cell because tiles now holds -2; draw reads cell.type
            // instead.
            cells[slot].type = tiles[mapIndex];
            tiles[mapIndex] = -2;
        }

        IntList occupants = cells[slot].occupants;
        int k = 0;

        // With <=, a mover goes after those of equal pos. For occupants at pos 0, 24 and 24, a new
        // mover at 24 goes in at 3.
        while (k < occupants.size && movers[occupants.items[k]].pos <= movers[id].pos)
        {
            k++;
        }

        occupants.insert(id, k);
    }

    /**
     * Runs trigger t for mover id from the command it stopped at. A condition that does not hold
     * stops the run until a later frame. Commands: 0 what the mover steps into or stands at and 1
     * what it faces (Mover.findTarget and findBlocker: kind, target, wanted), 2 a buffer value
     * (index, value), 3 set and 4 add a buffer value, 5 a menu code, 6 a sound, 7 take a mover off
     * the map, 8 back to the first command, 9 end with a state and leave the mover's queue.
     */
    public static void applyTrigger(int id, ByteChunks t)
    {
        // t.cursor survives between calls, so a run picks up at the command it stopped at.
        Mover mover = movers[id];

        while (t.cursor < t.chunks.length)
        {
            byte[] c = t.chunks[t.cursor];

            switch (c[0])
            {
                case 0:
                    // c[3] != 0 asks for a target to be found and c[3] == 0 asks for none. The run
                    // goes on only when the result matches.
                    if ((mover.findTarget(c[1], c[2] & 255) >= 0) != (c[3] != 0))
                    {
                        return;
                    }
                    break;

                case 1:
                    if ((mover.findBlocker(c[1], c[2] & 255) >= 0) != (c[3] != 0))
                    {
                        return;
                    }
                    break;

                case 2:
                    // The index is taken as unsigned, 0 to 255, and the value is compared as a
                    // signed byte.
                    if (ByteChunks.buffer[c[1] & 255] != c[2])
                    {
                        return;
                    }
                    break;

                case 3:
                    ByteChunks.buffer[c[1] & 255] = c[2];
                    break;

                case 4:
                    // Byte arithmetic wraps: 127 + 1 becomes -128.
                    ByteChunks.buffer[c[1] & 255] += c[2];
                    break;

                case 5:
                    // Only the last code set in a frame is kept, and update acts on it.
                    menuCode = c[1] & 255;
                    break;

                case 6:
                    CrocCanvas.playSfx(c[1]);
                    break;

                case 7:
                    movers[c[1]].leaveTiles();
                    // update skips null entries; ids are never reused, so other indices stay
                    // valid.
                    movers[c[1]] = null;
                    break;

                case 8:
                    t.cursor = 0;
                    // Returns after the reset, so the restart happens on the next frame rather
                    // than looping within this one.
                    return;

                case 9:
                    // A nonzero state keeps an action trigger from being made pending again, as
                    // update asks for state 0.
                    t.state = c[1];
                    t.cursor = 0;
                    mover.queue.remove(t.index);
                    return;
            }

            // Reached only when a command passes; a failed condition leaves the cursor on it, so
            // it is tested again later.
            t.cursor++;
        }
    }

    /**
     * One frame of the world: the action trigger the actor faces is made pending, every mover
     * ticks (one with flag 16 walks by itself and turns where blocked), the view follows the actor,
     * and a menu code a trigger asked for is handled last.
     */
    public static void update()
    {
        Mover actor = selected >= 0 ? actors[selected] : null;

        if (actor != null)
        {
            // Cleared every frame. The loop counts down, so when several triggers match, the
            // lowest index wins.
            actor.pending = -1;

            for (int t = triggers.length; --t >= 0; )
            {
                byte[] test = triggers[t].chunks[0];

                if (test[0] == 1 && triggers[t].state == 0 && actor.findBlocker(test[1], test[2] & 255) >= 0)
                {
                    actor.pending = t;
                }
            }
        }

        for (int i = 0; i < movers.length; i++)
        {
            Mover m = movers[i];

            if (m != null)
            {
                // A new step is tried only between steps; turning happens only when move fails.
                if ((m.flags & 16) != 0 && m.moving == 0 && !m.move(4))
                {
                    m.turn(false);
                }

                m.tick();
            }
        }

        if (actor != null)
        {
            // Done after every tick, so the view uses this frame's position.
            focus(actor.id, null);
        }

        if (menuCode >= 0)
        {
            int code = menuCode;
            // Cleared before handling, as handling may load a map whose triggers set a new code.
            menuCode = -1;
            CrocCanvas.handleMenuInput(code);
        }
    }

    /**
     * Centres the view on mover id, or on cell when id is -1.
     */
    public static void focus(int id, Cell cell)
    {
        int cx;
        int cy;
        int pos = 0;

        if (id >= 0)
        {
            Mover m = movers[id];
            // 24 units per cell; progressX and progressY are the part of a step already made.
            cx = m.col * 24 + m.progressX;
            cy = m.row * 24 + m.progressY;
            pos = m.pos;
        }
        else
        {
            // With id -1, cell must not be null.
            cx = cell.index % width * 24;
            cy = cell.index / width * 24;
        }

        // 4/6 maps 24 units to 16 pixels; 10 is half a layer width and 88 and 110 are half the
        // 176x220 screen. For col 3, row 2, pos 24: viewX = (288 + 48) / 6 + 10 - 88 = -22 and
        // viewY = 8 - 110 = -102.
        viewX = (4 * cx + cy) / 6 + 10 - 88;
        viewY = (cy - pos) / 3 - 110;
    }

    /**
     * Oblique view: a cell is 16 pixels wide and 8 deep, each row 4 pixels right of the one behind
     * it, and 24 height units are 8 pixels. Rows are drawn back to front, east to west, each cell's
     * layers bottom first and then its movers.
     */
    public static void draw(Graphics g)
    {
        g.setColor((flagSet[0] & 255) << 16 | (flagSet[1] & 255) << 8 | flagSet[2] & 255);
        g.fillRect(0, 0, 176, 220);

        for (int row = 0; row < height; row++)
        {
            // East to west, so a west face is painted over the cell beside it.
            for (int col = width; --col >= 0; )
            {
                int i = col + row * width;
                int type = tiles[i];
                Cell cell = null;

                if (type == -2)
                {
                    cell = cells[cellAt(i)];
                    type = cell.type;
                }

                // Tile types are stored as signed bytes and are read here as 0 to 255.
                type &= 255;
                int top = tileBase[type];

                for (int k = 0; k < tileLayers[type].length; k++)
                {
                    int layer = tileLayers[type][k] & 255;
                    // The height is added before drawing, so a layer's top edge sits above
                    // everything up to and including itself. For base 0 and one layer of 48, y is
                    // 8 * row - 16 and the 24 pixel image ends at 8 * row + 8.
                    top += layerData[layer * 6 + 3] & 255;

                    if (tileSet[layer] != null)
                    {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawImage(tileSet[layer], 16 * col + 4 * row - viewX, 8 * row - top / 3 - viewY, 20);
                    }
                }

                for (int k = 0; cell != null && k < cell.occupants.size; k++)
                {
                    Mover m = movers[cell.occupants.items[k]];
                    int cx = m.col * 24 + m.progressX;
                    int cy = m.row * 24 + m.progressY;
                    int f = m.frameTile;

                    // A mover between two cells is drawn with the nearer one.
                    if (f >= 0 && (cx + 12) / 24 + (cy + 12) / 24 * width == i)
                    {
                        // attrSet holds two signed offsets per mover image, x then y.
                        g.drawImage(extraSet[f], (4 * cx + cy) / 6 - viewX + attrSet[2 * f], (cy - m.pos) / 3 - viewY + attrSet[2 * f + 1], 20);
                    }
                }
            }
        }
    }
}

/**
 * Moves one object over a grid of stacked tile layers: col and row give its cell, pos gives its
 * height, and progressX/progressY give its offset into a move, out of 24. move checks the
 * destination with probe, registers the mover in the cell it enters and sets a per-tick step; tick
 * then applies gravity through computeFloor, runs queued triggers and, while a move is under way,
 * calls advance, which steps progress and, on arrival, drops the old cell and may chain another
 * move. While partway through a move, the mover is listed in two cells: (col,row) and the one
 * after it in the next column or row. The static tables are indexed by type id, five attribute
 * bytes per type.
 */
public final class Mover
{
    // five bytes per mover type: height, step height, speed, flags, first frame
    public static byte[] attributes;
    public static byte[][] sequences;
    /**
     * Per animation sequence, four entries per animation step, one for each facing; updateFrame
     * reads index dir + frameIndex, and a negative entry means no frame.
     */
    public static byte[][] frames;
    /**
     * Trigger indices run against this mover on every tick, and also on arrival at height 0 for
     * type 0.
     */
    public IntList queue = new IntList(0);
    public int typeId;
    /**
     * Facing, 0 to 3: 0 is +row, 1 is +col, 2 is -row, 3 is -col.
     */
    public int dir;
    /**
     * Direction of the move in progress: 0 to 3 as for dir, or 6 (up) and 7 (down) for vertical
     * moves.
     */
    public int moveDir;
    public int id;
    public int col;
    public int row;
    /**
     * Height of the mover's base; floor is the surface it rests on, or -999 when there is none.
     */
    public int pos;
    public int frameTile;
    /**
     * Offset into the move, out of 24; a move toward +col counts up from 0 to 24, while a move
     * toward -col first steps col back and counts down from 24 to 0. progressY works the same way
     * for rows.
     */
    public int progressX;
    public int progressY;
    /**
     * Ticks per cell (see advance); a carrier or pusher may lend its own value until arrival
     * restores the type's value.
     */
    public int speed;
    public int verticalSpeed;
    public int frameIndex;
    public int seq;
    public int pending;
    public int floor;
    public int flags;
    /**
     * Steps still to chain after an arrival; -1 and 0 both mean stop.
     */
    public int stepsLeft;
    /**
     * 1 while a move is under way, else 0.
     */
    public int moving;
    public int stepX;
    public int stepY;

    public Mover(int col, int row, int pos, int id, int typeId)
    {
        this.col = col;
        this.row = row;
        this.pos = pos;
        this.typeId = typeId;
        // Attribute offsets are +2 for speed and +3 for flags; both are copied so that arrival can
        // restore them after they have been lent or changed.
        int base = this.typeId * 5;
        speed = attributes[base + 2];
        flags = attributes[base + 3];
        this.id = id;
        dir = 0;
        // -1 means no pending trigger for queueSelf.
        pending = -1;
        updateFrame();
        stepsLeft = -1;
    }

    public final void turn(boolean turnLeft)
    {
        if (turnLeft)
        {
            // Adding 3 mod 4 turns one step the other way from adding 1; for example, dir 0
            // becomes 3 when turning left and 1 when turning right.
            dir = dir + 3 & 3;
        }
        else
        {
            dir = dir + 1 & 3;
        }

        updateFrame();
    }

    public final boolean move(int dir)
    {
        // 4 means keep the current facing and 5 means the opposite one; for example, dir 1 with a
        // request of 5 moves toward 3.
        if (dir == 4)
        {
            dir = this.dir;
        }
        else if (dir == 5)
        {
            dir = this.dir + 2 & 3;
        }

        // push the movers standing on top of this one along
        if ((flags & 64) != 0)
        {
            // The rider search covers the mover's own cell, plus the next row for direction 2 or
            // the next column for direction 3.
            int width = 1;
            int height = 1;

            if (dir == 2)
            {
                height = 2;
            }
            else if (dir == 3)
            {
                width = 2;
            }

            for (int dy = height; --dy >= 0; )
            {
                for (int dx = width; --dx >= 0; )
                {
                    int slot = Level.cellAt(col + dx + (row + dy) * Level.width);

                    if (slot < 0)
                    {
                        continue;
                    }

                    IntList occupants = Level.cells[slot].occupants;

                    for (int self = occupants.size; --self >= 0; )
                    {
                        if (occupants.items[self] == id)
                        {
                            for (int other = occupants.size; --other >= 0; )
                            {
                                if (other != self)
                                {
                                    Mover m = Level.movers[occupants.items[other]];

                                    // A rider is another occupant whose base equals this mover's
                                    // top, pos plus height.
                                    if (m.pos == pos + attributes[typeId * 5 + 0])
                                    {
                                        int oldSpeed = m.speed;
                                        int oldFlags = m.flags;
                                        m.speed = speed;

                                        // The rider takes the carrier's speed so both arrive on
                                        // the same tick; unless bit 2 is set, the mask 126 keeps
                                        // only bits 2 to 64, which drops bit 1 and so stops step
                                        // animation while the rider is carried.
                                        if ((m.flags & 2) == 0)
                                        {
                                            m.flags &= 126;
                                        }

                                        // On failure the lent speed and flags are put back; on
                                        // success they stay until the rider's own arrival restores
                                        // them.
                                        if (!m.move(dir))
                                        {
                                            m.speed = oldSpeed;
                                            m.flags = oldFlags;
                                            break;
                                        }

                                        // stepsLeft 1 makes the rider stop after this one step
                                        // rather than go on by itself.
                                        m.stepsLeft = 1;
                                        break;
                                    }
                                }
                            }

                            // At most one rider per cell is moved: the inner scan stops at the
                            // first rider, and this scan stops once this mover has been found in
                            // the list.
                            break;
                        }
                    }
                }
            }
        }

        // A mover already under way starts no new move; the rider push above has already run by
        // this point.
        if (moving == 1)
        {
            return false;
        }

        int dx = 0;
        int dy = 0;
        stepY = 0;
        stepX = 0;

        // stepX and stepY take the signed speed; directions 6 and 7 set only verticalSpeed and
        // leave dx and dy at 0, so probe checks the current cell.
        switch (dir)
        {
            case 0:
                dy = 1;
                stepY = speed;
                break;

            case 1:
                dx = 1;
                stepX = speed;
                break;

            case 2:
                dy = -1;
                stepY = -speed;
                break;

            case 3:
                dx = -1;
                stepX = -speed;
                break;

            case 6:
                verticalSpeed = speed;
                break;

            case 7:
                verticalSpeed = -speed;
                break;
        }

        int targetFloor = probe(col + dx, row + dy, dir);

        // -999 from probe means the target is blocked or off the grid; bit 32 lets the mover go
        // anyway.
        if (targetFloor == -999 && (flags & 32) == 0)
        {
            stepY = 0;
            stepX = 0;
            return false;
        }

        // Type 0 is refused a move while verticalSpeed is nonzero and at most 16 and the target
        // floor is at or above its height; for example, falling at -8 with pos 24 toward a floor
        // of 24 is refused.
        if (typeId == 0 && verticalSpeed != 0 && verticalSpeed <= 16 && targetFloor >= pos)
        {
            stepY = 0;
            stepX = 0;
            return false;
        }

        moving = 1;
        moveDir = dir;

        // Moves toward +row or +col register in the next cell and keep col and row; moves toward
        // -row or -col step col or row back and start progress at 24. In both cases the mover
        // covers (col,row) and the cell after it until advance reports arrival, while vertical
        // moves register in no new cell.
        switch (moveDir)
        {
            case 0:
                Level.placeMover(id, col + (row + 1) * Level.width);
                break;

            case 1:
                Level.placeMover(id, col + 1 + row * Level.width);
                break;

            case 2:
                progressY = 24;
                row--;
                Level.placeMover(id, col + row * Level.width);
                break;

            case 3:
                progressX = 24;
                col--;
                Level.placeMover(id, col + row * Level.width);
                break;
        }

        return true;
    }

    /**
     * Removes this mover from every cell it covers: its own cell, plus the next column or row
     * while progressX or progressY is nonzero.
     */
    public final void leaveTiles()
    {
        int pos = col + row * Level.width;
        int idx = Level.cellAt(pos);

        if (idx >= 0)
        {
            Level.cells[idx].removeMover(id);
        }

        if (progressX != 0)
        {
            int neighbour = Level.cellAt(pos + 1);

            if (neighbour >= 0)
            {
                Level.cells[neighbour].removeMover(id);
            }
        }

        if (progressY != 0)
        {
            int neighbour2 = Level.cellAt(pos + Level.width);

            if (neighbour2 >= 0)
            {
                Level.cells[neighbour2].removeMover(id);
            }
        }
    }

    /**
     * Sets floor to the highest surface under the one or two cells the mover covers, then applies
     * gravity; -999 means no floor was found.
     */
    private void computeFloor()
    {
        int base = typeId * 5;
        floor = -999;
        // Two rows or columns are scanned while the mover is partway through a move, matching the
        // two cells it covers.
        int rows = progressY == 0 ? 1 : 2;
        int cols = progressX == 0 ? 1 : 2;

        scan:
        for (int dy = rows; --dy >= 0; )
        {
            int r = row + dy;

            for (int dx = cols; --dx >= 0; )
            {
                int cell = col + dx + r * Level.width;
                int slot = Level.cellAt(cell);

                if (slot < 0)
                    continue;

                int type = Level.cells[slot].type & 255;
                int subCount = Level.tileLayers[type].length;
                // Layers stack upward from the tileBase of the type; offset is the base of layer k
                // and sizeY is its height.
                int offset = Level.tileBase[type];

                for (int k = 0; k < subCount; )
                {
                    // Each layer record is six bytes: +3 height, +4 shape, +5 side; shape -2 adds
                    // height but provides no surface.
                    int record = (Level.tileLayers[type][k] & 255) * 6;
                    int sizeY = Level.layerData[record + 3] & 0xFF;
                    byte shape = Level.layerData[record + 4];

                    // A layer whose base is at or above the mover's top ends the scan of this
                    // cell. If a rising mover's top would pass that base this tick, the floor
                    // becomes -999 and the scan of every cell stops.
                    if (offset >= pos + attributes[base + 0] && shape != -2)
                    {
                        if (offset < pos + verticalSpeed + attributes[base + 0])
                        {
                            floor = -999;
                            break scan;
                        }

                        break;
                    }

                    if (shape != -2)
                    {
                        int side = Level.layerData[record + 5];
                        int top = sizeY;

                        // Shape 0 is a ramp: when the move runs along the ramp's side axis, top
                        // scales with progress, so sizeY 24 and progressY 12 give 12. Bit 8 of
                        // side marks a ramp whose direction is side >> 4, which is first adjusted
                        // against moveDir by xor 1.
                        if (shape == 0)
                        {
                            if ((side & 8) != 0)
                            {
                                side >>= 4;

                                if ((moveDir & 1) == (side & 1))
                                {
                                    if (moveDir != side)
                                    {
                                        side ^= 1;
                                    }
                                }
                                else if ((moveDir + 1 & 3) == side)
                                {
                                    side ^= 1;
                                }
                            }

                            if ((moveDir & 1) == (side & 1))
                            {
                                switch (side)
                                {
                                    // Here dy and dx are the scanned cell's offset, so each case
                                    // applies to either the first covered cell or the second.
                                    case 0:
                                        if (dy != 0)
                                        {
                                            top = progressY * sizeY / 24;
                                        }
                                        break;

                                    case 1:
                                        if (dx != 0)
                                        {
                                            top = progressX * sizeY / 24;
                                        }
                                        break;

                                    case 2:
                                        if (dy == 0)
                                        {
                                            top = (24 - progressY) * sizeY / 24;
                                        }
                                        break;

                                    case 3:
                                        if (dx == 0)
                                        {
                                            top = (24 - progressX) * sizeY / 24;
                                        }
                                        break;
                                }
                            }
                        }
                        else if (shape != 1 && (moveDir & 1) == (side & 1))
                        {
                            // Shapes above 1 are stairs with shape steps: top rises by sizeY/shape
                            // for every 24/shape of progress. For example, shape 2, sizeY 24 and
                            // progressY 13 give (12/12+1)*12 = 24, while progressY 12 gives 12.
                            switch (side)
                            {
                                case 0:
                                    if (dy != 0)
                                    {
                                        top = ((progressY - 1) / (24 / shape) + 1) * (sizeY / shape);
                                    }
                                    break;

                                case 1:
                                    if (dx != 0)
                                    {
                                        top = ((progressX - 1) / (24 / shape) + 1) * (sizeY / shape);
                                    }
                                    break;

                                case 2:
                                    if (dy == 0)
                                    {
                                        top = ((24 - progressY - 1) / (24 / shape) + 1) * (sizeY / shape);
                                    }
                                    break;

                                case 3:
                                    if (dx == 0)
                                    {
                                        top = ((24 - progressX - 1) / (24 / shape) + 1) * (sizeY / shape);
                                    }
                                    break;
                            }
                        }

                        // The floor is the highest surface top over all covered cells and layers.
                        if (offset + top > floor)
                        {
                            floor = offset + top;
                        }
                    }

                    offset += sizeY;
                    k++;
                }

                // Unless bit 8 or bit 32 is set, other movers in the cell act as floors: one whose
                // base is below this mover's base offers its top. Movers with bit 8 are skipped,
                // and an occupant whose base is above this mover's top ends the scan of that cell.
                if ((flags & 40) == 0)
                {
                    int count = Level.cells[slot].occupants.size;

                    for (int i = 0; i < count; i++)
                    {
                        int mid = Level.cells[slot].occupants.items[i];

                        if (mid != id)
                        {
                            Mover o = Level.movers[mid];

                            if ((o.flags & 8) == 0)
                            {
                                if (o.pos > pos + attributes[base + 0])
                                {
                                    break;
                                }

                                int otherTop = o.pos + attributes[o.typeId * 5 + 0];

                                if (pos > o.pos && otherTop > floor)
                                {
                                    floor = otherTop;
                                }
                            }
                        }
                    }
                }
            }
        }

        // fall under gravity, landing on the highest surface found
        if ((flags & 32) == 0)
        {
            // With no floor, pos is kept and verticalSpeed only grows more negative by 8.
            if (floor == -999)
            {
                verticalSpeed -= 8;
                floor = pos;
            }
            else
            {
                // Falling speeds up by 8 each tick until the floor is reached; for example, pos
                // 48, floor 24 and speed 0 give pos 40, then pos 24 with speed 0. A floor above
                // pos lifts the mover straight onto it.
                if (floor <= pos)
                {
                    verticalSpeed -= 8;
                    pos += verticalSpeed;
                }

                if (floor >= pos)
                {
                    pos = floor;
                    verticalSpeed = 0;
                }
            }
        }
    }

    /**
     * Returns the height the mover would stand on in cell (col,row) when moving in dir, or -999
     * when the cell is off the grid or blocked; occupants of the cell may be pushed along dir as a
     * side effect.
     */
    public final int probe(int col, int row, int dir)
    {
        if (col < 0 || row < 0 || col >= Level.width || row >= Level.height)
        {
            return -999;
        }

        int base = typeId * 5;
        int i = row * Level.width + col;
        byte b = Level.tiles[i];
        int targetFloor = -999;

        // -2 in tiles marks a cell with an entry in Level.cells, whose own type replaces it below.
        if (b == -2)
        {
            int slot = Level.cellAt(i);

            if (slot >= 0)
            {
                Cell c = Level.cells[slot];
                b = c.type;

                if ((flags & 8) == 0)
                {
                    int count = c.occupants.size;

                    // Only occupants whose height span strictly overlaps this mover's are
                    // considered; for example, a mover of height 24 at pos 0 ignores one at pos
                    // 24.
                    while (--count >= 0)
                    {
                        int mid = c.occupants.items[count];

                        if (mid == id)
                        {
                            continue;
                        }

                        Mover m = Level.movers[mid];
                        int dist = pos - m.pos;

                        if (dist <= -attributes[base + 0] || dist >= attributes[m.typeId * 5 + 0])
                        {
                            continue;
                        }

                        if ((m.flags & 8) != 0)
                        {
                            continue;
                        }

                        // This mover pushes the occupant when it has bit 32 and the occupant lacks
                        // it, or when the occupant has bit 4 and this mover stands on its floor;
                        // the occupant is lent this mover's speed for the push.
                        if ((flags & 32) != 0 && (m.flags & 32) == 0 || (m.flags & 4) != 0 && pos == floor)
                        {
                            int oldSpeed = m.speed;
                            m.speed = speed;

                            if (!m.move(dir))
                            {
                                // A type 0 occupant that cannot move, such as one already under
                                // way, is redirected rather than treated as an obstacle. On the
                                // same axis it takes this direction and step plus one more chained
                                // step; across the axis it reverses its own move.
                                if (m.typeId == 0)
                                {
                                    if (dir > 3)
                                    {
                                        continue;
                                    }

                                    if ((m.moveDir & 1) == (dir & 1))
                                    {
                                        m.moveDir = dir;
                                        m.stepX = stepX;
                                        m.stepY = stepY;
                                        m.stepsLeft++;
                                        continue;
                                    }

                                    m.moveDir = (m.moveDir + 2) % 4;
                                    m.stepX = -m.stepX;
                                    m.stepY = -m.stepY;
                                    continue;
                                }

                                m.speed = oldSpeed;

                                // A failed push leaves the occupant as an obstacle: the move is
                                // blocked if its top is above pos plus step height, and otherwise
                                // its top becomes the target floor.
                                if (pos + attributes[base + 1] < m.pos + attributes[m.typeId * 5 + 0])
                                {
                                    return -999;
                                }

                                targetFloor = m.pos + attributes[m.typeId * 5 + 0];
                            }

                            continue;
                        }

                        if (pos + attributes[base + 1] < m.pos + attributes[m.typeId * 5 + 0])
                        {
                            return -999;
                        }

                        targetFloor = m.pos + attributes[m.typeId * 5 + 0];
                    }
                }
            }
        }

        // A floor found from an occupant takes priority over the tile layers.
        i = b & 255;

        if (targetFloor != -999 || i < 0)
        {
            return targetFloor;
        }

        int subCount = Level.tileLayers[i].length;
        int offset = Level.tileBase[i];
        int record, sizeY, side, shape;

        for (int k = 0; k < subCount; k++)
        {
            record = (Level.tileLayers[i][k] & 255) * 6;
            sizeY = Level.layerData[record + 3] & 0xFF;
            shape = Level.layerData[record + 4];

            // Layers whose base reaches the mover's top are not considered.
            if (offset >= pos + attributes[base + 0])
            {
                return targetFloor;
            }

            if (shape != -2)
            {
                side = Level.layerData[record + 5];

                if (shape > 0)
                {
                    // Stairs give their full top unless dir equals side or the mover is already at
                    // or above that top, in which case they give only the first step; shape 1 is a
                    // full block.
                    if (shape > 1)
                    {
                        if (dir != side && pos < offset + sizeY)
                        {
                            targetFloor = offset + sizeY;
                        }
                        else
                        {
                            targetFloor = offset + sizeY / shape;
                        }
                    }
                    else
                    {
                        targetFloor = offset + sizeY;
                    }
                }
                else if ((side & 8) != 0)
                {
                    // A marked ramp is entered at its base when moving along side >> 4 or one turn
                    // past it, or from at or above its top; otherwise targetFloor keeps the value
                    // from the layer below.
                    int slopeDir = side >> 4;

                    if (dir == slopeDir || (dir + 1 & 3) == slopeDir || pos >= offset + sizeY)
                    {
                        targetFloor = offset;
                    }
                }
                else if (dir != side && pos < offset + sizeY)
                {
                    // A plain ramp acts as a wall top unless dir equals side or the mover is
                    // already at or above its top, in which case it is entered at its base.
                    targetFloor = offset + sizeY;
                }
                else
                {
                    targetFloor = offset;
                }

                // This is the step height check; for example, pos 24 with step height 12 cannot
                // climb to a floor of 48, since 36 < 48.
                if (pos + attributes[base + 1] < targetFloor)
                {
                    return -999;
                }

                // While airborne, pos not equal to floor, any floor above pos blocks the move.
                if (pos != floor && pos < targetFloor)
                {
                    return -999;
                }
            }

            offset += sizeY;
        }

        // -999 here means no solid layer lay below the mover's top.
        return targetFloor;
    }

    public final void advance()
    {
        int base = typeId * 5;

        if (stepX != 0)
        {
            if (stepX > 0)
            {
                // Progress moves to the next multiple of 24/step, rounded to the nearest, so a
                // cell takes |step| ticks. For example, step 6 gives 0, 4, 8 ... 24, and step -6
                // from 24 gives 20, 16 ... 0, since Java division truncates toward zero.
                progressX = ((progressX * stepX + 12) / 24 + 1) * 24 / stepX;
            }
            else
            {
                progressX = ((progressX * stepX - 12) / 24 + 1) * 24 / stepX;
            }
        }
        else if (stepY != 0)
        {
            if (stepY > 0)
            {
                progressY = ((progressY * stepY + 12) / 24 + 1) * 24 / stepY;
            }
            else
            {
                progressY = ((progressY * stepY - 12) / 24 + 1) * 24 / stepY;
            }
        }
        else if (verticalSpeed != 0)
        {
            // Vertical moves apply the same rounding to pos with verticalSpeed.
            int scaled = pos * verticalSpeed;

            if (scaled > 0)
            {
                pos = ((scaled + 12) / 24 + 1) * 24 / verticalSpeed;
            }
            else
            {
                pos = ((scaled - 12) / 24 + 1) * 24 / verticalSpeed;
            }
        }

        boolean arrived;

        // A horizontal move arrives when progress is 0 or 24 again; a vertical one arrives when
        // pos reaches a multiple of 24.
        if (moveDir != 6 && moveDir != 7)
        {
            arrived = progressX % 24 == 0 && progressY % 24 == 0;
        }
        else
        {
            arrived = pos % 24 == 0;
        }

        if (arrived)
        {
            // Arrival drops the cell being left. For +row and +col that is (col,row), before col
            // or row advances; for -row and -col, which stepped back at the start, it is the cell
            // after (col,row).
            switch (moveDir)
            {
                case 0:
                    int slot = Level.cellAt(col + row * Level.width);

                    if (slot >= 0)
                    {
                        Level.cells[slot].removeMover(id);
                    }

                    row++;
                    break;

                case 1:
                    slot = Level.cellAt(col + row * Level.width);

                    if (slot >= 0)
                    {
                        Level.cells[slot].removeMover(id);
                    }

                    col++;
                    break;

                case 2:
                    slot = Level.cellAt(col + (row + 1) * Level.width);

                    if (slot >= 0)
                    {
                        Level.cells[slot].removeMover(id);
                    }

                    break;

                case 3:
                    slot = Level.cellAt(col + 1 + row * Level.width);

                    if (slot >= 0)
                    {
                        Level.cells[slot].removeMover(id);
                    }

                    break;
            }

            progressY = 0;
            progressX = 0;
            moving = 0;

            if (moveDir != 6 && moveDir != 7)
            {
                stepY = 0;
                stepX = 0;
            }
            else
            {
                verticalSpeed = 0;
            }

            // For type 0 with pos plus verticalSpeed above 0, landing re-reads the floor, and at
            // height 0 the queued triggers run against it.
            if (typeId == 0 && pos + verticalSpeed > 0)
            {
                computeFloor();

                if (pos == 0)
                {
                    for (int c = queue.size; --c >= 0; )
                    {
                        Level.applyTrigger(id, Level.triggers[queue.items[c]]);
                    }
                }
            }

            // Speed and, unless bit 2 is set, flags return to the type's values, undoing any
            // change made by a carrier or pusher.
            speed = attributes[base + 2];

            if ((flags & 1) != 0)
            {
                // Frames come four per animation step, one per facing, so the index moves by 4 and
                // wraps to 0.
                frameIndex += 4;

                if (frameIndex >= frames[seq].length)
                {
                    frameIndex = 0;
                }

                updateFrame();
            }

            if ((flags & 2) == 0)
            {
                flags = attributes[base + 3];
            }

            // Starting from -1, stepsLeft ends at zero or below after a plain move; a rider given
            // 1 stops here, while a mover given extra steps moves on.
            stepsLeft--;

            // While stepsLeft stays positive, the mover moves again in the same direction at once.
            if (stepsLeft <= 0 || move(moveDir))
            {
                return;
            }

            // A chained move that fails ends the chain.
            stepsLeft = 0;
        }
        else if ((flags & 1) != 0)
        {
            frameIndex += 4;

            if (frameIndex >= frames[seq].length)
            {
                frameIndex = 0;
            }

            updateFrame();
        }
    }

    /**
     * Selects the tile for the current facing and animation step: the type's first-frame byte
     * (attribute +4) plus frames[seq][dir + frameIndex], or -1 when that entry is negative.
     */
    public final void updateFrame()
    {
        byte frame = frames[seq][dir + frameIndex];

        if (frame >= 0)
        {
            frameTile = (attributes[typeId * 5 + 4] & 0xFF) + frame;
        }
        else
        {
            frameTile = -1;
        }
    }

    /**
     * Adds the pending trigger to this mover's queue only while pending is set and that trigger's
     * state is 0.
     */
    public final void queueSelf()
    {
        if (pending >= 0 && Level.triggers[pending].state == 0)
        {
            queue.insert(pending, queue.size);
        }
    }

    /**
     * Looks in the cell ahead of the facing for an occupant matching target, by type id (type 1)
     * or by mover id (type 2), and returns its id or -1; other type values, and cells without a
     * Level.cells entry, give -1.
     */
    public final int findBlocker(int type, int target)
    {
        int base = typeId * 5;
        int c = col;
        int r = row;

        switch (dir)
        {
            case 0:
                r++;
                break;

            case 1:
                c++;
                break;

            case 2:
                r--;
                break;

            case 3:
                c--;
                break;
        }

        int i = r * Level.width + c;
        byte b = Level.tiles[i];

        switch (type)
        {
            case 1:
            case 2:
                if (b != -2)
                {
                    break;
                }

                Cell cell = Level.cells[Level.cellAt(i)];

                for (int n = cell.occupants.size; --n >= 0; )
                {
                    int mid = cell.occupants.items[n];
                    Mover mv = Level.movers[mid];

                    // An occupant counts only if its base lies in [pos, pos+height) or its top
                    // lies strictly inside (pos, pos+height). For example, with pos 0 and height
                    // 24, one at -12 with height 24 counts, but one at -12 with height 48 does
                    // not.
                    if ((pos > mv.pos || pos + attributes[base + 0] <= mv.pos) && (pos >= mv.pos + attributes[mv.typeId * 5 + 0] || pos + attributes[base + 0] <= mv.pos + attributes[mv.typeId * 5 + 0]))
                    {
                        continue;
                    }

                    switch (type)
                    {
                        case 1:
                            if (mv.typeId == target)
                            {
                                return mid;
                            }

                            break;

                        case 2:
                            if (mid == target)
                            {
                                return mid;
                            }

                            break;
                    }
                }

                break;
        }

        return -1;
    }

    /**
     * Looks in the cell the mover is entering for an occupant matching target by type id or mover
     * id, or, for type 0, for a layer numbered target whose top equals pos. It returns the id, 0
     * for a layer hit, or -1. The index steps forward only for positive steps, since negative
     * moves already stepped col or row back.
     */
    public final int findTarget(int type, int target)
    {
        int base = typeId * 5;
        int i = row * Level.width + col;

        if (stepX > 0)
        {
            i++;
        }
        else if (stepY > 0)
        {
            i += Level.width;
        }

        byte b = Level.tiles[i];

        if (b != -2)
        {
            return -1;
        }

        Cell cell = Level.cells[Level.cellAt(i)];

        switch (type)
        {
            case 2:
            case 1:
                if (cell.occupants.size <= 1)
                {
                    break;
                }

                for (int c = cell.occupants.size; --c >= 0; )
                {
                    int mid = cell.occupants.items[c];

                    if (id == mid)
                    {
                        continue;
                    }

                    Mover mv = Level.movers[mid];

                    switch (type)
                    {
                        case 1:
                            if (mv.typeId != target)
                            {
                                continue;
                            }

                            break;

                        case 2:
                            if (mid != target)
                            {
                                continue;
                            }

                            break;
                    }

                    // Across a column or row boundary, the pair counts only when this mover's
                    // progress has passed the other's toward it. Left of the other it needs a
                    // larger progressX, right of it a smaller one, and rows work the same way.
                    if (col != mv.col && (col < mv.col ? progressX <= mv.progressX : progressX >= mv.progressX) || row != mv.row && (row < mv.row ? progressY <= mv.progressY : progressY >= mv.progressY))
                    {
                        continue;
                    }

                    int d = pos - mv.pos;

                    // Unlike probe, touching spans count here: d may range from minus this mover's
                    // height up to the other's height, inclusive.
                    if (d >= -attributes[base + 0] && d <= attributes[mv.typeId * 5 + 0])
                    {
                        return mid;
                    }
                }

                break;

            case 0:
                // Layer hits are checked only while not moving vertically and with neither
                // progress value at 24.
                if (verticalSpeed != 0 || progressX == 24 || progressY == 24)
                {
                    break;
                }

                b = cell.type;

                if (b < 0)
                {
                    break;
                }

                int tid = b & 255;
                int subCount = Level.tileLayers[tid].length;
                int offset = Level.tileBase[tid];

                // Only layers whose base is below the mover's top are checked, and a hit needs the
                // layer's top to equal pos exactly.
                for (int k = 0; k < subCount && offset < pos + attributes[base + 0]; k++)
                {
                    int layer = Level.tileLayers[tid][k] & 255;

                    if (layer == target && offset + Level.layerData[layer * 6 + 3] == pos)
                    {
                        return 0;
                    }

                    offset += Level.layerData[layer * 6 + 3] & 0xFF;
                }

                break;
        }

        return -1;
    }

    /**
     * Runs one update in a fixed order: the floor and gravity first, then every queued trigger
     * from the end of the queue, then either idle animation (bit 2) or one step of the move in
     * progress.
     */
    public final void tick()
    {
        computeFloor();
        int n = queue.size;

        while (--n >= 0)
        {
            Level.applyTrigger(id, Level.triggers[queue.items[n]]);
        }

        switch (moving)
        {
            case 0:
                if ((flags & 2) != 0)
                {
                    frameIndex += 4;

                    if (frameIndex >= frames[seq].length)
                    {
                        frameIndex = 0;
                    }

                    updateFrame();
                }

                break;

            case 1:
                advance();
                break;
        }
    }
}

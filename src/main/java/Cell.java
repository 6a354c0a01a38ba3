/**
 * One entry of Level's cell pool: a map cell where movers stand, with the tile type under it and
 * the ids of its movers, lowest pos first.
 */
public final class Cell
{
    public byte type;
    public IntList occupants = new IntList(4);
    public int state;
    // The map index this entry stands for, -1 while the entry is free.
    public int index = -1;

    /**
     * When the last occupant leaves, the entry is free again and its type goes back into the map.
     */
    public final void removeMover(int id)
    {
        occupants.remove(id);

        // The index test skips an entry that is already free, so the map is never written at index
        // -1.
        if (occupants.size == 0 && index >= 0)
        {
            Level.tiles[index] = type;
            index = -1;
        }
    }
}

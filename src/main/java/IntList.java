/**
 * Growable list of ints: the trigger ids queued on a mover and the mover ids standing in a cell.
 */
public final class IntList
{
    public int[] items;
    public int size;

    public IntList(int capacity)
    {
        items = new int[capacity];
    }

    /**
     * Inserts value before position index, growing the array by four when it is full.
     */
    public final void insert(int value, int index)
    {
        // index must lie in 0..size. A full list of four grows to eight.
        if (size == items.length)
        {
            int[] grown = new int[size + 4];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }

        for (int i = size; i > index; i--)
        {
            items[i] = items[i - 1];
        }

        items[index] = value;
        size++;
    }

    /**
     * Removes the first occurrence of value, if any.
     */
    public final void remove(int value)
    {
        for (int i = 0; i < size; i++)
        {
            if (items[i] == value)
            {
                size--;
                // Once size drops, size - i is the count of items behind i, which all move down
                // one.
                System.arraycopy(items, i + 1, items, i, size - i);
                return;
            }
        }
    }
}

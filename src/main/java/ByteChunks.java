/**
 * Holds a growing list of byte arrays: append copies the array of references into a new one that
 * is one slot longer and puts the new array in the last slot, so each append costs time in
 * proportion to the current count.
 */
public final class ByteChunks
{
    public byte[][] chunks;
    public static final byte[] buffer;
    public int index;
    public int cursor;
    public int limit;
    public int state;
    public int count;

    static
    {
        buffer = new byte[256];
    }

    public ByteChunks(int index)
    {
        chunks = new byte[0][];
        this.index = index;
        state = 0;
    }

    public final void append(byte[] data)
    {
        int size = chunks.length;
        byte[][] grown = new byte[++size][];

        for (int i = 0; i < size - 1; i++)
        {
            grown[i] = chunks[i];
        }

        grown[size - 1] = data;
        chunks = grown;
    }
}

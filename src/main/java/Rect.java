/**
 * Box whose constructors store every coordinate and size at half the given value; for example, new
 * Rect(40, 20, 30, 11) holds left 20, top 10, width 15 and height 5. baseLeft and baseTop keep the
 * starting corner. Both tests use strict comparisons, so boxes that only share an edge do not
 * overlap.
 */
public final class Rect
{
    public int index;
    public int left;
    public int top;
    public int baseLeft;
    public int baseTop;
    public int color;
    public int width;
    public int height;

    public Rect(int x, int y, int w, int h)
    {
        index = -1;
        left = x >> 1;
        top = y >> 1;
        baseLeft = x >> 1;
        baseTop = y >> 1;
        width = w >> 1;
        height = h >> 1;
    }

    public Rect(int x, int y, int w, int h, boolean flag)
    {
        this(x, y, w, h);
    }

    public Rect(int w, int h)
    {
        this(0, 0, w, h);
    }

    public final boolean intersects(Rect other)
    {
        if (other.left + other.width > left && other.top + other.height > top && other.left < left + width && other.top < top + height)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean intersectsOrigin(Rect other)
    {
        // Tests vertical overlap against the starting top but horizontal overlap against the
        // current left.
        if (other.left + other.width > left && other.top + other.height > baseTop && other.left < left + width && other.top < baseTop + height)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}

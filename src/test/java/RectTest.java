/*
 * Fixes two Rect rules. Boxes that only touch along an edge do not intersect. intersectsOrigin
 * still uses the top given at construction after the field changes.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectTest {
    @Test
    public void rectsThatOnlyShareAnEdgeDoNotIntersect() {
        Rect box = new Rect(0, 0, 20, 20);
        // Here x 20 begins exactly where box ends (0 + 20), so nothing overlaps. With 18, the
        // boxes share 2 units each way.
        assertFalse(box.intersects(new Rect(20, 0, 20, 20)));
        assertFalse(box.intersects(new Rect(0, 20, 20, 20)));
        assertTrue(box.intersects(new Rect(18, 18, 20, 20)));
    }

    @Test
    public void intersectsOriginTestsTheTopSetAtConstruction() {
        Rect box = new Rect(0, 0, 20, 20);
        box.top = 100;
        Rect other = new Rect(0, 0, 10, 10);
        assertFalse(box.intersects(other));
        assertTrue(box.intersectsOrigin(other));
    }
}

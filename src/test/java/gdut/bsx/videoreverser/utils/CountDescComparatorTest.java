/*
 * Checks that CountDescComparator orders CountedItem values by their count field from highest to
 * lowest, that equal counts compare as 0, and that an argument which is not a CountedItem raises
 * ClassCastException.
 */
package gdut.bsx.videoreverser.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import gdut.bsx.videoreverser.bean.CountedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CountDescComparatorTest {

    private static CountedItem item(int count) {
        CountedItem item = new CountedItem();
        item.count = count;
        return item;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void ordersByCountHighestFirst() {
        // The two items with count 5 show that ties stay together ahead of the lower counts.
        List<CountedItem> items = new ArrayList<>(Arrays.asList(item(3), item(5), item(1), item(5)));

        Collections.sort(items, new CountDescComparator());

        int[] counts = new int[items.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = items.get(i).count;
        }
        assertArrayEquals(new int[]{5, 5, 3, 1}, counts);
        assertEquals(0, new CountDescComparator().compare(item(2), item(2)));
    }

    @Test(expected = ClassCastException.class)
    public void refusesWhatIsNotACountedItem() {
        // This call compiles with a String argument, so the expected ClassCastException can only
        // come from inside compare.
        new CountDescComparator().compare(item(1), "1");
    }
}

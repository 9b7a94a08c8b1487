/*
 * Orders CountedItem objects by count, highest first. Equal counts return 0.
 */
package gdut.bsx.videoreverser.utils;

import gdut.bsx.videoreverser.bean.CountedItem;

import java.util.Comparator;

public class CountDescComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator, so both arguments must be CountedItem or the cast throws
        // ClassCastException.
        return compareByCount((CountedItem) o1, (CountedItem) o2);
    }

    public int compareByCount(CountedItem o1, CountedItem o2) {
        //降序排序
        if (o1.count == o2.count) {
            return 0;
        }
        // Larger count sorts earlier, e.g. counts 5 and 2 return -1.
        return o1.count > o2.count ? -1 : 1;
    }
}

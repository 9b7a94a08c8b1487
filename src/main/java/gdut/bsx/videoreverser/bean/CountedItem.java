package gdut.bsx.videoreverser.bean;

/**
 * An item with a count, ordered by CountDescComparator.
 */
public class CountedItem {
    public int count;
}

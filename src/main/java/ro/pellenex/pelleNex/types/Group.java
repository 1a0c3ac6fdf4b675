/*
 * Holds a day key with a child count and an offset, both changed in place. Each increment or
 * decrement call changes its value by exactly one.
 */
package ro.pellenex.pelleNex.types;

public class Group {
    private long day;
    private int childCount;
    private int offset;

    public Group(long day, int childCount, int offset) {
        this.day = day;
        this.childCount = childCount;
        this.offset = offset;
    }

    public void decrementChildCount() {
        this.childCount--;
    }

    public void decrementOffset() {
        this.offset--;
    }

    public int getChildCount() {
        return this.childCount;
    }

    public long getDay() {
        return this.day;
    }

    public int getOffset() {
        return this.offset;
    }

    public void incrementChildCount() {
        this.childCount++;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    /**
     * Takes an int and widens it to the long field, while the constructor accepts a full long.
     */
    public void setDay(int day) {
        this.day = (long) day;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}

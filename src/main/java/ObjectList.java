/**
 * A growable list of objects, as the toolkit and the stores use it.
 */
public class ObjectList {

    /**
     * Elements sit in slots 0 to count-1; removeAt and clear set slots past count to null so
     * removed objects are not held.
     */
    private Object[] data;
    private int count;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity) {
        // A capacity of zero or less becomes 1, so the doubling in insert always makes room.
        data = new Object[capacity > 0 ? capacity : 1];
    }

    public int size() {
        return count;
    }

    public Object get(int index) {
        // The check is against count, not the array length; set and removeAt go through get and
        // share it.
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException("" + index);
        return data[index];
    }

    public void add(Object o) {
        insert(count, o);
    }

    public void addAll(ObjectList other) {
        for (int i = 0; i < other.count; i++) add(other.data[i]);
    }

    public void insert(int index, Object o) {
        // An index equal to count appends; when full the array doubles, for example 10 to 20 to
        // 40.
        if (index < 0 || index > count) throw new IndexOutOfBoundsException("" + index);
        if (count == data.length) {
            Object[] grown = new Object[data.length * 2];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
        System.arraycopy(data, index, data, index + 1, count - index);
        data[index] = o;
        count++;
    }

    public Object set(int index, Object o) {
        Object old = get(index);
        data[index] = o;
        return old;
    }

    public int indexOf(Object o) {
        for (int i = 0; i < count; i++) {
            // Matching uses equals, with null found by identity; only the first match counts, for
            // contains and remove(Object).
            if (o == null ? data[i] == null : o.equals(data[i])) return i;
        }
        return -1;
    }

    public boolean contains(Object o) {
        return indexOf(o) != -1;
    }

    public Object removeAt(int index) {
        Object old = get(index);
        System.arraycopy(data, index + 1, data, index, count - index - 1);
        data[--count] = null;
        return old;
    }

    public Object remove(int index) {
        return removeAt(index);
    }

    public boolean remove(Object o) {
        int index = indexOf(o);
        if (index == -1) return false;
        removeAt(index);
        return true;
    }

    public void clear() {
        for (int i = 0; i < count; i++) data[i] = null;
        count = 0;
    }

    /** Trims the storage to the current size. */
    public void trimToSize() {
        // An empty list keeps its array, as a zero-length one could not grow by doubling.
        if (data.length > count && count > 0) {
            Object[] trimmed = new Object[count];
            System.arraycopy(data, 0, trimmed, 0, count);
            data = trimmed;
        }
    }

    public Object[] toArray() {
        Object[] copy = new Object[count];
        System.arraycopy(data, 0, copy, 0, count);
        return copy;
    }

    public Object[] toArray(Object[] target) {
        // The target needs at least count slots; slots past count keep their values.
        System.arraycopy(data, 0, target, 0, count);
        return target;
    }
}

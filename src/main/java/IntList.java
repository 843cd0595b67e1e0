/**
 * Growable int array with public size, capacity and items. Capacity grows in steps of 20, and old
 * contents are copied over. Inserts and removes shift the tail with arraycopy, and an out-of-range
 * index is ignored without error. addUnique inserts before the first larger element, so a list
 * built only with addUnique stays ascending with no duplicates; indexOf and remove search
 * linearly.
 */
public final class IntList  {
    
    public int size;
    public int    capacity;
    public int[]  items = null;
    
    IntList() {}
    
    /**
     * From capacity 0, a request for 45 grows capacity to 20, then 40, then 60.
     */
    final void ensureCapacity(int minimumtotal) {
        if (capacity < minimumtotal) {
            while (capacity < minimumtotal)
                capacity += 20;
            int[] newitems = new int[capacity];

            if (items != null)
                System.arraycopy(items, 0, newitems, 0, size);
            items = newitems;
        }
    }
    
    final void growBy(int amount) {
        insertSpace(amount, size);
    }
    
    final void insertSpace(int amount, int index) {
        int origsize = size;
        // index equal to size is allowed and appends.
        if ((index < 0) || (index > origsize))
            return;
        
        ensureCapacity(origsize + amount);
        
        // Moves the tail right by amount. The gap keeps its old values.
        System.arraycopy(items, index, items, index+amount, origsize-index);        
        size = origsize + amount;
    }
    
    final void append(int item) {
        insert(item, size);
    }
    
    final void insert(int item, int index) {
        if ((index < 0) || (index > size))
            return;
                
        insertSpace(1, index);
        items[index] = item;           
    }

    final void removeRange(int amount, int index) {
        int origsize = size;
        
        // Rejects a range that would run past size. For example, size 5, index 4 and amount 2 is
        // ignored.
        if ((amount <= 0) || (index < 0) || (index > origsize-amount))
            return;
        
        System.arraycopy(items, index+amount, items, index, origsize-index-amount);
        size = origsize-amount;
    }
    
    final void removeAt(int index) {
        removeRange(1, index);
    }

    final void clear() {
        // Keeps the array and capacity, so later appends reuse them.
        size = 0;
    }
    
    /**
     * Relies on ascending order: the scan stops at the first larger item.
     */
    final boolean addUnique(int element) {
        int i;
        for (i = 0; i < size; i++)
        {
            if (items[i] < element)
                continue;
            else
            if (items[i] == element)
                return false;
            else
                break;
        }        
        insert(element, i);
        return true;
    }

    final int indexOf(int needle) {
        for (int i = 0; i < size; i++)
            if (needle == items[i])
                return i;
        return -1;
    }
    
    final boolean remove(int item) {
        int idx = indexOf(item);
        if (-1 == idx)
            return false;
        
        removeAt(idx);
        return true;
    }
}

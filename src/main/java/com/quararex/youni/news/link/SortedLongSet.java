package com.quararex.youni.news.link;

/**
 * Set of distinct longs kept in ascending order in values[0..size).
 */
public final class SortedLongSet {
        
    private long[] values;
    
    private int size;
    
    public SortedLongSet() {
        this(10);
    }
    
    /**
     * @param initialCapacity Suggested initial capacity of the backing array
     */
    public SortedLongSet(int initialCapacity) {
        values = new long[ArraySizes.idealSize(initialCapacity)];
        size = 0;
    }
  
    /**
     * Returns the key if it is in the set, or 1 if it is not.
     * The second argument is not used.
     */
    public final long valueOrOne(long key, int valueIfKeyNotFound) {
        int i = binarySearch(values, 0, size, key);
        if (i < 0) {
            // Gives 1 for a missing key, so it cannot tell "absent" apart from a stored key equal
            // to 1.
            return 1;
        } else {
            return key;
        }
    }
    
    /**
     * Inserts the value in sorted order unless it is already present.
     */
    public final void add(long value) {
        int i = binarySearch(values, 0, size, value);
        if (i < 0) {
            // Turns the complemented insertion point back into an index.
            i = ~i;
            if (size >= values.length) {
                long[] newValues = new long[ArraySizes.idealSize(size + 1)];
                System.arraycopy(values, 0, newValues, 0, values.length);
                values = newValues;
            }
            if (size - i != 0) {
                // Shifts the tail right by one to open the slot at index i.
                System.arraycopy(values, i, values, i + 1, size - i);
            }
            values[i] = value;
            size++;
        }
    }
    
    /**
     * Binary search for a given value in an ordered array.
     * Returns the index of the key, or the bitwise complement of the insertion point.
     */
    private static int binarySearch(long[] a, int start, int len, long key) {
    	
    	int i = 0;
    	// This search only works correctly when start is 0: low starts at -1 rather than start -
    	// 1.
    	int high = start + len;
    	int low = i - 1;

    	while ((high - low) > 1) {
    	int guess = (high + low) / 2;
    	if (a[guess] < key) {
    		low = guess;
    	} else {
    		high = guess;
    	}
    	}

    	// If every element is below the key, the insertion point is the end, for example ~3 when
    	// len is 3.
    	if (high == (start + len)) {
    		i = ~(start + len);
    	} else if (a[high] == key) {
    		i = high;
    	} else {
    		i = ~high;
    	}	
        
        return i;
    }
}

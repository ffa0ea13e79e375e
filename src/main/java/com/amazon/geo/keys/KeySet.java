/*
 * Describes a named group of Key values with two TTL values in seconds, and defines a total order
 * on these fields that equals also relies on. compareTo checks the fields in a fixed order
 * (errorTTLSeconds, name, keys, then standardTTLSeconds), and the first difference decides.
 * hashCode sums contributions from the same four fields.
 */
package com.amazon.geo.keys;

import java.util.List;

public class KeySet implements Comparable<KeySet> {

    /**
     * Primary sort field in compareTo; smaller values order first.
     */
    private long errorTTLSeconds;

    private String name;

    /**
     * May be null; in compareTo a null list orders before a non-null one.
     */
    private List<Key> keys;

    /**
     * Last tiebreaker in compareTo, consulted only when the other three fields match.
     */
    private long standardTTLSeconds;


    public long getErrorTTLSeconds() {
        return this.errorTTLSeconds;
    }


    public void setErrorTTLSeconds(long errorTTLSeconds) {
        this.errorTTLSeconds = errorTTLSeconds;
    }


    public String getName() {
        return this.name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public List<Key> getKeys() {
        return this.keys;
    }


    public void setKeys(List<Key> keys) {
        this.keys = keys;
    }


    public long getStandardTTLSeconds() {
        return this.standardTTLSeconds;
    }


    public void setStandardTTLSeconds(long standardTTLSeconds) {
        this.standardTTLSeconds = standardTTLSeconds;
    }


    @Override
    public int hashCode() {
        int hashCode = 1;

        // Each long is cast to int, keeping only its low 32 bits. Example: errorTTLSeconds 60,
        // name and keys null, standardTTLSeconds 300 gives 1 + 60 + 0 + 0 + 300 = 361.
        hashCode += (int) getErrorTTLSeconds();
        hashCode += (getName() == null ? 0 : getName().hashCode());
        hashCode += (getKeys() != null ? getKeys().hashCode() : 0);
        hashCode += (int) getStandardTTLSeconds();

        return hashCode;
    }


    @Override
    public boolean equals(Object that) {
        boolean result;

        if (that == this) {
            result = true;
        }
        else if (that instanceof KeySet) {
            // Equality means compareTo returns 0, so all four fields must match.
            result = (compareTo((KeySet) that) == 0);
        } else {
            result = false;
        }

        return result;
    }


    @SuppressWarnings({"unchecked", "rawtypes" })
    @Override
    public int compareTo(KeySet that) {
        int result = -1;

        // A null argument yields -1.
        if (that == null) {
            result = -1;
        }
        else if (that == this) {
            result = 0;
        }
        else if (this.getErrorTTLSeconds() < that.getErrorTTLSeconds()) {
            result =  -1;
        }
        else if (this.getErrorTTLSeconds() > that.getErrorTTLSeconds()) {
            result = 1;
        }
        else {
            String thisName = this.getName();
            String thatName = that.getName();
            // Reference-equal names, including both null, fall through to the keys comparison; a
            // null name orders before a non-null one.
            if (thisName != thatName) {
                if (thisName == null) {
                    return -1;
                } else if (thatName == null) {
                    return 1;
                } else if (thisName instanceof Comparable) {
                    // String is Comparable, so this branch handles every pair of non-null names
                    // with String ordering, e.g. "a" before "b".
                    result = ((Comparable) thisName).compareTo(thatName);
                    if (result != 0) {
                        return result;
                    }
                } else if (!thisName.equals(thatName)) {
                    int thisHC = thisName.hashCode();
                    int thatHC = thatName.hashCode();
                    if (thisHC < thatHC) {
                        return -1;
                    } else if (thisHC > thatHC) {
                        return 1;
                    }
                }
            }

            List<Key> thisKeys = this.getKeys();
            List<Key> thatKeys = that.getKeys();
            if (thisKeys != thatKeys) {
                if (thisKeys == null) {
                    return -1;
                } else if (thatKeys == null) {
                    return 1;
                } else if (thisKeys instanceof Comparable) {
                    result = ((Comparable) thisKeys).compareTo(thatKeys);
                    if (result != 0) {
                        return result;
                    }
                } else if (!thisKeys.equals(thatKeys)) {
                    int thisHC = thisKeys.hashCode();
                    int thatHC = thatKeys.hashCode();
                    if (thisHC < thatHC) {
                        return -1;
                    } else if (thisHC > thatHC) {
                        return 1;
                    }
                }
            }

            // Reached only when errorTTLSeconds, name and keys all compare equal.
            if (this.getStandardTTLSeconds() < that.getStandardTTLSeconds()) {
                result =  -1;
            }
            else if (this.getStandardTTLSeconds() > that.getStandardTTLSeconds()) {
                result =  1;
            }
            else {
                result = 0;
            }
        }

        return result;
    }
}

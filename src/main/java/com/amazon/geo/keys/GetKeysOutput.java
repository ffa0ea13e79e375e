/*
 * Holds a list of KeySet values and gives it value semantics: equals is defined as compareTo
 * returning 0, and hashCode comes from the same list. compareTo orders a null argument and a null
 * list first. It compares the lists directly only if the list type is Comparable. Otherwise, when
 * the lists are unequal, it falls back to comparing their hash codes.
 */
package com.amazon.geo.keys;

import java.util.List;

/**
 * API response object. This object represents the data returned when you retrieve data
 * about your map resources.
 */
public class GetKeysOutput implements Comparable<GetKeysOutput> {

    /**
     * May be null; a null list sorts before any non-null one in compareTo and adds 0 to hashCode.
     */
    private List<KeySet> keySets;


    public List<KeySet> getKeySets() {
        return this.keySets;
    }


    public void setKeySets(List<KeySet> keySets) {
        this.keySets = keySets;
    }


    @Override
    public int hashCode() {
        int hashCode = 1;

        // Example: an empty list has hash code 1, so the result is 2; a null list gives 1.
        hashCode += (getKeySets() == null ? 0 : getKeySets().hashCode());

        return hashCode;
    }


    @Override
    public boolean equals(Object that) {
        boolean result;

        if (that == this) {
            result = true;
        }
        else if (that instanceof GetKeysOutput) {
            // Equality follows compareTo, so two outputs whose lists are equal per List.equals
            // compare as 0 and are equal.
            result = (compareTo((GetKeysOutput) that) == 0);
        } else {
            result = false;
        }

        return result;
    }


    @SuppressWarnings({"unchecked", "rawtypes" })
    @Override
    public int compareTo(GetKeysOutput that) {
        // Stays -1 only when that is null; every other path returns early or sets 0.
        int result = -1;

        if (that != null) {
            if (that == this) {
                result = 0;
            }
            else {
                List<KeySet> thisKeySets = getKeySets();
                List<KeySet> thatKeySets = that.getKeySets();
                // Identical references, including both null, skip every check and reach result 0.
                if (thisKeySets != thatKeySets) {
                    if (thisKeySets == null) {
                        return -1;
                    } else if (thatKeySets == null) {
                        return 1;
                    } else if (thisKeySets instanceof Comparable) {
                        result = ((Comparable) thisKeySets).compareTo(thatKeySets);
                        if (result != 0) {
                            return result;
                        }
                    } else if (!thisKeySets.equals(thatKeySets)) {
                        int thisHC = thisKeySets.hashCode();
                        int thatHC = thatKeySets.hashCode();
                        if (thisHC < thatHC) {
                            return -1;
                        } else if (thisHC > thatHC) {
                            return 1;
                        }
                    }
                }

                result = 0;
            }
        }

        return result;
    }

}

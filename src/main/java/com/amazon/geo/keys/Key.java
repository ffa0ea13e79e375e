/*
 * A mutable name/value pair whose equality and hash come only from its two strings, so Key objects
 * compare by content and can sit in hash-based collections.
 */
package com.amazon.geo.keys;

/**
 * One named key of a {@link KeySet}, as the key management service returns it, for example
 * {"name":"app_id","value":"..."}. Two keys are equal when name and value are equal (either may
 * be null), so KeySet can compare its key lists.
 */
public class Key {

    private String name;

    private String value;


    public String getName() {
        return this.name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getValue() {
        return this.value;
    }


    public void setValue(String value) {
        this.value = value;
    }


    @Override
    public int hashCode() {
        int hashCode = 1;

        // Each field is folded in as 31 times the running total plus the field's hash, with null
        // counting as 0; with both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        hashCode = 31 * hashCode + (getName() == null ? 0 : getName().hashCode());
        hashCode = 31 * hashCode + (getValue() == null ? 0 : getValue().hashCode());

        return hashCode;
    }


    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        // instanceof also rejects null, and it lets an instance of a subclass compare equal.
        if (!(that instanceof Key)) {
            return false;
        }
        final Key other = (Key) that;
        return (getName() == null ? other.getName() == null : getName().equals(other.getName()))
                && (getValue() == null ? other.getValue() == null : getValue().equals(other.getValue()));
    }


    @Override
    public String toString() {
        // The value is a credential, so only the name is shown.
        return "Key{name=" + getName() + "}";
    }
}

/*
 * Immutable pair of two Serializable values with value equality: two pairs are equal when both
 * components are equal, and the hash combines both components.
 */
package app.evverex.ui;

import java.io.Serializable;

public final class SerialPair {
    
    public final Object first;
    public final Object second;

    public SerialPair(Serializable first, Serializable second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if(o == this) {
            return true;
        } else if(!(o instanceof SerialPair)) {
            return false;
        } else {
            SerialPair other;
            try {
                other = (SerialPair)o;
            } catch (ClassCastException e) {
                return false;
            }

            return this.first.equals(other.first) && this.second.equals(other.second);
        }
    }

    @Override
    public final int hashCode() {
        // Equals 31 * (17 * 31 + h1) + h2; a null component makes hashCode throw
        // NullPointerException.
        int hash = this.first.hashCode() + 527;
        return hash * 31 + this.second.hashCode();
    }
}

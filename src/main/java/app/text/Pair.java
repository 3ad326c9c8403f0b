/*
 * Immutable two-value holder compared by value. equals checks both fields with a null-safe
 * comparison, and hashCode XORs the fields' hashes, counting null as 0.
 */
package app.text;

import java.util.Objects;

public class Pair<F,S> {
    public final F first;
    public final S second;


    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        } else {
            Pair<?, ?> other = (Pair)o;
            return Objects.equals(other.first, this.first) && Objects.equals(other.second, this.second);
        }
    }

    @Override
    public int hashCode() {
        // Because of the XOR, Pair(a, b) and Pair(b, a) share a hash code, and a pair holding two
        // equal values hashes to 0.
        return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }
}

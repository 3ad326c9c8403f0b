/*
 * Immutable name and version pair for one library, with value-based equality against any
 * LibraryVersionBase.
 */
package app.version;

import javax.annotation.Nonnull;

final class LibraryVersion extends LibraryVersionBase{
    private final String libraryName;
    private final String version;

    /**
     * Both values are required. A null throws NullPointerException naming the missing field, and
     * the name is checked first.
     */
    LibraryVersion(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }else {
            this.libraryName = libraryName;
            if (version == null) {
                throw new NullPointerException("Null version");
            } else {
                this.version = version;
            }
        }
    }

    @Override
    @Nonnull
    public String getLibraryName() {
        return this.libraryName;
    }

    @Override
    @Nonnull
    public String getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof LibraryVersionBase)) {
            return false;
        } else {
            LibraryVersionBase that = (LibraryVersionBase) o;
            return this.libraryName.equals(that.getLibraryName()) && this.version.equals(that.getVersion());
        }
    }

    @Override
    public int hashCode() {
        // Mixes both fields with the multiplier 1000003 and XOR, matching equals, which also uses
        // both fields.
        int h = (this.libraryName.hashCode() ^ 1000003) * 1000003;
        h ^= this.version.hashCode();
        return h;
    }

    @Override
    public String toString() {
        String name = this.libraryName;
        return "LibraryVersion{libraryName=" + name + ", version=" + this.version + "}";
    }
}

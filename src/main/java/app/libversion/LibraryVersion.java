/*
 * Immutable value pairing a library name with its version; both must be non-null, and equality and
 * hashing use only these two strings.
 */
package app.libversion;

final class LibraryVersion extends LibraryVersionBase {
    private final String libraryName;
    private final String version;

    LibraryVersion(String libraryName, String version) {
        if (libraryName == null) {
            throw new NullPointerException("Null libraryName");
        }
        this.libraryName = libraryName;
        if (version == null) {
            throw new NullPointerException("Null version");
        }
        this.version = version;
    }

    @Override
    public String libraryName() {
        return libraryName;
    }

    @Override
    public String version() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality accepts any LibraryVersionBase and compares through its accessors, so another
        // subclass holding the same strings compares equal and must hash the same way.
        if (o instanceof LibraryVersionBase) {
            LibraryVersionBase that = (LibraryVersionBase) o;
            return (this.libraryName.equals(that.libraryName()))
                    && (this.version.equals(that.version()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hash is ((1 * 1000003) ^ nameHash) * 1000003 ^ versionHash, with int overflow wrapping
        // silently.
        int h = 1;
        h *= 1000003;
        h ^= libraryName.hashCode();
        h *= 1000003;
        h ^= version.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "LibraryVersion{"
                + "libraryName=" + libraryName
                + ", version=" + version
                + "}";
    }
}

package com.jalrafen.audiobible.storage;

/**
 * A folder the app can keep its data in: the internal files folder or an external one.
 */
public class StorageLocation {
    public enum Type {
        INTERNAL,
        EXTERNAL
    }

    private final Type _type;
    private final String _path;

    /**
     * Neither value is checked; StorageManager matches locations by exact path string.
     */
    public StorageLocation(Type type, String path) {
        _type = type;
        _path = path;
    }

    public Type getType() {
        return _type;
    }

    public String getPath() {
        return _path;
    }

    @Override
    public String toString() {
        // Type name, one space, then the path.
        return String.format("%s %s", _type, _path);
    }
}

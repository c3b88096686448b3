package com.jalrafen.audiobible.data.usercontent;

/**
 * A user tag (row of the "tags" table). A new tag has id -1 until UserContentManager.setTag
 * stores it; name_lower is the lower-cased name used for look-ups and sorting.
 */
public class Tag extends UserContent {

    public String name;
    public String name_lower;

    /**
     * The same stored tag, however it was read (tag list or a content's tags), so the lists'
     * tag filters can use contains.
     */
    @Override
    public boolean equals(Object other) {
        // Only the id counts, so every tag not yet stored (id -1) equals every other unstored tag.
        return other instanceof Tag && ((Tag) other).id == id;
    }

    @Override
    public int hashCode() {
        // Built from the id alone to agree with equals.
        return Long.hashCode(id);
    }

}

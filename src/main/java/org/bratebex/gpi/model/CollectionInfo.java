package org.bratebex.gpi.model;

/**
 * A photo collection: searches send its id, and the collection spinner shows its label.
 */
public class CollectionInfo {
    private final String id;
    private final String label;

    public CollectionInfo(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    /**
     * ArrayAdapter shows each item's toString, so the spinner shows the label.
     */
    @Override
    public String toString() {
        return label;
    }
}

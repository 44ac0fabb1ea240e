/*
 * Collects the images of one search together with a total count supplied as text; getTotalResults
 * gives that total, while getNumResults counts only the images actually added.
 */
package org.bratebex.gpi.model;

import java.util.ArrayList;
import java.util.List;

public class ImageSearchResults {
    private Integer totalResults = 0;
    private final List<ImageInfo> images = new ArrayList<>();

    /**
     * Null or non-numeric text such as "abc" makes parseInt throw, and the total falls back to 0.
     */
    public void setTotalResults(String totalResults) {
        try {
            this.totalResults = Integer.parseInt(totalResults);
        } catch (NumberFormatException e) {
            this.totalResults = 0;
        }
    }

    public Integer getTotalResults() {
        return this.totalResults;
    }

    public void addImageInfo(ImageInfo image) {
        images.add(image);
    }

    public List<ImageInfo> getImageInfos() {
        return images;
    }

    public Integer getNumResults() {
        return images.size();
    }

}

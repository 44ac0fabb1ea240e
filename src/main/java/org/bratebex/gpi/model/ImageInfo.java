/*
 * Describes one photograph: a few identifiers are kept in fields, and the descriptive metadata is
 * kept in a map keyed by the nested DataField enum. The named setters and getters are shortcuts
 * over that map, while setMetadataInfo and getMetadataInfo reach any field. getValidFields lists
 * the fields that hold a non-null value, in enum order, and each DataField supplies the tag, label
 * and suffix used with it. Equality rests on the digital file id alone.
 */
package org.bratebex.gpi.model;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only keys with a value set appear here; HashMap also accepts null values, which
     * getValidFields then skips.
     */
    private final Map<DataField, String> metadata = new HashMap<>();

    private String url;
    /**
     * Transient because a Drawable is not serializable; after deserialization it is null until
     * setImage is called again.
     */
    private transient Drawable image;
    private File imageLocation;
    private String digitalFileId;
    private String repeatId;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setDigitalFileId(String digitalFileId) {
        this.digitalFileId = digitalFileId;
    }

    public String getDigitalFileId() {
        return this.digitalFileId;
    }

    public void setGlacierName(String glacierName) {
        metadata.put(DataField.GLACIER_NAME, glacierName);
    }

    public String getGlacierName() {
        return metadata.get(DataField.GLACIER_NAME);
    }

    public void setDate(String date) {
        metadata.put(DataField.DATE, date);
    }

    public String getDate() {
        return metadata.get(DataField.DATE);
    }

    public void setPhotographer(String photographer) {
        metadata.put(DataField.PHOTOGRAPHER, photographer);
    }

    public String getPhotographer() {
        return metadata.get(DataField.PHOTOGRAPHER);
    }

    public void setCountry(String country) {
        // Null becomes an empty string and surrounding whitespace is removed, so the stored
        // country is never null; setStateProvince does the same.
        if (country == null) {
            country = "";
        }
        metadata.put(DataField.COUNTRY, country.trim());
    }

    public String getCountry() {
        return metadata.get(DataField.COUNTRY);
    }

    public void setStateProvince(String stateProvince) {
        if (stateProvince == null) {
            stateProvince = "";
        }
        metadata.put(DataField.STATE_PROVINCE, stateProvince.trim());
    }

    public String getStateProvince() {
        return metadata.get(DataField.STATE_PROVINCE);
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public Drawable getImage() {
        return this.image;
    }

    public void setImageLocation(File imageLocation) {
        this.imageLocation = imageLocation;
    }

    public File getImageLocation() {
        return this.imageLocation;
    }


    public void setRepeatId(String repeatId) {
        this.repeatId = repeatId;
    }

    public String getRepeatId() {
        return this.repeatId;
    }

    /**
     * Appends the field's suffix to the stored value, so HIGH_RES_SIZE holding "512" yields "512
     * (KB)"; fields built without a suffix append an empty string.
     */
    public String getMetadataInfo(DataField field) {
        return metadata.get(field) + field.getSuffix();
    }

    public void setMetadataInfo(DataField field, String data) {
        metadata.put(field, data);
    }

    /**
     * Walks DataField.values(), so the result follows declaration order rather than insertion
     * order; a key mapped to null is left out.
     */
    public List<DataField> getValidFields() {
        List<DataField> validFields = new ArrayList<>();
        for (DataField field : DataField.values()) {
            if (metadata.containsKey(field) && metadata.get(field) != null) {
                validFields.add(field);
            }
        }

        return validFields;
    }

    /**
     * Two objects are equal when their digital file ids are equal; url, image and metadata are not
     * compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageInfo)) {
            return false;
        }
        ImageInfo image = (ImageInfo) obj;

        return (getDigitalFileId().equals(image.getDigitalFileId()));
    }

    /**
     * Each constant pairs a tag string and a label with an optional suffix, which getMetadataInfo
     * appends, and optional dialog text; the shorter constructors fill in an empty suffix and null
     * dialog text.
     */
    public enum DataField {
        PHOTOGRAPHER("photographer_name", "Photographer", "by"),
        GLACIER_NAME("glacier_name", "Glacier Name", "of"),
        PUBLISHER("publisher", "Publisher"),
        DATE("original_media_date", "Date of Photo"),
        STATE_PROVINCE("state_province", "State/Province", "in"),
        COUNTRY("country", "Country", "in"),
        LATITUDE("latitude", "Latitude"),
        LONGITUDE("longitude", "Longitude"),
        ORIGINAL_MEDIA("original_media", "Original Media"),
        DESCRIPTION("description", "Description"),
        KEYWORDS("keywords", "Keywords"),
        PHOTOGRAPH_NUMBER("photograph_number", "Photograph Number"),
        OTHER_GLACIERS("other_glaciers", "Other Glaciers"),
        NOTES("notes", "Notes"),
        SOURCE("source", "Source"),
        RIGHTS("rights", "Rights"),
        /**
         * The only constant with a suffix; it passes null dialog text explicitly, so it is not a
         * related field.
         */
        HIGH_RES_SIZE("high_res_size", "High Resolution Image Size", " (KB)", null),
        CREDIT("credit", "Credit"),
        CITATION("citation", "Citation"),
        PHOTOGRAPHER_LAT("photographer_lat", "Photographer Station Latitude"),
        PHOTOGRAPHER_LON("photographer_lon", "Photographer Station Longitude"),
        PHOTOGRAPHER_STATION("photographer_station", "Photographer Station Name");

        private final String tag;
        private final String label;
        private final String suffix;
        private final String relatedFieldDialogText;

        DataField(String tag, String label) {
            this(tag, label, "", null);
        }

        DataField(String tag, String label, String relatedFieldDialogText) {
            this(tag, label, "", relatedFieldDialogText);
        }

        DataField(String tag, String label, String suffix, String relatedFieldDialogText) {
            this.tag = tag;
            this.label = label;
            this.suffix = suffix;
            this.relatedFieldDialogText = relatedFieldDialogText;
        }

        public String getTag() {
            return tag;
        }

        public String getLabel() {
            return label;
        }

        public String getSuffix() {
            return suffix;
        }

        public String getRelatedFieldDialogText() {
            return relatedFieldDialogText;
        }

        /**
         * True for the four constants given dialog text: PHOTOGRAPHER, GLACIER_NAME,
         * STATE_PROVINCE and COUNTRY.
         */
        public boolean isRelatedField() {
            return this.relatedFieldDialogText != null;
        }
    }
}

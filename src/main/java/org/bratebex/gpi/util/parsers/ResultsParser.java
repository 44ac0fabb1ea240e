/*
 * Downloads a search-results XML document and builds ImageSearchResults from attributes alone. The
 * total_hits attribute on the results root sets the total count. Each photos/photo element becomes
 * one ImageInfo, added in document order. Element text is never read. Any failure inside parse,
 * whether a connection or XML error, returns an empty ImageSearchResults.
 */
package org.bratebex.gpi.util.parsers;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.model.ImageSearchResults;
import org.xml.sax.Attributes;

public class ResultsParser
{
    private static final String RESULTS = "results";
    private static final String PHOTOS = "photos";
    private static final String PHOTO = "photo";
    
    private final URL queryUrl;
    
    /**
     * A malformed URL is rethrown unchecked at construction.
     */
    public ResultsParser(String url)
    {
        try {
            this.queryUrl = new URL(url);
        }
        catch(MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private InputStream getInputStream() {
        try {
            return queryUrl.openConnection().getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ImageSearchResults parse()
    {
        RootElement root = new RootElement(RESULTS);
        final ImageSearchResults results = new ImageSearchResults();
        
        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) 
            {
                // Passed on as a string and null if the attribute is absent; this is the server's
                // total, which can be larger than the number of photo elements in this response.
                results.setTotalResults(attributes.getValue("total_hits"));
            }
        });
        Element photos = root.getChild(PHOTOS);
        Element photo = photos.getChild(PHOTO);
        // One listener instance handles every photo element, building a new ImageInfo on each call
        // so that entries share no state.
        photo.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                // parse through attributes
                ImageInfo image = new ImageInfo();
                image.setGlacierName(attributes.getValue("glacier_name"));
                // The thumbnail URL goes into the same url field that GlacierInfoParser fills with
                // the full image src.
                image.setUrl(attributes.getValue("thumbnail_url"));
                image.setDigitalFileId(attributes.getValue("digital_file_id"));
                image.setDate(attributes.getValue("date"));
                image.setPhotographer(attributes.getValue("photographer_name"));
                image.setCountry(attributes.getValue("country"));
                image.setStateProvince(attributes.getValue("state_province"));
                results.addImageInfo(image);
            }
        });
        
        // try-with-resources closes the connection stream even when parsing fails.
        try (InputStream in = getInputStream()) {
            Xml.parse(in, Xml.Encoding.UTF_8, 
                    root.getContentHandler());
        }
        catch(Exception e) {
            // there was an error reading the XML file
            return new ImageSearchResults();
        }
        // On success this holds every photo seen; a photo element outside photos is not matched
        // and is skipped.
        return results;
    }
}

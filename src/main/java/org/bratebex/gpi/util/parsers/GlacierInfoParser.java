/*
 * Fetches an XML document from a URL and fills one ImageInfo from it using Android SAX element
 * listeners. parse registers listeners under glacier_search_results/glacier_info. Each DataField
 * tag gets a text listener, and the item, image and coordinates elements have their attributes
 * read; glacier_pairs text becomes the repeat id. All listeners write into the imageInfo field,
 * which parse replaces on each call, so one instance must not run parse concurrently. Any failure
 * inside parse, whether in the network or the XML, returns an empty ImageInfo.
 */
package org.bratebex.gpi.util.parsers;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.model.ImageInfo.DataField;
import org.xml.sax.Attributes;

/**
 * Parser that deals with a single result object tied to a specific glacier.
 */
public class GlacierInfoParser
{
    private static final String ROOT = "glacier_search_results";
    private static final String ITEM = "glacier_info";
    private static final String IMAGE = "image";
    private static final String IMAGE_ID = "id";
    private static final String IMAGE_SRC = "src";
    private static final String COORDINATES = "coordinates";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String GLACIER_PAIRS = "glacier_pairs";
    
    private final URL queryUrl;
    private ImageInfo imageInfo;
    
    /**
     * A malformed URL is rethrown unchecked, so the error shows up at construction rather than in
     * parse.
     */
    public GlacierInfoParser(String url)
    {
        try {
            this.queryUrl = new URL(url);
        }
        catch(MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The IOException is wrapped unchecked so that parse's catch-all turns a connection failure
     * into an empty result.
     */
    private InputStream getInputStream() {
        try {
            return queryUrl.openConnection().getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ImageInfo parse()
    {
        // The listeners read this field while Xml.parse runs, so it must be set first; a fresh
        // object keeps one call's values out of the next.
        imageInfo = new ImageInfo();
        RootElement root = new RootElement(ROOT);
        
        for(DataField f : DataField.values())
        {
            // Every DataField's tag is wired as a child of the item, and that child's trimmed text
            // is stored under the field.
            root.getChild(ITEM).getChild(f.getTag()).setEndTextElementListener(new FieldListener(f));
        }
        
        root.getChild(ITEM).setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) 
            {
                // get ImageId
                imageInfo.setDigitalFileId(attributes.getValue(IMAGE_ID));
            }
        });
        root.getChild(ITEM).getChild(IMAGE).setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) 
            {
                // get image src
                imageInfo.setUrl(attributes.getValue(IMAGE_SRC));
            }
        });
        root.getChild(ITEM).getChild(COORDINATES).setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) 
            {
                // get latitude and longitude
                if(attributes.getValue(LATITUDE) != null)
                    imageInfo.setMetadataInfo(DataField.LATITUDE, attributes.getValue(LATITUDE));
                if(attributes.getValue(LONGITUDE) != null)
                    imageInfo.setMetadataInfo(DataField.LONGITUDE, attributes.getValue(LONGITUDE));
            }
        });
        root.getChild(ITEM).getChild(GLACIER_PAIRS).setEndTextElementListener(
                new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        // get repeat image id
                        if(body != null)
                            imageInfo.setRepeatId(body);
                    }
        });

        // try-with-resources closes the connection stream on success and on error alike.
        try (InputStream in = getInputStream()) {
            Xml.parse(in, Xml.Encoding.UTF_8, 
                    root.getContentHandler());
        }
        catch(Exception e) {
            Log.d("GlacierInfoParser.parse", "Error parsing metadata: " + e.toString());
            // A new ImageInfo is returned, not the partly filled one, so fields read before the
            // error are dropped.
            return new ImageInfo();
        }
        return imageInfo;
    }
    
    /**
     * Non-static so that it writes into the enclosing parser's current imageInfo.
     */
    private class FieldListener implements EndTextElementListener
    {
        private final DataField field;
        
        public FieldListener(DataField field)
        {
            this.field = field;
        }
        
        @Override
        public void end(String body) 
        {
            // Trimming drops the whitespace and newlines around the element text.
            if(body != null)
                imageInfo.setMetadataInfo(field, body.trim());              
        }

    }
}

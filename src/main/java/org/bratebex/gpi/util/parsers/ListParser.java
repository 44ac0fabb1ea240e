/*
 * Downloads an XML document of search filter choices and returns it as a map of string lists.
 * parse gives each list element (glacier names, countries, states or provinces, photographers) its
 * own ListListener, which collects text bodies in document order after a leading "Any". A
 * DateListener reads the min and max year attributes of temporal. On success the five lists go
 * under the keys glacier_name, country, state_province, photographer_name and temporal. Any
 * failure inside parse returns an empty map.
 */
package org.bratebex.gpi.util.parsers;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class ListParser
{
    private static final String FIELDS = "fields";
    private static final String GLACIERS = "glaciers";
    private static final String GLACIER_NAME = "glacier_name";
    private static final String COUNTRIES = "countries";
    private static final String COUNTRY = "country";
    private static final String STATES_PROVINCES = "states_provinces";
    private static final String STATE_PROVINCE = "state_province";
    private static final String PHOTOGRAPHERS = "photographers";
    private static final String PHOTOGRAPHER_NAME = "photographer_name";
    private static final String TEMPORAL = "temporal";
    private static final String MIN_YEAR = "min_year";
    private static final String MAX_YEAR = "max_year";
    
    private final URL queryUrl;

    public ListParser(String url)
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

    public Map<String, List<String>> parse()
    {
        RootElement root = new RootElement(FIELDS);
        Map<String, List<String>> results = new HashMap<String, List<String>>();
        ListListener glacierName = new ListListener();
        ListListener country = new ListListener();
        ListListener state = new ListListener();
        ListListener photographerName = new ListListener();
        // The listeners are created on each call, so repeated parses do not pile entries onto
        // earlier lists.
        DateListener date = new DateListener();
        
        root.getChild(GLACIERS).getChild(GLACIER_NAME).setEndTextElementListener(glacierName);
        root.getChild(COUNTRIES).getChild(COUNTRY).setEndTextElementListener(country);
        root.getChild(STATES_PROVINCES).getChild(STATE_PROVINCE).setEndTextElementListener(state);
        root.getChild(PHOTOGRAPHERS).getChild(PHOTOGRAPHER_NAME).setEndTextElementListener(photographerName);
        root.getChild(TEMPORAL).setStartElementListener(date);
        
        try (InputStream in = getInputStream()) {
            Xml.parse(in, Xml.Encoding.UTF_8, 
                    root.getContentHandler());
        }
        catch(Exception e) {
            // The map is empty here, so callers looking up a key get null rather than a list.
            return new HashMap<String, List<String>>();
        }
        results.put(GLACIER_NAME, glacierName.getList());
        results.put(COUNTRY, country.getList());
        results.put(STATE_PROVINCE, state.getList());
        results.put(PHOTOGRAPHER_NAME, photographerName.getList());
        // Always two entries, min then max, and either is null if the attribute or the temporal
        // element is missing; min_year="1900" max_year="2000" gives ["1900", "2000"].
        results.put(TEMPORAL, date.getDates());
        return results;
    }
    
    private class DateListener implements StartElementListener
    {
        private String minYear;
        private String maxYear;
        
        @Override
        public void start(Attributes attributes) 
        {
            minYear = attributes.getValue(MIN_YEAR);
            maxYear = attributes.getValue(MAX_YEAR);            
        }
        
        public List<String> getDates()
        {
            // Arrays.asList gives a fixed-size list, so adding to or removing from it throws.
            return Arrays.asList(minYear, maxYear);
        }
    }
    
    private class ListListener implements EndTextElementListener
    {
        private final List<String> curList;
        
        public ListListener()
        {
            curList = new ArrayList<String>();
            // "Any" at index 0 gives every list a no-filter choice; two countries yield ["Any",
            // c1, c2].
            curList.add("Any");
        }

        @Override
        public void end(String body) 
        {
            // Bodies are stored as they are, with no trimming or de-duplication, so repeated names
            // appear twice.
            curList.add(body);
        }
        
        public List<String> getList()
        {
            // Returns the live list, which the map then holds directly.
            return curList;
        }
    }
}

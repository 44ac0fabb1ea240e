/*
 * Builds an OrderResponse from the body of an HTTP response that has already been received. parse
 * maps the text of status, heading and description under the response root to setStatus, setReason
 * and setDescription. The start callbacks do nothing. Any failure inside parse, including an
 * IOException from reading the entity, returns an empty OrderResponse.
 */
package org.bratebex.gpi.util.parsers;

import android.sax.RootElement;
import android.sax.TextElementListener;
import android.util.Xml;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.IOException;
import java.io.InputStream;

import org.bratebex.gpi.model.OrderResponse;
import org.xml.sax.Attributes;

public class OrderResponseParser {

    private static final String RESPONSE = "response";
    private static final String STATUS = "status";
    private static final String HEADING = "heading";
    private static final String DESCRIPTION = "description";
    
    private final HttpResponse response;

    public OrderResponseParser(HttpResponse response)
    {
        this.response = response;
    }

    private InputStream getInputStream() {
        try {
            // The IOException is wrapped unchecked so that parse's catch-all handles it.
            return response.getEntity().getContent();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public OrderResponse parse()
    {
        RootElement root = new RootElement(RESPONSE);
        // This local shadows the HttpResponse field, so inside parse the name response means the
        // result object; the field is reached only through getInputStream.
        final OrderResponse response = new OrderResponse();
        
        root.getChild(STATUS).setTextElementListener(new TextElementListener()
        {
            @Override
            public void start(Attributes attributes) {
                // not implemented
            }

            @Override
            public void end(String body) {
                // The end callback gets the element's full text body; a missing status element
                // leaves the status unset.
                response.setStatus(body);
            }
        });
        root.getChild(HEADING).setTextElementListener(new TextElementListener()
        {
            @Override
            public void start(Attributes attributes) {
                // not implemented
            }

            @Override
            public void end(String body) {
                // The heading text is stored as the reason.
                response.setReason(body);
            }
        });
        root.getChild(DESCRIPTION).setTextElementListener(new TextElementListener()
        {
            @Override
            public void start(Attributes attributes) {
                // not implemented
            }

            @Override
            public void end(String body) {
                response.setDescription(body);
            }
        });
         
        try {
            Xml.parse(getInputStream(), Xml.Encoding.UTF_8, 
                    root.getContentHandler());
        }
        catch(Exception e) {
            // Values set before the error are dropped and a blank OrderResponse is returned
            // instead.
            return new OrderResponse();
        }
        return response;
    }

}

/*
 * Feeds both XML parsers partial and broken replies. GlacierInfoParser reads from a URI, so the
 * file helper writes the XML to a temp file and passes its file: URI. OrderResponseParser reads
 * the entity of an HTTP response built in memory. Both parsers return an object rather than
 * failing, with only the fields they could read set.
 */
package org.bratebex.gpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHttpResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.model.ImageInfo.DataField;
import org.bratebex.gpi.model.OrderResponse;
import org.bratebex.gpi.util.parsers.GlacierInfoParser;
import org.bratebex.gpi.util.parsers.OrderResponseParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static String file(String xml) throws Exception {
        File file = File.createTempFile("reply", ".xml");
        // deleteOnExit removes the temp file when the test JVM ends.
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    private static OrderResponse order(String xml) throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // A 200 OK reply whose body is the XML, encoded as UTF-8.
        response.setEntity(new StringEntity(xml, "UTF-8"));
        return new OrderResponseParser(response).parse();
    }

    @Test
    public void glacierInfoWithMissingPartsKeepsWhatItHas() throws Exception {
        ImageInfo info = new GlacierInfoParser(file("<glacier_search_results><glacier_info id=\"x1\">"
                + "<coordinates latitude=\"61.5\"/><country> Norway </country><notes></notes>"
                + "</glacier_info></glacier_search_results>")).parse();
        assertEquals("x1", info.getDigitalFileId());
        assertNull(info.getUrl());
        assertNull(info.getRepeatId());
        // The list is not in document order: coordinates came first, yet LATITUDE follows COUNTRY.
        // An empty notes element still counts, and the spaces around the country are trimmed.
        assertEquals(List.of(DataField.COUNTRY, DataField.LATITUDE, DataField.NOTES), info.getValidFields());
        assertEquals("Norway", info.getCountry());

        // XML cut off inside glacier_info gives an ImageInfo with no id and no valid fields, not
        // an exception.
        ImageInfo broken = new GlacierInfoParser(file("<glacier_search_results><glacier_info id=\"x1\">")).parse();
        assertNull(broken.getDigitalFileId());
        assertEquals(List.of(), broken.getValidFields());
    }

    @Test
    public void orderResponsesReadSuccessErrorAndBrokenReplies() throws Exception {
        assertEquals("success", order("<response><status>success</status></response>").getStatus());

        OrderResponse error = order("<response><status>error</status><heading>Missing contact details</heading>"
                + "<description>Please give your email.</description></response>");
        assertEquals("error", error.getStatus());
        // The heading element is read as the reason.
        assertEquals("Missing contact details", error.getReason());
        assertEquals("Please give your email.", error.getDescription());

        // A truncated, non-XML body leaves both status and reason null.
        OrderResponse broken = order("<html><body>Bad gateway");
        assertNull(broken.getStatus());
        assertNull(broken.getReason());
    }
}

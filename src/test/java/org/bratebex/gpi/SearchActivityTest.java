/*
 * Checks the search screen against CollectionServer. The option lists (countries, states,
 * glaciers, photographers, year hints and collections) load from the server's lists reply, each
 * changed field narrows the others, and form checks switch between the ok, no-results and error
 * sections. The helpers read views of the current activity field. count and items treat a Spinner
 * and an AutoCompleteTextView alike, reading the text view through its adapter. Every wait goes
 * through Host.idleUntil with a time limit, because the refreshed lists arrive some time after the
 * change that asks for them.
 */
package org.bratebex.gpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.bratebex.gpi.stub.CollectionServer;
import org.junit.Test;

public class SearchActivityTest extends Host {
    /**
     * This field is set by launchLoaded or by the test itself, and view() reads from it, so the
     * helpers work only after a launch.
     */
    private Activity activity;

    private Activity launchLoaded() throws Exception {
        activity = Host.launch();
        // The country spinner holds only "Any" until the lists arrive, so more than one item means
        // they have loaded.
        assertTrue("lists load", Host.idleUntil(() -> count(R.id.country) > 1, 20000));
        return activity;
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private int count(int id) {
        View v = view(id);
        // A text view with no suggestions yet may have no adapter, which counts as 0.
        ListAdapter adapter = v instanceof Spinner ? null : ((AutoCompleteTextView) v).getAdapter();
        return v instanceof Spinner ? ((Spinner) v).getCount() : adapter == null ? 0 : adapter.getCount();
    }

    private List<String> items(int id) {
        List<String> items = new ArrayList<>();
        View v = view(id);
        for (int i = 0; i < count(id); i++) {
            items.add(String.valueOf(v instanceof Spinner ? ((Spinner) v).getItemAtPosition(i)
                    : ((AutoCompleteTextView) v).getAdapter().getItem(i)));
        }
        return items;
    }

    private void select(int spinner, String value) {
        Spinner s = view(spinner);
        // The value must be in the list, because a missing value gives index -1.
        s.setSelection(items(spinner).indexOf(value));
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startLoadsTheOptionLists() throws Exception {
        launchLoaded();
        assertEquals("Any", items(R.id.country).get(0));
        assertTrue(items(R.id.country).containsAll(List.of("Canada", "Switzerland", "USA")));
        assertEquals("Any", items(R.id.state_province).get(0));
        assertTrue(items(R.id.state_province).contains("Alaska"));
        assertTrue(items(R.id.glacier_name).contains("Muir Glacier"));
        assertTrue(items(R.id.photographer_name).contains("Larsen, Ingrid"));
        // The year hints are the earliest and latest years of the matching photos, taken from the
        // temporal element of the server's lists reply.
        assertEquals("1899", ((EditText) view(R.id.min_year)).getHint().toString());
        assertEquals("2009", ((EditText) view(R.id.max_year)).getHint().toString());
        // There are six collection entries, and the search test finds index 5 sent as "wgms".
        assertEquals(6, count(R.id.collection));
        // The message is looked for among the window's texts until it appears, for up to 2 s.
        assertTrue(Host.idleUntil(() -> Host.texts(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.msg_updating_lists_complete)), 2000));
    }

    @Test
    public void changedFieldsRefreshTheOtherLists() throws Exception {
        launchLoaded();
        // Choosing Canada asks for the lists again with country=Canada. The server names only
        // values found on matching photos, sorted, so the states shrink to Canada's and Muir
        // Glacier drops out.
        select(R.id.country, "Canada");
        assertTrue(Host.idleUntil(() -> items(R.id.state_province).equals(
                List.of("Any", "Alberta", "British Columbia", "Nunavut")), 8000));
        assertFalse(items(R.id.glacier_name).contains("Muir Glacier"));

        // A bound counts once focus leaves the bounds fields.
        EditText north = view(R.id.north);
        north.requestFocus();
        north.setText("55");
        // Typing in north alone sends nothing, so Sverdrup Glacier stays listed and this wait has
        // to time out after 4.5 s.
        assertFalse(Host.idleUntil(() -> !items(R.id.glacier_name).contains("Sverdrup Glacier"), 4500));
        view(R.id.root_layout).requestFocus();
        // Once focus leaves, north=55 is sent, and matches keeps only photos with latitude <= 55,
        // so Sverdrup Glacier goes.
        assertTrue(Host.idleUntil(() -> !items(R.id.glacier_name).contains("Sverdrup Glacier"), 8000));

        ((EditText) view(R.id.min_year)).setText("1975");
        assertTrue(Host.idleUntil(() -> items(R.id.glacier_name).equals(
                List.of("Any", "Athabasca Glacier / Columbia Icefield")), 8000));
    }

    @Test
    public void formChecksShowTheNoResultsSection() throws Exception {
        launchLoaded();
        TextView message = view(R.id.no_results_content);
        EditText minYear = view(R.id.min_year);
        EditText maxYear = view(R.id.max_year);
        minYear.setText("1990");
        maxYear.setText("1950");
        // A minimum year above the maximum shows the no-results section with the min/max message
        // and hides the ok section.
        assertTrue(Host.idleUntil(() -> shown(R.id.list_no_results_section), 8000));
        assertEquals(activity.getString(R.string.msg_no_results_minmax), message.getText().toString());
        assertFalse(shown(R.id.list_ok_section));
        // Clearing the maximum removes the conflict.
        maxYear.setText("");
        assertTrue(Host.idleUntil(() -> shown(R.id.list_ok_section) && !shown(R.id.list_no_results_section), 8000));

        minYear.setText("");
        maxYear.setText("");
        ((EditText) view(R.id.north)).setText("95");
        ((EditText) view(R.id.west)).setText("10");
        ((EditText) view(R.id.east)).setText("-10");
        // North 95, with west 10 lying east of east -10, brings both the north-south and the
        // west-east message into one text.
        assertTrue(Host.idleUntil(() -> shown(R.id.list_no_results_section), 8000));
        String text = message.getText().toString();
        assertTrue(text.contains(activity.getString(R.string.msg_no_results_spatial_ns)));
        assertTrue(text.contains(activity.getString(R.string.msg_no_results_spatial_we)));
        ((EditText) view(R.id.north)).setText("");
        ((EditText) view(R.id.east)).setText("");
        // West 10 is left on its own, which is accepted.
        assertTrue(Host.idleUntil(() -> shown(R.id.list_ok_section), 8000));

        minYear.setText("1800");
        // The range 1800–1850 ends before 1899, the earliest year shown in the hints, so nothing
        // matches and the default message shows.
        maxYear.setText("1850");
        assertTrue(Host.idleUntil(() -> shown(R.id.list_no_results_section), 8000));
        assertEquals(activity.getString(R.string.msg_no_results_default), message.getText().toString());
        minYear.setText("1930");
        maxYear.setText("1970");
        assertTrue(Host.idleUntil(() -> shown(R.id.list_ok_section) && !shown(R.id.list_no_results_section), 8000));
    }

    @Test
    public void autoCompleteSuggestsByPartsAndClearsStrayText() throws Exception {
        launchLoaded();
        AutoCompleteTextView glacier = view(R.id.glacier_name);
        glacier.requestFocus();
        // Suggestions match any part of the name, so "colu" finds Columbia inside both entries.
        // The reset button shows once the field holds text.
        glacier.setText("colu");
        assertTrue(Host.idleUntil(() -> items(R.id.glacier_name).equals(
                List.of("Athabasca Glacier / Columbia Icefield", "Columbia Glacier / Columbia")), 3000));
        assertTrue(shown(R.id.glacier_name_reset));
        view(R.id.glacier_name_reset).performClick();
        assertEquals("", glacier.getText().toString());
        assertFalse(shown(R.id.glacier_name_reset));

        AutoCompleteTextView photographer = view(R.id.photographer_name);
        photographer.requestFocus();
        photographer.setText("ingr");
        // "ingr" matches the given name after the comma.
        assertTrue(Host.idleUntil(() -> items(R.id.photographer_name).equals(List.of("Larsen, Ingrid")), 3000));
        view(R.id.root_layout).requestFocus();
        // Leaving the field with text that is not a list entry clears it.
        assertEquals("", photographer.getText().toString());
    }

    @Test
    public void resetClearsEveryField() throws Exception {
        launchLoaded();
        ((EditText) view(R.id.min_year)).setText("1900");
        ((EditText) view(R.id.north)).setText("50");
        select(R.id.country, "USA");
        ((Spinner) view(R.id.collection)).setSelection(3);
        view(R.id.reset).performClick();
        assertEquals("", ((EditText) view(R.id.min_year)).getText().toString());
        assertEquals("", ((EditText) view(R.id.north)).getText().toString());
        // The reset returns the spinners to position 0, which is "Any" for country.
        assertEquals(0, ((Spinner) view(R.id.country)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) view(R.id.collection)).getSelectedItemPosition());
    }

    @Test
    public void aDestroyedScreenStopsRefreshing() throws Exception {
        Host.destroyStopsItsTimers(Host.launcher(), 3000);
    }

    @Test
    public void retryLoadsTheListsOnceTheServerAnswers() throws Exception {
        // With the server stopped, the lists request fails and the error section shows. The
        // finally block starts the server again even when the wait fails, since the retry and the
        // later tests need it.
        CollectionServer.stop();
        try {
            activity = Host.launch();
            assertTrue(Host.idleUntil(() -> shown(R.id.list_error_section), 10000));
            assertFalse(shown(R.id.list_ok_section));
        } finally {
            CollectionServer.start();
        }
        // Retry asks for the lists again now that the server is back.
        view(R.id.retry).performClick();
        assertTrue(Host.idleUntil(() -> count(R.id.country) > 1, 10000));
        assertTrue(shown(R.id.list_ok_section));
        assertFalse(shown(R.id.list_error_section));
    }

    @Test
    public void searchOpensResultsWithEveryField() throws Exception {
        launchLoaded();
        select(R.id.country, "Switzerland");
        ((Spinner) view(R.id.collection)).setSelection(5);
        ((EditText) view(R.id.min_year)).setText("1900");
        view(R.id.search).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(SearchResultsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Switzerland", intent.getStringExtra("country"));
        assertEquals("wgms", intent.getStringExtra("collection"));
        assertEquals("1900", intent.getStringExtra("min_year"));
        // Fields left alone go as empty strings and untouched spinners go as "Any";
        // CollectionServer.given treats both as no filter.
        assertEquals("Any", intent.getStringExtra("state_province"));
        for (String field : new String[] {"glacier_name", "max_year", "photographer_name", "north", "south", "west", "east"}) {
            assertEquals(field, "", intent.getStringExtra(field));
        }
    }
}

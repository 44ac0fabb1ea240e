/*
 * Receives the parsed dropdown lists keyed by field name, and changes to the loading state.
 */
package org.bratebex.gpi.util.listeners;

import java.util.List;
import java.util.Map;

public interface ListUpdateListener {

    void updateListValues(Map<String, List<String>> results);
    void setLoadingValue(boolean value);
    
}

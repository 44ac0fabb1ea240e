/*
 * Immutable holder of image ids plus a first name, last name and email; the id set is kept as the
 * same object passed to the constructor.
 */
package org.bratebex.gpi.model;

import java.util.Set;

public class OrderSubmitInfo {
    private final Set<String> ids;
    private final String fname;
    private final String lname;
    private final String email;

    public OrderSubmitInfo(Set<String> ids, String fname, String lname, String email) {
        this.ids = ids;
        this.fname = fname;
        this.lname = lname;
        this.email = email;
    }

    public Set<String> getIds() {
        return ids;
    }

    public String getFirstName() {
        return fname;
    }

    public String getLastName() {
        return lname;
    }

    public String getEmail() {
        return email;
    }
}

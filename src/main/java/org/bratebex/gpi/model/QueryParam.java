package org.bratebex.gpi.model;

/**
 * One query parameter: its name and its value, which may be null.
 */
public class QueryParam {
    private final String param;
    private final String value;

    public QueryParam(String param, String value) {
        this.param = param;
        this.value = value;
    }

    public String getParam() {
        return param;
    }

    public String getValue() {
        return value;
    }
}

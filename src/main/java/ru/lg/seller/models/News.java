/*
 * Plain holder of a news item's id, date, name and preview text, exposed through getters only.
 */
package ru.lg.seller.models;

public class News {
    private String element_id;
    private String date;
    private String name;
    private String preview;

    public String getElementId() { return element_id; }

    public String getDate() { return date; }

    public String getName() { return name; }

    public String getPreview() { return preview; }
}

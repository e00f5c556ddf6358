/*
 * ActiveAndroid model for one stored news item. Each field maps to a column of the News table,
 * which NewsListActivity reads in full to build its list.
 */
package ru.lg.seller.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * These table and column names are the database schema, so renaming them changes the stored
 * layout.
 */
@Table(name = "News")
public class NewsDB extends Model {
    @Column(name = "ElementId")
    private String elementId;

    @Column(name = "Date")
    private String date;

    @Column(name = "Name")
    private String name;

    @Column(name = "Preview")
    private String preview;

    public String getElementId() { return elementId; }

    public void setElementId(String elementId) { this.elementId = elementId; }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public void setPreview(String preview) { this.preview = preview; }
}

/*
 * Plain mutable data holder for one device: a name, an id, several picture strings, an archive
 * reference with its size, and an integer tp, with no logic beyond getters and setters.
 */
package ru.lg.seller.models;

public class DeviceModel {
    /**
     * Starts at 0 until setTp is called, while every String field starts null.
     */
    private int tp = 0;

    private String archive;
    private String name;
    private String picture_tp;
    private String picture;
    private String picture_bw;
    private String size;
    private String id;

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureBw() { return picture_bw; }

    public void setPictureBw(String picture_bw) { this.picture_bw = picture_bw; }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPictureTp() { return picture_tp; }

    public void setPictureTp(String picture_tp) {
        this.picture_tp = picture_tp;
    }

    public String getArchive() {
        return archive;
    }

    public void setTp(int tp) { this.tp = tp; }

    public int getTp() { return this.tp; }

    public void setArchive(String archive) {
        this.archive = archive;
    }

    /**
     * Backed by the field named size, so the accessor name and the field name differ.
     */
    public String getArchiveSize() {
        return size;
    }

    public void setArchiveSize(String size) {
        this.size = size;
    }

}

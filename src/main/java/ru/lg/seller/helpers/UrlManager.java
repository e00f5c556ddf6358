package ru.lg.seller.helpers;

public class UrlManager {

    // the test page of a downloaded device folder
    public static String getTestUrl(String dir) {
        return "file:///" + dir + "/test.htm";
    }
}

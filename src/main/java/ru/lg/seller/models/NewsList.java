/*
 * Concrete ArrayList of News, giving Gson a non-generic type for news arrays.
 */
package ru.lg.seller.models;

import java.util.ArrayList;

public class NewsList extends ArrayList<News> {

    public NewsList(){
        super();
    }

}

/*
 * Shows the stored news items as a two-line list and opens the chosen item's page. The list sits
 * inside a four-button tab bar, with this screen as the third tab.
 */
package ru.lg.seller.features.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lg.seller.Constants;
import ru.lg.seller.DeviceActivity;
import ru.lg.seller.HtmlInfoActivity;
import ru.lg.seller.R;
import ru.lg.seller.SettingsActivity;
import ru.lg.seller.TestActivity;
import ru.lg.seller.models.NewsDB;

public class NewsListActivity extends Activity {
    /**
     * Kept as a field so the click listener can map a list position back to its record; rows are
     * built in the same order, so positions match.
     */
    List<NewsDB> news;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list);

        switchTab(R.id.button1, DeviceActivity.class);
        switchTab(R.id.button2, TestActivity.class);
        // The news tab is the current screen, so it only gets the highlighted background and no
        // listener.
        findViewById(R.id.button3).setBackgroundResource(R.drawable.bar3p);
        switchTab(R.id.button4, SettingsActivity.class);

        // Loads every row of the News table; an empty table gives an empty list.
        news = new Select().from(NewsDB.class).execute();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (NewsDB item : news) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", item.getName());
            row.put("date", item.getDate());
            rows.add(row);
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "date"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NewsListActivity.this, HtmlInfoActivity.class);
                // The page address is the show URL plus the item's id, so an element id of 7 gives
                // SHOW + "?id=7".
                intent.putExtra("name", Constants.Url.News.SHOW + "?id=" + news.get(position).getElementId());
                startActivity(intent);
            }
        });
    }

    /**
     * Starting the target with no transition and finishing this screen makes the tabs replace one
     * another instead of piling up in the back stack.
     */
    private void switchTab(int buttonId, final Class<?> target) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NewsListActivity.this, target));
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }
}

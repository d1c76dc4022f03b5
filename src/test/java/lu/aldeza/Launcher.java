/*
 * Starts the main activity and prints a text picture of what its screen then shows. With no link
 * property, or an empty one, it starts as a plain MAIN launch; otherwise it sends a VIEW intent
 * for the link. It waits for the first page, then prints the title, a marker if the header image
 * is shown, the page address and every menu row. Category rows are upper-cased with a short
 * indent; service rows are indented further, with a dash.
 */
package lu.aldeza;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.model.MenuItem;
import lu.habscht.R;

/**
 * The README's start command: the app started as the launcher does (or through the link given as
 * -Dlink=habscht://...), printing what the main screen then shows. Not part of the test suite.
 */
public class Launcher extends AppTest {

    @Test
    public void start() {
        String link = System.getProperty("link");
        HcActivity main = launch(link == null || link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        pageLoaded(main.getCurrentWebView());

        StringBuilder screen = new StringBuilder("\n=== Habscht: main screen ===\n");
        screen.append("Title bar: ").append(((TextView) main.findViewById(R.id.custom_title)).getText())
                .append(main.findViewById(R.id.custom_image_title).isShown() ? " [header image]" : "").append('\n');
        screen.append("Page: ").append(lastLoaded(main.getCurrentWebView())).append('\n');
        screen.append("Menu:\n");
        ListView menu = main.findViewById(R.id.hotcity_listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            screen.append(item.isCategory() ? "  " + item.getTitle().toUpperCase() : "    - " + item.getTitle())
                    .append('\n');
        }
        System.out.println(screen);
    }
}

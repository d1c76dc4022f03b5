/*
 * Turns a drawer tap into HcActivity.displayApplication with no URL, so a service already opened
 * keeps the page it was on.
 */
package lu.aldeza.layout;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import lu.aldeza.activities.HcActivity;
import lu.aldeza.model.MenuItem;

/**
 * A tap on a service row of the drawer shows that service; category rows do nothing.
 */
public class MenuItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Must be the HcActivity itself, because onItemClick casts it.
     */
    private Context context;

    public MenuItemClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's MenuItem comes from the adapter backing the list.
        MenuItem item = (MenuItem) parent.getItemAtPosition(position);
        if (!item.isCategory()) {
            ((HcActivity) context).displayApplication(item.getIdentifier(), null);
        }
    }
}

package lu.aldeza.layout;

import android.app.Activity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

/**
 * The drawer toggle of the action bar: the menu icon that opens and closes the navigation drawer.
 */
public class ActionBar extends ActionBarDrawerToggle {

    public ActionBar(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                     int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}

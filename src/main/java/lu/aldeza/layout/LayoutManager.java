/*
 * Builds and updates the main activity's chrome: the navigation drawer with its service menu, the
 * custom action bar, and the title area and its colors. init must run first, because it inflates
 * the layout and creates the drawer, list, adapter and toggle that the other methods use. The menu
 * rows come from the shared DeviceConfiguration, and refreshLayout rebuilds them after that
 * configuration changes.
 */
package lu.aldeza.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.List;

import lu.habscht.R;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.common.utils.ColorUtils;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.Service;
import lu.aldeza.utils.FontsManager;

import org.apache.commons.io.FilenameUtils;

public class LayoutManager {

	private static final String TAG = "LayoutManager";

	private Context context;
	private Activity activity;

	private DrawerLayout drawerLayout;
	private ListView servicesListView;
	private MenuAdapter menuAdapter;

	private ActionBarDrawerToggle drawerToggle;


	/**
	 * The context must be an HcActivity; it is cast here, and again when a title click refreshes
	 * the current web view.
	 */
	public LayoutManager(Context context) {
		this.context = context;
		this.activity = (HcActivity)context;
	}

	public void init(){
		Log.i(TAG, "Starting up layout initialization...");


		// setContentView has to come before every findViewById below, or the lookups find nothing.
		this.activity.setContentView(R.layout.hotcity_activity);
		this.drawerLayout = activity.findViewById(R.id.drawer_layout);
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		this.servicesListView = activity.findViewById(R.id.hotcity_listview);
		this.servicesListView.setOnItemClickListener(new MenuItemClickListener(this.context));
		initListViewColors();

		menuAdapter = initMenuAdapter();
		servicesListView.setAdapter(menuAdapter);

		drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.drawable.list, R.string.drawer_open,
				R.string.drawer_close);
		drawerToggle.setDrawerIndicatorEnabled(true);
		// The drawer toggle listens to drawer open/close events.
		drawerLayout.addDrawerListener(drawerToggle);

		// Custom Action bar with icon menu
		activity.getActionBar().setCustomView(R.layout.hotcity_custom_action_bar);
		// getActionBar is used unchecked here, so the activity needs a framework action bar;
		// updateLayoutColors, by contrast, tests for null.
		activity.getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

		// This menu icon lives in the custom action bar view set just above, and toggles the left
		// drawer open or closed.
		ImageView openMenu = activity.findViewById(R.id.drawer_list);
		openMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!LayoutManager.this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					LayoutManager.this.drawerLayout.openDrawer(Gravity.LEFT);
				} else {
					LayoutManager.this.drawerLayout.closeDrawer(Gravity.LEFT);
				}
			}
		});
	}

	/**
	 * Skips leading category headers to reach the first selectable service row. Returns 0 when
	 * there is no adapter, and the row count when no row is a service.
	 */
	public int getFirstServicePosition() {
		int pos = 0;

		if (menuAdapter != null) {
			while (pos < menuAdapter.getCount() && menuAdapter.getItem(pos).isCategory()) {
				pos++;
			}
		}
		return pos;
	}

	/**
	 * Expects menuBackgroundColor as "red,green,blue,alpha" with alpha between 0 and 1; fewer than
	 * four parts or non-numeric parts throw. Example: "0,0,76,0.5" gives alpha 127.5, so the
	 * background gets argb alpha 127 and the whole list view an opacity of 0.5.
	 */
	private void initListViewColors(){
		String menuBackgroundColor = DeviceConfiguration.getSharedInstance().getMenuBackgroundColor();
		if(menuBackgroundColor != null && menuBackgroundColor.length() > 0) {
			String menuBackgroundColorItems[] = menuBackgroundColor.split(",");

			int red = Integer.parseInt(menuBackgroundColorItems[0]);
			int green =  Integer.parseInt(menuBackgroundColorItems[1]);
			int blue =  Integer.parseInt(menuBackgroundColorItems[2]);
			Double alpha =  Double.parseDouble(menuBackgroundColorItems[3]);

			alpha = (alpha * 100) / 100 * 255;

			String colorHexa = String.format("#%02x%02x%02x%02x", alpha.intValue(), red, green, blue);
			Log.d(TAG, "Color hexadecimal " + colorHexa);

			this.servicesListView.setAlpha(alpha.floatValue() / 255);
			this.servicesListView.setBackgroundColor(Color.argb(alpha.intValue(), red, green, blue));
		}
	}

	/**
	 * Shows either text or an image in the title area. With a null or empty image URL the text is
	 * set. Otherwise the file named by the URL's last path segment is loaded from local storage,
	 * the text is blanked and hidden, and the image is shown on top.
	 */
	public void updateTitleBar(String titleBar, final String titleImageUrl) {

		Log.d(TAG, "Update Title Bar");


		final ImageView titleImageView = this.activity
				.findViewById(R.id.custom_image_title);
		// The title image is cleared and hidden only while it is on screen; tapping either title
		// element refreshes the current web view.
		if (titleImageView.isShown()) {
			// Clearing the previous title image
			titleImageView.setImageDrawable(null);
			titleImageView.setVisibility(View.INVISIBLE);

			titleImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((HcActivity)LayoutManager.this.activity).getCurrentWebView().refresh();
				}
			});
		}

		final TextView textView = activity.findViewById(R.id.custom_title);
		if (!textView.isShown()) {
			textView.setVisibility(View.VISIBLE);
			textView.bringToFront();
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((HcActivity)LayoutManager.this.activity).getCurrentWebView().refresh();
				}
			});
		}

		if (titleImageUrl == null || (titleImageUrl != null && titleImageUrl.length() == 0)) {
			textView.setText(titleBar);
		} else {

			String filename = FilenameUtils.getName(titleImageUrl);
			DeviceConfigurationManager deviceConfigurationManager = new DeviceConfigurationManager(activity);


			Drawable imageFromDisk = deviceConfigurationManager.loadImage(filename);

			textView.setText("");
			textView.setVisibility(View.INVISIBLE);
			titleImageView.setImageDrawable(imageFromDisk);
			titleImageView.setVisibility(View.VISIBLE);
			titleImageView.bringToFront();

		}

	}

	/**
	 * Colors arrive as hex without '#', optionally with two alpha digits at the end; a trailing
	 * "ff" is dropped, e.g. "00004Cff" becomes "00004C".
	 */
	public void updateLayoutColors(String color_bar, String color_title) {
		if (color_bar != null && color_bar.length() == 8) {
			if (color_bar.toLowerCase().endsWith("ff")) {
				color_bar = color_bar.substring(0, 6);
			}
		}

		if (color_title != null && color_title.length() == 8) {
			if (color_title.toLowerCase().endsWith("ff")) {
				color_title = color_title.substring(0, 6);
			}
		}

		// If either color is missing, both fall back to the defaults, so colors from different
		// sources are never mixed.
		if (color_bar == null || color_title == null) {
			color_bar = "00004C";
			color_title = "ffffff";
		}


		ColorDrawable actionBarColor = ColorUtils.convertHexaColorToDrawableColor(color_bar);


		if (activity.getActionBar() != null) {
			activity.getActionBar().setBackgroundDrawable(actionBarColor);
		}

		if (!color_title.contains("#")) {
			color_title = "#" + color_title;
		}

		TextView titleBar = this.activity.findViewById(R.id.custom_title);
		titleBar.setTextColor(Color.parseColor(color_title));

		// The custom font resource is applied only when it is not "Default" and FontsManager finds
		// its file.
		String font = this.activity.getResources().getString(R.string.font);
		if(!"Default".equals(font)) {
			
			FontsManager fontsManager = new FontsManager(this.context);
			if(fontsManager.isFontFileAvailable(font)) {
				Typeface typeFaceFont = fontsManager.createTypeFace(font);
				titleBar.setTypeface(typeFaceFont);
			}
		}
	}

	/**
	 * Must follow init, since menuAdapter is null before it; the new adapter reflects the current
	 * DeviceConfiguration.
	 */
	public void refreshLayout() {
		menuAdapter.clear();
		menuAdapter = initMenuAdapter();
		servicesListView.setAdapter(menuAdapter);
		menuAdapter.notifyDataSetChanged();

	}
	
	// --------- Private methods --------- 
	
	private MenuAdapter initMenuAdapter() {
		// Flattens categories and their services into one row list. A category whose identifier
		// contains "default", in any case, gets no header row, but its services are still listed.
		// Example: News with 2 services and default with 1 give rows News, service, service,
		// service at positions 0 to 3.
		MenuAdapter newMenuAdapter = new MenuAdapter(this.context);

		// A missing configuration or category list yields an empty adapter and only logs an error.
		if (DeviceConfiguration.getSharedInstance() != null) {	
			List<Category> categories = DeviceConfiguration.getSharedInstance().getCategories();
	
			if(categories != null) {
				int position = 0;
				for(Category category : categories) {
					if(!category.getIdentifier().toLowerCase().contains("default")) {
						newMenuAdapter.addCategory(category, position);
						position++;
					}
					if(category.getServices() != null) {
						for(Service service : category.getServices()) {
							newMenuAdapter.addService(service, position);
							position++;
						}
					}
				}
			} else {
				Log.e(TAG, "Device configuration categories is null");
			}
		} else {
			Log.e(TAG, "Device configuration instance is null");
			
		}

		return newMenuAdapter;
	}

	// -------- Getters --------
	
	public DrawerLayout getDrawerLayout() {
		return this.drawerLayout;
	}

	public ListView getServicesListView() {
		return servicesListView;
	}

	public MenuAdapter getMenuAdapter() {
		return menuAdapter;
	}

	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}
}

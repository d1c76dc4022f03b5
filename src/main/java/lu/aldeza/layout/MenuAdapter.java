/*
 * Supplies the drawer's rows, each a MenuItem that is either a non-clickable category header or a
 * service entry. getView picks one of two layouts by the item's kind. getItemViewType and
 * getViewTypeCount let the list recycle a row only into a row of the same kind, so each builder
 * can reuse the holder cached in the view's tag. Colors come from each item, row opacity from the
 * shared DeviceConfiguration, and icons from files in the app's internal storage.
 */
package lu.aldeza.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import lu.habscht.R;
import lu.aldeza.model.Category;
import lu.aldeza.model.DeviceConfiguration;
import lu.aldeza.model.MenuItem;
import lu.aldeza.model.Service;
import lu.aldeza.utils.FontsManager;

import org.apache.commons.io.FilenameUtils;

public class MenuAdapter extends ArrayAdapter<MenuItem> {

    private static final String TAG = "HotCityDrawerAdapter";

    private Context context;
    private LayoutInflater inflater;

    public MenuAdapter(Context context) {
        // Layout resource 0 is passed because getView inflates its own layouts and the base class
        // never builds rows itself.
        super(context, 0);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The position argument is kept in the MenuItem; add appends, so rows follow the call order.
     */
    public void addCategory(Category category, int position) {
        add(new MenuItem(category, position));
    }

    public void addService(Service service, int position) {
        add(new MenuItem(service, position));
    }

    /**
     * Category headers report disabled, so they take no clicks and getFirstServicePosition skips
     * them.
     */
    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isCategory();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuItem item = getItem(position);

        View result;
        if (item.isCategory()) {
            result = getCategoryView(convertView, parent, item);
        } else {
            result = getServiceView(convertView, parent, item);
        }
        return result;
    }

    /**
     * When convertView is non-null it is a recycled category row whose tag already holds a
     * CategoryViewHolder.
     */
    public View getCategoryView(View convertView, ViewGroup parent, MenuItem item) {

        View viewCustomized = convertView;

        CategoryViewHolder holder = null;
        if (viewCustomized == null) {
            viewCustomized = inflater.inflate(R.layout.hotcity_list_category_item, parent, false);

            TextView titleLabel = viewCustomized.findViewById(R.id.categoryLabel);

            holder = new CategoryViewHolder();
            holder.labelView = titleLabel;

            viewCustomized.setTag(holder);
        }

        String bgColor = item.getBackgroundColor();
        // An 8-digit color ending in "ff" loses those two digits and then gets a '#', e.g.
        // "336699ff" becomes "#336699".
        if (bgColor.length() == 8 && bgColor.toLowerCase().endsWith("ff")) {

            bgColor = bgColor.substring(0, 6);
        }
        if (!bgColor.contains("#")) {
            bgColor = "#" + bgColor;
        }
        viewCustomized.setBackgroundColor(Color.parseColor(bgColor));

        if (holder == null) {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        String font = this.context.getResources().getString(R.string.font);
        if (!"Default".equals(font)) {

            FontsManager fontsManager = new FontsManager(this.context);
            if (fontsManager.isFontFileAvailable(font)) {
                Typeface typeFaceFont = fontsManager.createTypeFace(font);
                holder.labelView.setTypeface(typeFaceFont);
            }
        }

        holder.labelView.setText(item.getTitle());
        holder.labelView.setTextColor(Color.parseColor(item.getFontColor()));
        return viewCustomized;
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position).isCategory() ? 0 : 1);
    }

    /**
     * Unlike category headers, the item background and font colors here go to Color.parseColor
     * unchanged, so they must already carry the '#'.
     */
    public View getServiceView(View convertView, ViewGroup parent, MenuItem item) {

        View viewCustomized = convertView;
        ServiceViewHolder holder = null;

        // Opacity is set only when the row is inflated; background and text color for each item.
        if (viewCustomized == null) {

            viewCustomized = inflater.inflate(R.layout.hotcity_list_service_item, parent, false);

            /* Setting item background color depending on opacity */
            String menuBackgroundColor = DeviceConfiguration.getSharedInstance().getMenuBackgroundColor();
            // Uses the same "red,green,blue,alpha" parsing as the list color in LayoutManager:
            // alpha 0.5 gives 127.5 and a row opacity of 0.5. Only the opacity is used here.
            if (menuBackgroundColor != null && menuBackgroundColor.length() > 0) {
                String menuBackgroundColorItems[] = menuBackgroundColor.split(",");

                int red = Integer.parseInt(menuBackgroundColorItems[0]);
                int green = Integer.parseInt(menuBackgroundColorItems[1]);
                int blue = Integer.parseInt(menuBackgroundColorItems[2]);
                Double alpha = Double.parseDouble(menuBackgroundColorItems[3]);

                alpha = (alpha * 100) / 100 * 255;

                String colorHexa = String.format("#%02x%02x%02x%02x", alpha.intValue(), red, green, blue);
                Log.d(TAG, "Color hexadecimal " + colorHexa);

                viewCustomized.setAlpha(alpha.floatValue() / 255);
            }

            ImageView icon = viewCustomized.findViewById(R.id.iconService);
            TextView titleLabel = viewCustomized.findViewById(R.id.serviceLabel);

            holder = new ServiceViewHolder();
            holder.iconView = icon;
            holder.labelView = titleLabel;

            viewCustomized.setTag(holder);
        }

        if (holder == null) {
            holder = (ServiceViewHolder) viewCustomized.getTag();
        }
        viewCustomized.setBackgroundColor(Color.parseColor(item.getBackgroundColor()));
        holder.labelView.setTextColor(Color.parseColor(item.getFontColor()));

        Drawable iconServiceDrawable = null;

        // The icon file is looked up by the last path segment of the icon URL. A missing or empty
        // file leaves the drawable null, which also clears any icon left on a recycled row.
        String filename = FilenameUtils.getName(item.getIconUrl());
        Log.d(TAG, "Filename " + filename);

        FileInputStream fiStream = null;

        try {
            fiStream = this.context.openFileInput(filename);
            if (fiStream != null && fiStream.available() > 0) {
                iconServiceDrawable = BitmapDrawable.createFromStream(fiStream, null);
            }
        } catch (FileNotFoundException fileNotFoundException) {

            fileNotFoundException.printStackTrace();

        } catch (IOException ioException) {

            ioException.printStackTrace();

        } finally {
            // The stream is closed whether or not decoding succeeded.
            if (fiStream != null) {
                try {
                    fiStream.close();
                } catch (IOException ioException) {

                    ioException.printStackTrace();

                }
            }

        }

        holder.iconView.setImageDrawable(iconServiceDrawable);

        String font = this.context.getResources().getString(R.string.font);
        if (!"Default".equals(font)) {

            FontsManager fontsManager = new FontsManager(this.context);
            if (fontsManager.isFontFileAvailable(font)) {
                Typeface typeFaceFont = fontsManager.createTypeFace(font);
                holder.labelView.setTypeface(typeFaceFont);
            }
        }

        // For identifiers starting with "empty", the label stays blank.
        if (!item.getIdentifier().startsWith("empty")) {
            holder.labelView.setText(item.getTitle());
        } else {
            holder.labelView.setText("");
        }

        return viewCustomized;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, 0 for categories and 1 for services, matching getItemViewType.
        return 2;
    }

    /**
     * Holders cache the child views found at inflation, so recycled rows skip findViewById.
     */
    static class CategoryViewHolder {

        private TextView labelView;
    }

    static class ServiceViewHolder {

        private ImageView iconView;
        private TextView labelView;
    }
}

/*
 * Bridges a web page in the app's WebView to native Android features: each @JavascriptInterface
 * method takes plain strings from JavaScript, usually a JSON object, and then launches an
 * activity, reads or writes SharedPreferences, or queries device state. Most methods first store
 * the page's success and error callback names on the HcWebView and later answer through
 * callSuccessCallbackMethod or callErrorCallbackMethod, so those two slots are shared state that
 * every call overwrites. Activities are started on HcActivity with request codes from the intent
 * enums, so their results arrive in its onActivityResult. The status getters both return their
 * value and push it to window.cityapp.
 */
package lu.aldeza.web;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import lu.habscht.R;
import lu.aldeza.activities.HcActivity;
import lu.aldeza.activities.SimpleScannerActivity;
import lu.aldeza.common.intent.CameraIntent;
import lu.aldeza.common.intent.ContactIntent;
import lu.aldeza.common.intent.EmailIntent;
import lu.aldeza.common.intent.EventIntent;
import lu.aldeza.common.intent.QrCodeIntent;
import lu.aldeza.common.intent.SmsIntent;
import lu.aldeza.common.intent.TelIntent;
import lu.aldeza.configuration.CityAppConfiguration;
import lu.aldeza.configuration.DeviceConfigurationManager;
import lu.aldeza.nfc.impl.NfcServiceImpl;
import lu.aldeza.push.impl.PushServiceImpl;
import lu.aldeza.service.push.PushService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HcWebViewInterface
 *
 * This class is used to connect JavaScript side to Android side.
 */
public class HcWebViewInterface {

    /**
     * Must be an HcActivity: nearly every method casts it to HcActivity or Activity to start
     * activities, request permissions or reach the geolocation manager.
     */
    private Context context;
    /**
     * Must be an HcWebView; it holds the pending success and error callback names that the bridge
     * methods set and then answer through.
     */
    private WebView view;

    private static final String TAG = "HcWebViewInterface";

    private static final String FILENAME = "photo_temp.jpeg";
    private static final String PHOTOS = "photos";
    private static final String AUTHORITY = "lu.habscht.provider";

    public HcWebViewInterface(Context c, WebView v) {
        context = c;
        view = v;
    }

    /**
     * Called from the page's connection-error screen; it reloads the WebView through
     * HcWebView.refresh and involves no callbacks.
     */
    @JavascriptInterface
    public void okErrorConnectionAction() {
        Log.d(TAG, "Reload view");

        ((HcWebView) view).refresh();
    }

    /**
     * Only the text YES, in any letter case, turns location tracking on; any other value,
     * including null, changes nothing, because equalsIgnoreCase is called on the literal.
     */
    @JavascriptInterface
    public void registerAppForGeolocation(String isUpdatePositionImplemented) {
        Log.i(TAG, "Is UpdatePosition method implement ? " + isUpdatePositionImplemented);
        // If update position method implemented, start listening locations
        if ("YES".equalsIgnoreCase(isUpdatePositionImplemented)) {
            ((HcActivity)this.context).startListeningLocation();
            // Set the webview to get localization
            ((HcWebView)this.view).setLocalized(Boolean.TRUE);
        }
    }

    /**
     * Opens SimpleScannerActivity limited to QR codes; the callbacks are stored on the view first
     * because the scan result comes back later, in HcActivity, under QrCodeIntent's request code.
     */
    @JavascriptInterface
    public void qrCode(String successcallback, String errorcallback) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        Intent intent = new Intent(this.context, SimpleScannerActivity.class);
        // Scan mode for QR codes
        intent.putExtra("SCAN_MODES", new int[]{SimpleScannerActivity.SYMBOL_QRCODE});
        ((HcActivity)context).startActivityForResult(intent, QrCodeIntent.REQ_CODE.getCode());
    }

    /**
     * Shows a three-item chooser (take photo, pick from gallery, cancel) and starts the matching
     * activity; the picture returns to HcActivity under CameraIntent's take or select request
     * code.
     */
    @JavascriptInterface
    public void camera(String successcallback, String errorcallback) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        // The listener identifies the choice by comparing the clicked label with the string
        // resources rather than by index, so the order of this array can change without touching
        // the listener.
        final CharSequence[] actions = {
                context.getResources().getString(R.string.camera_action_take_photo),
                context.getResources().getString(R.string.camera_action_select_gallery),
                context.getResources().getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (actions[item].equals(context.getResources().getString(R.string.camera_action_take_photo))) {
                    final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If no app handles ACTION_IMAGE_CAPTURE, resolveActivity returns null and the
                    // tap does nothing further.
                    if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                        // Ask for the camera permission before taking a photo
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // A missing camera permission triggers the system request with request
                            // code 1 and closes the dialog; this method does not relaunch the
                            // camera afterwards, so the page must call camera again once
                            // permission is granted.
                            ActivityCompat.requestPermissions((HcActivity)context, new String[]{Manifest.permission.CAMERA}, 1);
                            dialog.dismiss();
                        } else {
                            ((HcActivity) context).startActivityForResult(takePictureIntent, CameraIntent.REQ_CODE_PIC_TAKE.getCode());
                        }
                    }
                } else if (actions[item].equals(context.getResources().getString(R.string.camera_action_select_gallery))) {
                    final Intent fromGalleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Ask for the storage permissions before opening the gallery
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((HcActivity)context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        dialog.dismiss();
                    } else {
                        // The two storage permissions are checked one per tap: a missing write
                        // permission is requested first, then a missing read permission, and the
                        // gallery opens only when both are granted.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions((HcActivity)context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                            dialog.dismiss();
                        } else {
                            ((HcActivity) context).startActivityForResult(fromGalleryIntent, CameraIntent.REQ_CODE_PIC_SELECT.getCode());
                        }
                    }
                } else {
                    // Cancel, or any label matching neither action, just closes the dialog without
                    // calling either callback.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Reports whether any installed activity handles ACTION_VIEW for the URI in the JSON's
     * "scheme" field: success with YES when one resolves, error 500 with NO when none does, and
     * error 500 when the JSON is malformed or lacks "scheme".
     */
    @JavascriptInterface
    public void canOpenScheme(String successcallback, String errorcallback, String scheme) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(scheme);

            Intent appCustomScheme = new Intent(Intent.ACTION_VIEW, Uri.parse(jso.getString("scheme")));

            String packageName = null;
            // With flags 0 every matching activity is listed; the loop only logs them and keeps
            // the package of the last one, so any match yields a non-empty packageName.
            List<ResolveInfo> activities = this.context.getPackageManager().queryIntentActivities(appCustomScheme, 0);
            if (activities != null && activities.size() > 0) {
                for (ResolveInfo info : activities) {
                    packageName = info.activityInfo.applicationInfo.packageName;
                    Log.d(TAG, packageName);
                }
            }

            if (packageName != null && packageName.length() > 0) {
                ((HcWebView) view).callSuccessCallbackMethod("YES");
            } else {
                ((HcWebView) view).callErrorCallbackMethod("500", "NO");
            }

        } catch (JSONException e) {
            ((HcWebView) view).callErrorCallbackMethod("500", "Error with the scheme passed in parameter.");
        }
    }

    /**
     * Launches whatever handles the JSON's "scheme" URI, using the same lookup as canOpenScheme.
     * When nothing resolves it returns quietly, and when the launch succeeds no callback is
     * called; only malformed JSON or another failure reaches the error callback.
     */
    @JavascriptInterface
    public void openScheme(String successcallback, String errorcallback, String scheme) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(scheme);

            Intent appCustomScheme = new Intent(Intent.ACTION_VIEW, Uri.parse(jso.getString("scheme")));

            String packageName = null;
            List<ResolveInfo> activities = this.context.getPackageManager().queryIntentActivities(appCustomScheme, 0);
            if (activities != null && activities.size() > 0) {
                for (ResolveInfo info : activities) {
                    packageName = info.activityInfo.applicationInfo.packageName;
                    Log.d(TAG, packageName);
                }
            }

            if (packageName != null && packageName.length() > 0) {
                PackageManager pm = this.context.getPackageManager();
                // getPackageInfo throws PackageManager.NameNotFoundException if the resolved
                // package is not installed; that lands in the generic catch and is reported as a
                // scheme error.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

                Uri url = Uri.parse(jso.getString("scheme"));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(url);
                ((Activity)this.context).startActivity(i);
            }

        } catch (android.content.ActivityNotFoundException anfe) {
            // An ActivityNotFoundException from startActivity is only printed, so the page
            // receives no callback in that case.
            anfe.printStackTrace();
        } catch (Exception e) {
            ((HcWebView) view).callErrorCallbackMethod("500", "Error with the scheme passed in parameter.");
        }

    }

    /**
     * Opens the system settings screen named by the JSON's "prefs" field, matched
     * case-insensitively against settings, gps, bluetooth, wifi or notification, all with request
     * code 0. Any other value starts nothing and calls no callback.
     */
    @JavascriptInterface
    public void openPrefs(String successcallback, String errorcallback, String prefs) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(prefs);

            String whichPrefs = jso.getString("prefs");
            if ("settings".equals(whichPrefs.toLowerCase())) {
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            } else if ("gps".equals(whichPrefs.toLowerCase())) {
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            } else if ("bluetooth".equals(whichPrefs.toLowerCase())) {
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0);
            } else if ("wifi".equals(whichPrefs.toLowerCase())) {
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
            } else if ("notification".equals(whichPrefs.toLowerCase())) {
                // The notification screen is opened for this app's own package.
                Intent intent = new Intent();

                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // The package and uid go in under the literal keys app_package and app_uid as well
                // as under Settings.EXTRA_APP_PACKAGE, so the screen finds the app whichever key
                // it reads.
                intent.putExtra("app_package", this.context.getPackageName());
                intent.putExtra("app_uid", this.context.getApplicationInfo().uid);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.context.getPackageName());

                ((Activity) context).startActivityForResult(intent, 0);
            }

        } catch (android.content.ActivityNotFoundException anfe) {
            // Reached when the device has no activity for the chosen settings action.
            anfe.printStackTrace();
            ((HcWebView) view).callErrorCallbackMethod("500", "Settings not available on this device.");
        } catch (Exception e) {
            ((HcWebView) view).callErrorCallbackMethod("500", "Error with the scheme passed in parameter.");
        }
    }

    @JavascriptInterface
    public void tel(String successcallback, String errorcallback, String number) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(number);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("tel://" + ((String) jso.get("phoneNumber")).toLowerCase(Locale.getDefault())));
            ((Activity) context).startActivityForResult(i, TelIntent.REQ_CODE.getCode());
        } catch(JSONException e) {
            ((HcWebView) view).callErrorCallbackMethod("500", "Cannot parse JSON object");
        } catch (android.content.ActivityNotFoundException anfe) {
            ((HcWebView) view).callErrorCallbackMethod("500", "Cannot call phone number");
        }
    }

    /**
     * Opens a messaging app addressed to the JSON's "to" number with "message" prefilled; both
     * fields are required, and a missing one is reported as a JSON parse error.
     */
    @JavascriptInterface
    public void sms(String successcallback, String errorcallback, String sms) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(sms);
            String phoneNumber = jso.getString("to");
            String messageBody = jso.getString("message");
            Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("smsto:" + phoneNumber));
            // URL-style spaces are undone before prefilling: "see+you%20soon" becomes "see you
            // soon", and a literal plus sign in the message also becomes a space.
            i.putExtra("sms_body", messageBody.replace("%20", " ").replace("+", " "));
            // exit_on_sent asks the messaging app to return to this app after the message is sent.
            i.putExtra("exit_on_sent", true);
            ((Activity) context).startActivityForResult(i, SmsIntent.REQ_CODE.getCode());
        } catch (JSONException e) {
            Log.e(TAG, "Error while trying to convert String to JSON Object", e);
            ((HcWebView) view).callErrorCallbackMethod("500", "Cannot parse JSON object");
        }
    }

    /**
     * Opens a mail composer from optional JSON fields to, cc, cci (sent as BCC), subject and body.
     * The message/rfc822 type limits the choice to apps that accept mail messages.
     */
    @JavascriptInterface
    public void email(String successcallback, String errorcallback, String email) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(email);

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("message/rfc822");

            // getString never returns null here, so the length test is what keeps an empty "to"
            // out of the recipients.
            if (jso.has("to") && jso.getString("to") != null && jso.getString("to").length() > 0) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{jso.getString("to")});
            }
            if (jso.has("cc")) {
                // cc and cci each hold one string, which becomes the single element of the address
                // array.
                emailIntent.putExtra(Intent.EXTRA_CC, new String[]{jso.getString("cc")});
            }
            if (jso.has("cci")) {
                emailIntent.putExtra(Intent.EXTRA_BCC, new String[]{jso.getString("cci")});
            }
            if (jso.has("subject")) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, jso.getString("subject"));
            }
            if (jso.has("body")) {
                String emailContent = jso.getString("body");
                // The body is decoded in a fixed order: spaces become +, the U+0026 and U+003D
                // markers become & and =, then %20 and every + become spaces. The markers must be
                // replaced before the last step because they contain + themselves. Trace: "a b+c
                // U+0026 d%20e" becomes "a+b+c+U+0026+d%20e", then "a+b+c+&+d%20e", then
                // "a+b+c+&+d e", then "a b c & d e".
                emailContent = emailContent.replaceAll(" ", "+");
                if (emailContent.contains("U+0026")) {
                    emailContent = emailContent.replace("U+0026", "&");
                }
                if (emailContent.contains("U+003D")) {
                    emailContent = emailContent.replace("U+003D", "=");
                }
                emailContent = emailContent.replace("%20", " ");
                emailContent = emailContent.replace("+", " ");
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent);
            }
            Log.d(TAG, "Starting email intent...");

            ((Activity) context).startActivityForResult(emailIntent, EmailIntent.REQ_CODE.getCode());
        } catch (JSONException e) {
            Log.e(TAG, "Error while trying to convert String to JSON Object", e);
            ((HcWebView) view).callErrorCallbackMethod("500", "Cannot parse JSON object");
        }
    }


    /**
     * Opens the contacts editor prefilled from optional JSON fields; the editor, not this code,
     * saves the contact, and its result returns under ContactIntent's request code.
     */
    @JavascriptInterface
    public void addContact(String successcallback, String errorcallback, String contact) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(contact);

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra("finishActivityOnSaveCompleted", true); // the contacts editor's extra; the SDK names no constant for it

            // The name is "firstname lastname"; with only firstname it keeps a trailing space, and
            // with neither field an empty NAME is still sent.
            StringBuilder name = new StringBuilder();
            if (jso.has("firstname")) {
                name.append(jso.getString("firstname"));
                name.append(" ");
            }
            if (jso.has("lastname")) {
                name.append(jso.getString("lastname"));
            }
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name.toString());

            if (jso.has("title")) {
                intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jso.getString("title"));
            }

            if (jso.has("email")) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL , jso.getString("email"));
            }

            // Mobile, work and fax fill the primary, secondary and tertiary phone slots with fixed
            // types, so each keeps its slot whichever others are present.
            if (jso.has("mobilePhone")) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE,  jso.getString("mobilePhone"));
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            }

            if (jso.has("workPhone")) {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, jso.getString("workPhone"));
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            }

            if (jso.has("fax")) {
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, jso.getString("fax"));
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
            }

            if (jso.has("organization")) {
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, jso.getString("organization"));
            }

            // "url" is stored in the contact's notes field.
            if (jso.has("url")) {
                intent.putExtra(ContactsContract.Intents.Insert.NOTES, jso.getString("url"));
            }

            // Address parts are joined by single spaces in street, zip, city, country order;
            // street S, zip Z and city C without a country give "S Z C " with a trailing space,
            // and with no parts an empty POSTAL is sent.
            StringBuilder postalAddress = new StringBuilder();
            if (jso.has("streetAddress")) {
                postalAddress.append(jso.getString("streetAddress"));
                postalAddress.append(" ");
            }
            if (jso.has("zip")) {
                postalAddress.append(jso.getString("zip"));
                postalAddress.append(" ");
            }
            if (jso.has("city")) {
                postalAddress.append(jso.getString("city"));
                postalAddress.append(" ");
            }
            if (jso.has("country")) {
                postalAddress.append(jso.getString("country"));
            }
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, postalAddress.toString());

            ((Activity) context).startActivityForResult(intent, ContactIntent.REQ_CODE.getCode());
        } catch (JSONException e) {
            Log.e(TAG, "Error while trying to convert String to JSON Object", e);
            ((HcWebView) view).callErrorCallbackMethod("500", "Cannot parse JSON object");
        }
    }

    /**
     * Opens a calendar editor for a new event with optional title, startDate, endDate and
     * location. Dates are twelve digits in yyyyMMddHHmm order, read in the device's default time
     * zone, and getTime turns them into the epoch milliseconds the begin and end extras expect.
     */
    @JavascriptInterface
    public void addEvent(String successcallback, String errorcallback, String event) {
        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(event);

            // SimpleDateFormat is lenient by default, so out-of-range fields such as a thirteenth
            // month roll over instead of failing; only text that does not fit the pattern raises
            // ParseException.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            if (jso.has("title")) {
                intent.putExtra(CalendarContract.Events.TITLE, jso.getString("title"));
            }
            if (jso.has("startDate")) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, formatter.parse(jso.getString("startDate")).getTime());
            }
            if (jso.has("endDate")) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, formatter.parse(jso.getString("endDate")).getTime());
            }
            if (jso.has("location")) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, jso.getString("location"));
            }

            ((Activity) context).startActivityForResult(intent, EventIntent.REQ_CODE.getCode());
        } catch (JSONException e) {
            Log.e(TAG, "Error while trying to convert String to JSON Object", e);
            ((HcWebView) view).callErrorCallbackMethod("500", "Cannot parse JSON object");
        } catch (ParseException e) {
            // One unparseable date abandons the whole event, even when the other fields were
            // valid.
            Log.e(TAG, "Error while trying to parse date", e);
            ((HcWebView) view).callErrorCallbackMethod("500", "Error while trying to parse date");
        }
    }

    /**
     * Asks the HcWebView to navigate to another service; a missing serviceIdentifier, action or
     * param defaults to an empty string rather than causing an error.
     */
    @JavascriptInterface
    public void redirect(String successcallback, String errorcallback, String redirection) {

        ((HcWebView) view).setSuccessCallbackMethod(successcallback);
        ((HcWebView) view).setErrorCallbackMethod(errorcallback);

        try {
            JSONObject jso = new JSONObject(redirection);

            String serviceIdentifier = "";
            String actionType = "";
            String parameter = "";

            if (jso.has("serviceIdentifier")) {
                serviceIdentifier = jso.getString("serviceIdentifier");
            }
            if (jso.has("action")) {
                actionType = jso.getString("action");
            }
            if (jso.has("param")) {
                parameter = jso.getString("param");
            }

            // Copied into final locals so the anonymous Runnable can capture them.
            final String service = serviceIdentifier;
            final String action = actionType;
            final String param = parameter;

            // JavascriptInterface methods run on a background thread of the WebView, while WebView
            // methods belong on its UI thread; post queues the redirect onto that thread.
            this.view.post(new Runnable() {
                @Override
                public void run() {
                    ((HcWebView) view).redirect(service, action, param);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Error while trying to convert String to JSON Object", e);
            ((HcWebView) view).callErrorCallbackMethod("500", "Cannot parse JSON object");
        }

    }

    /**
     * Takes {"canGoBack": ...} and hands the value to HcWebView as a string; it sets no callbacks,
     * and malformed JSON is only logged.
     */
    @JavascriptInterface
    public void updateCanGoBack(String canGoBackParam) {
        try{
            JSONObject canGoBackJson = new JSONObject(canGoBackParam);
            String canGoBackAction = canGoBackJson.getString("canGoBack");
            Log.d(TAG, "New canGoBack value: "+canGoBackAction);
            ((HcWebView) view).setCanGoBack(canGoBackAction);
        } catch (JSONException e) {
            Log.e(TAG, "Error while trying to convert String to JSON Object", e);
        }

    }

    /**
     * Schedules a local notification from JSON with date, title and text plus an optional integer
     * identifier. Title and text are saved in SharedPreferences under
     * cityAppStorageLocalNotification followed by the id before PushServiceImpl schedules it, so
     * they can be read back by id. Missing required fields give error 500, and no success callback
     * is called here.
     */
    @JavascriptInterface
    public void addLocalNotification(String successcallback, String errorcallback, String options) {
        ((HcWebView)this.view).setSuccessCallbackMethod(successcallback);
        ((HcWebView)this.view).setErrorCallbackMethod(errorcallback);
        Log.d(TAG, "Add Local notification - " + options);

        PushService pushService = new PushServiceImpl(context);

        try {
            SharedPreferences prefs = context.getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE);
            JSONObject json = new JSONObject(options);
            if (json.has("date") && json.has("title") && json.has("text")) {
                // Without an identifier a random id from 3000 to 3500 inclusive is used, since the
                // bound 3501 is exclusive; for 3123 the key is
                // cityAppStorageLocalNotification3123. A given identifier overwrites any entry
                // already stored under that key.
                int identifier = ThreadLocalRandom.current().nextInt(3000, 3501);
                if (json.has("identifier")) {
                    identifier = json.getInt("identifier");
                }
                JSONObject to_save = new JSONObject();
                to_save.put("title", json.getString("title"));
                to_save.put("message", json.getString("text"));

                String key = "cityAppStorageLocalNotification" + identifier;
                SharedPreferences.Editor editor = prefs.edit();
                // Will store cityAppStorageLocalNotification<identifier>: {title: "", message: ""} in the SharedPreferences
                editor.putString(key, to_save.toString());
                // commit writes synchronously, so the entry exists before the notification is
                // scheduled.
                editor.commit();
                String stringDate = json.getString("date");
                // The pattern requires a literal T between date and time, three-digit milliseconds
                // and a trailing zone field; text that does not fit raises ParseException.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

                pushService.addLocalNotification(dateFormat.parse(stringDate), identifier);
            } else {
                ((HcWebView)this.view).callErrorCallbackMethod("500", "Schedule date, title and message is required.");
            }

        } catch (JSONException e) {
            ((HcWebView)this.view).callErrorCallbackMethod("500", "Error parsing option." + e.getMessage());
        } catch (ParseException e) {
            ((HcWebView)this.view).callErrorCallbackMethod("500", "Error parsing date." + e.getMessage());
        }

    }

    /**
     * Cancels the local notification whose id is options, which is a bare decimal integer such as
     * "3123", not JSON; Integer.valueOf throws NumberFormatException for anything else. No
     * callback is called.
     */
    @JavascriptInterface
    public void removeLocalNotification(String successcallback, String errorcallback, String options) {
        ((HcWebView)this.view).setSuccessCallbackMethod(successcallback);
        ((HcWebView)this.view).setErrorCallbackMethod(errorcallback);
        Log.d(TAG, "Remove Local notification - " + options);
        PushService pushService = new PushServiceImpl(context);

        pushService.removeLocalNotification(Integer.valueOf(options));
    }

    /**
     * Passes the bare integer id, in the same format as removeLocalNotification, to
     * PushServiceImpl.printLocalNotification.
     */
    @JavascriptInterface
    public void printLocalNotification(String successcallback, String errorcallback, String options) {
        ((HcWebView)this.view).setSuccessCallbackMethod(successcallback);
        ((HcWebView)this.view).setErrorCallbackMethod(errorcallback);
        Log.d(TAG, "Print Local notification - " + options);
        PushService pushService = new PushServiceImpl(context);
        pushService.printLocalNotification(Integer.valueOf(options));
    }

    /**
     * Saves {"key": ..., "value": ...} in the app SharedPreferences under the HcWebView storage
     * prefix followed by the key, so page entries get a namespace of their own: key "token" is
     * stored as prefix plus "token". Both fields must be present.
     */
    @JavascriptInterface
    public void storagePush(String successcallback, String errorcallback, String storageItem) {
        ((HcWebView)this.view).setSuccessCallbackMethod(successcallback);
        ((HcWebView)this.view).setErrorCallbackMethod(errorcallback);

        Log.d(TAG, "Storage - push element : " + storageItem);
        try {
            JSONObject storageItemJSON = new JSONObject(storageItem);
            String key = storageItemJSON.getString("key");
            String data = storageItemJSON.getString("value");

            SharedPreferences prefs = context.getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(((HcWebView)view).getStoragePrefix() + key, data);

            // commit is synchronous and returns whether the write succeeded, which decides between
            // the success and the error callback.
            if (editor.commit()) {
                ((HcWebView)view).callSuccessCallbackMethod("Data saved with key= " + key);
            } else {
                ((HcWebView)view).callErrorCallbackMethod("500", "Error when trying to save data for the key: " + key);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while trying to parse json : " + storageItem, e);
            ((HcWebView)view).callErrorCallbackMethod("500", "Cannot parse JSON object");
        }

    }

    /**
     * Deletes the entry named by "keyToRemove", looked up under the same storage prefix that
     * storagePush uses.
     */
    @JavascriptInterface
    public void storageRemove(String successcallback, String errorcallback, String storageItem) {
        ((HcWebView)this.view).setSuccessCallbackMethod(successcallback);
        ((HcWebView)this.view).setErrorCallbackMethod(errorcallback);

        Log.d(TAG, "Storage - remove element : " + storageItem);
        try {
            JSONObject itemToRemoveJSON = new JSONObject(storageItem);
            String key = itemToRemoveJSON.getString("keyToRemove");

            SharedPreferences prefs = context.getSharedPreferences(DeviceConfigurationManager.buildAppPreference(), Context.MODE_PRIVATE);
            String result = prefs.getString(((HcWebView)view).getStoragePrefix() + key, null);

            // A key whose stored value is missing or empty counts as not found and is left in
            // place.
            if (result != null && !result.isEmpty()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(((HcWebView)view).getStoragePrefix() + key);
                // apply writes in the background, so success is reported before the change reaches
                // disk; later reads through the same preferences already see the removal.
                editor.apply();
                ((HcWebView)view).callSuccessCallbackMethod("Data removed with key= " + key);
            } else {
                Log.e(TAG, "Key " + key + " not found");
                ((HcWebView)view).callErrorCallbackMethod("500", "Key " + key + " not found");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while trying to parse json : " + storageItem, e);
            ((HcWebView)view).callErrorCallbackMethod("500", "Cannot parse JSON object");
        }


    }

    /**
     * Reads NFC state through NfcServiceImpl, pushes it to window.cityapp.setNfcStatus and returns
     * it; isNfcEnabled is queried once for each of the two uses.
     */
    @JavascriptInterface
    public boolean getNfcStatus() {
        Log.d(TAG, "Get nfc status");
        NfcServiceImpl nfcService = new NfcServiceImpl((HcActivity) context);
        ((HcWebView)view).callSimpleJavaScriptMethod("javascript: window.cityapp.setNfcStatus(" + nfcService.isNfcEnabled() + ");");
        return nfcService.isNfcEnabled();
    }

    /**
     * Bluetooth counts as on only when a default adapter exists and is enabled; a device without
     * Bluetooth has a null adapter and reports false.
     */
    @JavascriptInterface
    public boolean getBluetoothStatus() {
        boolean bluetoothStatus = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothStatus = true;
        }
        ((HcWebView)view).callSimpleJavaScriptMethod("window.cityapp.setBluetoothStatus(" + bluetoothStatus + ");");
        return bluetoothStatus;
    }

    /**
     * Reports whether the GPS provider is enabled, recording the value in the shared
     * CityAppConfiguration before pushing it to window.cityapp.setGpsStatus and returning it.
     */
    @JavascriptInterface
    public boolean getGpsStatus() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        CityAppConfiguration.getSharedInstance().setGpsStatus(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        boolean gpsStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.d(TAG, "Get gps status " + gpsStatus);
        ((HcWebView)view).callSimpleJavaScriptMethod("window.cityapp.setGpsStatus(" + gpsStatus + ");");
        return gpsStatus;
    }

    /**
     * Follows the same push-and-return pattern for push notifications through
     * PushServiceImpl.isPushEnabled.
     */
    @JavascriptInterface
    public boolean getPushStatus() {
        Log.d(TAG, "Get push status");
        PushService pushService = new PushServiceImpl(context);
        ((HcWebView)view).callSimpleJavaScriptMethod("window.cityapp.setPushStatus(" + pushService.isPushEnabled() + ");");
        return pushService.isPushEnabled();
    }

    /**
     * Returns the HcWebView storage, serialized with toString, as UTF-8 Base64 with NO_WRAP, so
     * the result has no line breaks and fits inside a quoted JavaScript string. On any exception
     * it returns an empty string and reports through the error callback stored by the most recent
     * bridge call, since this method sets none.
     */
    @JavascriptInterface
    public String getStorage() {
        String base64StorageEncoded = "";
        Log.d(TAG, "Storage - get element");
        try {
            String storage = ((HcWebView)view).getStorage().toString();
            Log.d(TAG, "Json " + storage);
            if (storage.isEmpty()) {
                storage = "";
            }
            // Encode storage to base64
            base64StorageEncoded = Base64.encodeToString(storage.getBytes("UTF-8"), Base64.NO_WRAP);

            Log.d(TAG, "window.cityapp.setStorage('" + base64StorageEncoded +  "')");
        } catch (Exception e) {
            ((HcWebView)view).callErrorCallbackMethod("500", "Error when trying to serialize storage object");
        }
        return base64StorageEncoded;
    }

    /**
     * If HcActivity already has a geolocation manager, it resumes updates and replays the best
     * last known location through onLocationChanged, so the page gets a position without waiting
     * for a new fix; otherwise it starts listening for locations from scratch.
     */
    @JavascriptInterface
    public void refreshGpsPosition() {
        Log.d(TAG, "refresh gps position");
        if (((HcActivity) this.context).geolocationManager != null) {
            ((HcActivity) this.context).geolocationManager.resumeGeolocation();
            if(((HcActivity) this.context).geolocationManager.getBestLastKnownLocation() != null) {
                ((HcActivity) this.context).onLocationChanged(((HcActivity) this.context).geolocationManager.getBestLastKnownLocation());
            }
        }  else {
            ((HcActivity) this.context).startListeningLocation();
        }
    }
}

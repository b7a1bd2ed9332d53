/*
 * Loads startup data on a background thread. It parses a JSON list of types into RegisterItem
 * objects kept in RegisterActivity.formFields, and saves each type's two icons and a push sound
 * into app-private storage. It then parses pages and payment settings through ResponseParser. Each
 * icon step and the final step move a progress bar forward, and its text shows percent done. A
 * partial wake lock is taken in onPreExecute and released when the work ends, and RegisterActivity
 * is then opened in a new, cleared task. The task expects three strings in this order: types JSON,
 * pages JSON, settings JSON.
 */
package library.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.br.homodriver.provider.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import library.RegisterActivity;
import library.model.DrawerMenuItem;
import library.model.ItemCategory;
import library.model.RegisterItem;
import library.net.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DataLoadTask extends AsyncTask {
    /**
     * Parses pages and payment settings. It is built with the context cast to Activity, so the
     * constructor throws ClassCastException when given any other kind of context.
     */
    private ResponseParser store;
    /**
     * Created and acquired in onPreExecute, released in openMainScreen if it is still held; its
     * timeout frees it after ten minutes otherwise.
     */
    private PowerManager.WakeLock wakeLock;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    private TextView messageView;
    @SuppressLint("StaticFieldLeak")
    private Context context;

    /**
     * The progress bar must be non-null because onPreExecute and updateProgress use it without a
     * check; the text view may be null and is then skipped.
     */
    public DataLoadTask(Context context, ProgressBar myProgress, TextView textView) {
        this.context = context;
        this.progressBar = myProgress;
        this.messageView = textView;
        this.store = new ResponseParser((Activity) this.context);
    }

    /**
     * Parses the types in data[0] and caches their icons, downloads the push sound,
     * then parses the pages in data[1] and the settings in data[2].
     */
    protected Void parseAndCacheData(String... data) {
        try {
            // A fresh list replaces formFields before parsing, so a run that fails early leaves it
            // empty instead of holding an earlier run's items.
            RegisterActivity.formFields = new ArrayList<>();
            String typeDataString = data[0];
            try {
                JSONObject typeObj = new JSONObject(typeDataString);
                // When success is false, no types are parsed and no icons are fetched, but the
                // sound, pages and settings steps still run; a missing key makes getBoolean throw,
                // which is caught below with the same result.
                if (typeObj.getBoolean("success")) {

                    JSONArray typeDataArray = typeObj.getJSONArray("types");
                    RegisterItem formItem;
                    // Icon file names keep their last values when an item has no icons.
                    String iconName = "";
                    String iconName2 = "";
                    // Each type object yields one RegisterItem, and keys absent from the JSON
                    // leave that item's defaults unchanged.
                    for (int j = 0; j < typeDataArray.length(); j++) {
                        formItem = new RegisterItem();
                        JSONObject iconObj = typeDataArray.getJSONObject(j);
                        if (iconObj.has("base_price")) {
                            formItem.setBasePrice(iconObj.getString("base_price"));
                        }
                        if (iconObj.has("icon")) {
                            formItem.setIcon(iconObj.getString("icon"));
                        }
                        if (iconObj.has("icon_maps")) {
                            formItem.setIconMaps(iconObj.getString("icon_maps"));
                        }
                        if (iconObj.has("id")) {
                            formItem.setId(iconObj.getInt("id"));
                        }
                        if (iconObj.has("name")) {
                            formItem.setName(iconObj.getString("name"));
                        }
                        if (iconObj.has("price_per_unit_distance")) {
                            formItem.setPricePerUnitDistance(iconObj.getString("price_per_unit_distance"));
                        }
                        if (iconObj.has("price_per_unit_time")) {
                            formItem.setPricePerUnitTime(iconObj.getString("price_per_unit_time"));
                        }
                        // A value that reads as the text null is skipped, so getInt is never
                        // called on it.
                        if (iconObj.has("destination_visible") && !iconObj.getString("destination_visible").equalsIgnoreCase("null")) {
                            formItem.setDestinationVisible(iconObj.getInt("destination_visible"));
                        }
                        if (iconObj.has("commission_rate"))
                            formItem.setCommissionRate(iconObj.getString("commission_rate"));
                        // The empty default makes the category loop do nothing for types without
                        // categories.
                        JSONArray array = new JSONArray();
                        if (iconObj.has("categories")) {
                            array = iconObj.getJSONArray("categories");
                        }
                        // Every category key is required: a missing one makes getInt or getDouble
                        // throw JSONException, which ends the whole type loop; items already added
                        // stay in formFields.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            ItemCategory category = new ItemCategory();
                            category.setId(object.getInt("id"));
                            category.setTypeId(object.getInt("type_id"));
                            category.setCategoryId(object.getInt("category_id"));
                            category.setName(object.getString("name"));
                            category.setPricePerUnitDistance(object.getDouble("price_per_unit_distance"));
                            category.setPricePerUnitTime(object.getDouble("price_per_unit_time"));
                            category.setBasePrice(object.getDouble("base_price"));
                            category.setBaseDistance(object.getDouble("base_distance"));
                            category.setBaseTime(object.getDouble("base_time"));
                            category.setDistanceUnit(object.getDouble("distance_unit"));
                            category.setTimeUnit(object.getDouble("time_unit"));
                            category.setBasePriceProvider(object.getDouble("base_price_provider"));
                            category.setBasePriceUser(object.getDouble("base_price_user"));
                            category.setCommissionRate(object.getDouble("commission_rate"));
                            formItem.getCategories().add(category);
                        }
                        if (!formItem.getIcon().equals("")) {

                            try {
                                iconName = iconObj.getString("icon").
                                        substring(iconObj.getString("icon").
                                                lastIndexOf("/") + 1);
                                if (!formItem.getIconMaps().equals("")) {
                                    iconName2 = iconObj.getString("icon_maps").
                                            substring(iconObj.getString("icon_maps").
                                                    lastIndexOf("/") + 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            if (context != null && context.getFilesDir() != null) {
                                // A file is downloaded only when none with that name exists yet.
                                // The icon is fetched, decoded, scaled to 72x72 and saved again as
                                // PNG.
                                File file = new File(context.getFilesDir().getAbsolutePath() + "/" + iconName);
                                if (!file.exists()) {
                                    URL url = new URL(formItem.getIcon());
                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    connection.setDoInput(true);
                                    connection.connect();
                                    InputStream input = connection.getInputStream();
                                    Bitmap icon = BitmapFactory.decodeStream(input);
                                    input.close();
                                    connection.disconnect();
                                    // If the stream cannot be decoded, the bitmap is null and this
                                    // call throws; the catch below then skips the map icon for
                                    // this type, but the item is still added.
                                    icon = Bitmap.createScaledBitmap(icon, 72, 72, true);
                                    FileOutputStream outputStream = context.openFileOutput(iconName, Context.MODE_PRIVATE);
                                    ByteArrayOutputStream ba = new ByteArrayOutputStream();
                                    icon.compress(Bitmap.CompressFormat.PNG, 100, ba);
                                    byte[] byteArray = ba.toByteArray();
                                    outputStream.write(byteArray);
                                    outputStream.close();
                                    // Both branches publish one step, so a type whose two icon
                                    // steps both succeed moves the bar by two.
                                    this.publishProgress(new String[]{""});
                                } else {
                                    this.publishProgress(new String[]{""});
                                }
                                // When iconName2 is still empty, this path names the files
                                // directory itself, which exists, so no download runs.
                                file = new File(context.getFilesDir().getAbsolutePath() + "/" + iconName2);
                                if (!file.exists()) {
                                    URL url = new URL(formItem.getIconMaps());
                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    connection.setDoInput(true);
                                    connection.connect();
                                    InputStream input = connection.getInputStream();
                                    Bitmap icon = BitmapFactory.decodeStream(input);
                                    input.close();
                                    connection.disconnect();
                                    icon = Bitmap.createScaledBitmap(icon, 72, 72, true);
                                    FileOutputStream outputStream = context.openFileOutput(iconName2, Context.MODE_PRIVATE);
                                    ByteArrayOutputStream ba = new ByteArrayOutputStream();
                                    icon.compress(Bitmap.CompressFormat.PNG, 100, ba);
                                    byte[] byteArray = ba.toByteArray();
                                    outputStream.write(byteArray);
                                    outputStream.close();
                                    this.publishProgress(new String[]{""});
                                } else {
                                    this.publishProgress(new String[]{""});
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        RegisterActivity.formFields.add(formItem);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // The push sound is fetched only once; later runs find the file and skip it. It is
            // copied in 1024-byte chunks.
            try {
                if (context != null && context.getFilesDir() != null) {
                    File file = new File(context.getFilesDir().getAbsolutePath() + "/" + "audioPush.wav");
                    if (!file.exists()) {
                        // The URL is the host_url string with "apps/audio/audioPush.wav" appended,
                        // so host_url must end with a slash.
                        URL url = new URL(this.context.getString(R.string.host_url) + "apps/audio/audioPush.wav");
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        InputStream input = new BufferedInputStream(url.openStream());
                        OutputStream output = new FileOutputStream(this.context.getFilesDir().getAbsolutePath() + "/" + "audioPush.wav");
                        byte buffer[] = new byte[1024];
                        int byteRead;
                        while ((byteRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, byteRead);
                        }
                        output.flush();
                        output.close();
                        input.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<DrawerMenuItem> menuItems = new ArrayList<>();
            // parsePages fills the given list and returns it; the result is then published to
            // RegisterActivity.formItems.
            menuItems = store.parsePages(menuItems, data[1]);
            store.parsePaymentSettings(data[2]);
            RegisterActivity.formItems = menuItems;
            this.publishProgress(new String[]{""});
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the main thread after the background work. The wake lock may already have timed out,
     * which is why isHeld is checked before release. The flags clear the current task so
     * RegisterActivity starts as the root of a new one.
     */
    protected void openMainScreen(Void result) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        Intent intent = new Intent(this.context, RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.context.startActivity(intent);
    }

    protected void updateProgress(String... progress) {
        // Each published step adds one, and onPreExecute set the maximum to 12. For example, 6 of
        // 12 gives 0.5, shown as "50%". ProgressBar keeps progress at or below its maximum, so
        // extra steps leave the text at "100%".
        progressBar.setProgress(progressBar.getProgress() + 1);
        double progrss = progressBar.getProgress();
        double value = progrss / progressBar.getMax();
        String doneTxt = String.format("%.0f", value * 100) + "%";
        if (messageView != null) {
            this.messageView.setText(doneTxt);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The argument array must itself be a String[], for example execute((Object[]) new
        // String[]{types, pages, settings}); an Object[] that merely holds strings fails this
        // cast.
        return parseAndCacheData((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        openMainScreen((Void) o);
    }

    @Override
    protected void onPreExecute() {
        // The lock is taken before the work starts so the CPU keeps running while the screen is
        // off. The timeout is 10 * 60 * 1000 = 600,000 ms.
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WAKELOCK");
        }
        if (wakeLock != null) {
            wakeLock.acquire(10 * 60 * 1000L/*10 minutes*/);
        }
        // Twelve steps make up the whole bar; updateProgress divides by this value to get the
        // percentage.
        this.progressBar.setMax(12);
    }

    @Override
    protected void onProgressUpdate(Object[] objects) {
        // publishProgress is always given a String[], so this cast succeeds.
        updateProgress((String[]) objects);
    }
}

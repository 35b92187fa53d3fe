package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * App texts: string resources looked up by name.
 */
public class AppStrings {
    private static AppStrings instance;

    private final Context context;

    private AppStrings(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = new AppStrings(app);
    }

    public static AppStrings getInstance() {
        return instance;
    }

    /**
     * The string resource called key, or the key itself when there is none.
     */
    public String getText(String key) {
        return this.getTextOr(key, key);
    }

    public String getTextOr(String key, String def) {
        if (key == null || key.isEmpty()) {
            return def;
        }
        int id = this.context.getResources().getIdentifier(key, "string", this.context.getPackageName());
        return id != 0 ? this.context.getString(id) : def;
    }

    /**
     * "850 m" below a kilometre, otherwise "1.2 km".
     */
    public String formatDistance(double meters) {
        long rounded = Math.round(meters);
        if (rounded < 1000) {
            return String.format(Locale.ENGLISH, "%d m", rounded);
        }
        return String.format(Locale.ENGLISH, "%.1f km", meters / 1000.0D);
    }

    public void showToast(String key, Context context, int duration) {
        if (context != null) {
            Toast.makeText(context, this.getText(key), duration).show();
        }
    }

    public void showFormattedToast(String key, Activity activity, int duration, Object... args) {
        if (activity != null) {
            Toast.makeText(activity, format(this.getText(key), args), duration).show();
        }
    }

    /**
     * A dialog with the text of key and OK / Cancel buttons (a null listener just closes it).
     */
    public AlertDialog showAlert(String key, DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnClickListener cancelListener, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(this.getText(key))
                .setPositiveButton(this.getText("global_ok"), okListener)
                .setNegativeButton(this.getText("global_cancel"), cancelListener)
                .show();
    }

    private static String format(String text, Object... args) {
        try {
            return String.format(text, args);
        } catch (IllegalFormatException ex) {
            return text;
        }
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Appends name and value to list (a flat name, value, name, value... list) and returns it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List addParam(String name, String value, List list) {
        list.add(name);
        list.add(value);
        return list;
    }

    /**
     * Replaces each "{name}" of template with its value from a flat name/value list.
     */
    public static String replaceParams(String template, List<?> params) {
        if (template == null) {
            return "";
        }
        String result = template;
        if (params != null) {
            for (int i = 0; i + 1 < params.size(); i += 2) {
                Object value = params.get(i + 1);
                result = result.replace("{" + params.get(i) + "}", value != null ? value.toString() : "");
            }
        }
        return result;
    }
}

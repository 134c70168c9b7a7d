/*
 * Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves.
 * Only the members that StoreActivity calls; each hands on to android.widget.Toast.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Both methods ignore withIcon and return a plain Toast, unlike Toasty, whose toasts are styled
 * and can show an icon.
 */
public class Toasty {

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }
}

package cn.m4399.operate.support;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Looks the SDK's resources up by name in the host app's package. It holds the application
 * context handed to {@link #init(Context)}; dotted style names such as
 * {@code m4399.Theme.Dialog.Base} resolve as aapt writes them. A missing name gives 0.
 */
public final class ResourceHelper {

    /**
     * Null until init; identifier and getString then give 0 and "", but resources, getColor and
     * dpToPx need init first.
     */
    private static Context context;

    private ResourceHelper() {
    }

    /**
     * Keep the application context that every look-up uses.
     *
     * @param ctx Any context of the app; its application context is kept.
     */
    public static void init(Context ctx) {
        // The application context is kept so the static field holds no activity; when it is null
        // the given context is kept instead.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * The resource id of a name and type, or 0 when it does not exist.
     */
    public static int identifier(String name, String type) {
        if (context == null || name == null) {
            return 0;
        }
        // Looked up in the host app's package, so the SDK's resources must be merged into it; a
        // missing name gives 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * View id by name.
     */
    public static int id(String name) {
        return identifier(name, "id");
    }

    /**
     * The same as id(String); the other names below each do the same as the method they call.
     */
    public static int viewId(String name) {
        return id(name);
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int getIdRes(String name) {
        return id(name);
    }

    /**
     * Layout id by name.
     */
    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int layoutId(String name) {
        return layout(name);
    }

    public static int getLayout(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    public static int getLayoutRes(String name) {
        return layout(name);
    }

    /**
     * String id by name.
     */
    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int stringId(String name) {
        return string(name);
    }

    public static int getStringId(String name) {
        return string(name);
    }

    public static int getStringRes(String name) {
        return string(name);
    }

    /**
     * The text of a string resource, or "" when it does not exist.
     */
    public static String getString(int res) {
        // Id 0 gives "" without asking; a non-zero id that does not exist still throws
        // Resources.NotFoundException.
        return res == 0 || context == null ? "" : context.getString(res);
    }

    /**
     * The text of a string resource named {@code name}.
     */
    public static String getString(String name) {
        return getString(string(name));
    }

    public static String findString(String name) {
        return getString(name);
    }

    public static String lookupString(String name) {
        return getString(name);
    }

    /**
     * String.format with the given arguments; a format with no arguments is returned as is.
     */
    public static String format(String format, Object... args) {
        // Without arguments the text is not parsed, so a literal "100%" comes back as is; with
        // arguments a lone % throws.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    /**
     * Format the string resource {@code res} with the arguments.
     */
    public static String formatString(int res, Object... args) {
        return format(getString(res), args);
    }

    /**
     * Colour id by name.
     */
    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int colorId(String name) {
        return color(name);
    }

    public static int getColorRes(String name) {
        return color(name);
    }

    /**
     * The ARGB value of a colour resource.
     */
    public static int getColor(int res) {
        // Id 0 or a missing id throws Resources.NotFoundException.
        return resources().getColor(res);
    }

    public static int color(int res) {
        return getColor(res);
    }

    /**
     * Drawable id by name.
     */
    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int drawableId(String name) {
        return drawable(name);
    }

    public static int getDrawable(String name) {
        return drawable(name);
    }

    /**
     * Dimension id by name.
     */
    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    public static int dimenId(String name) {
        return dimen(name);
    }

    public static int getDimen(String name) {
        return dimen(name);
    }

    /**
     * Style id by name, dotted names included.
     */
    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int styleId(String name) {
        return style(name);
    }

    /**
     * Animation id by name.
     */
    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int animId(String name) {
        return anim(name);
    }

    /**
     * Array id by name.
     */
    public static int arrayId(String name) {
        return identifier(name, "array");
    }

    /**
     * The app's resources.
     */
    public static Resources resources() {
        // Throws NullPointerException before init.
        return context.getResources();
    }

    public static Resources getResources() {
        return resources();
    }

    /**
     * Convert density independent pixels to pixels.
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 1 dp at density 1.5 is 1.5,
        // which gives 2; 2 dp gives 3.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources().getDisplayMetrics()) + 0.5f);
    }
}

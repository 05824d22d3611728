// Stand-in for the JSON-to-view library's builder (the library is not served by any registry).
// It builds real views from a JSON tree and hands back the root with a filled holder as its tag.
package com.avocarrot.json2view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a view tree from JSON. Each view is one JSON object; every key but "widget" is optional:
 * <pre>
 * {
 *   "widget": "FrameLayout",         the class: a full name (com.example.MyButton) or a short
 *                                    name looked up in android.widget, then android.view
 *   "id": "btn_A",                   fills the holder field marked @DynamicViewId(id = "btn_A");
 *                                    the view gets a generated view id
 *   "width": "match_parent",         match_parent | fill_parent | wrap_content | "48dp" | "48px"
 *   "height": "wrap_content",        | "12sp" | 48 (a bare number is dp); default wrap_content
 *   "margin": "8dp",                 all four sides; "marginLeft", "marginTop", "marginRight",
 *                                    "marginBottom" set one side (over "margin")
 *   "layout_gravity": "bottom|right",place in the parent, tokens joined by '|': left, right,
 *                                    start, end, top, bottom, center, center_horizontal,
 *                                    center_vertical. In a FrameLayout or LinearLayout parent it
 *                                    is the child's gravity; in a RelativeLayout parent it becomes
 *                                    the alignParent.../center... rules
 *   "weight": 1,                     LinearLayout parent only
 *   "gravity": "center",             the view's own gravity (LinearLayout, RelativeLayout,
 *                                    TextView), same tokens
 *   "orientation": "horizontal",     LinearLayout only: horizontal | vertical
 *   "padding": "4dp",                all four sides
 *   "src": "game_btn_a",             ImageView (and ImageButton) image: a drawable, mipmap or
 *                                    colour resource name; "@drawable/x" or "@mipmap/x" too
 *   "scaleType": "fitCenter",        ImageView: matrix, fitXY, fitStart, fitCenter, fitEnd,
 *                                    center, centerCrop, centerInside
 *   "background": "#80000000",       "#RRGGBB" / "#AARRGGBB", a resource name as for "src",
 *                                    or "none" (or "@null") for no background
 *   "visibility": "gone",            visible | invisible | gone
 *   "views": [ {...}, ... ]          the children, in order (the view must be a ViewGroup)
 * }
 * </pre>
 * A view whose class cannot be made is left out with its children, and the reason is logged.
 */
public class DynamicView {
    private static final String TAG = "DynamicView";

    private DynamicView() {
    }

    /**
     * Builds the views that {@code json} describes. The root gets layout params of the kind
     * {@code parent} uses but is not added to it. The root's tag is a new instance of
     * {@code holderClass} whose {@link DynamicViewId} fields hold the views with those ids (a
     * field whose id is absent stays null). A null {@code json}, or a root that cannot be made,
     * gives an empty FrameLayout that fills the parent.
     */
    public static View createView(Context context, JSONObject json, ViewGroup parent,
            Class<?> holderClass) {
        Map<String, View> ids = new HashMap<>();
        View root = json == null ? null : build(context, json, parent, ids);
        if (root == null) {
            Log.e(TAG, json == null ? "no JSON given" : "root view could not be built");
            root = new FrameLayout(context);
            root.setLayoutParams(paramsFor(parent, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (holderClass != null) {
            root.setTag(fillHolder(holderClass, ids));
        }
        return root;
    }

    private static View build(Context context, JSONObject json, ViewGroup parent,
            Map<String, View> ids) {
        String widget = json.optString("widget", null);
        View view = instantiate(context, widget);
        if (view == null) {
            return null;
        }
        view.setLayoutParams(layoutParams(context, json, parent));
        applyProperties(context, view, json);

        String id = json.optString("id", null);
        if (id != null && !id.isEmpty()) {
            view.setId(View.generateViewId());
            if (ids.containsKey(id)) {
                Log.w(TAG, "id " + id + " used twice; the first view keeps it");
            } else {
                ids.put(id, view);
            }
        }

        JSONArray children = json.optJSONArray("views");
        if (children != null) {
            if (!(view instanceof ViewGroup)) {
                Log.w(TAG, widget + " is not a ViewGroup; its views are left out");
            } else {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < children.length(); i++) {
                    JSONObject childJson = children.optJSONObject(i);
                    if (childJson == null) {
                        Log.w(TAG, "views[" + i + "] of " + widget + " is not an object");
                        continue;
                    }
                    View child = build(context, childJson, group, ids);
                    if (child != null) {
                        group.addView(child);
                    }
                }
            }
        }
        return view;
    }

    private static View instantiate(Context context, String widget) {
        if (widget == null || widget.isEmpty()) {
            Log.e(TAG, "a view has no widget");
            return null;
        }
        Class<?> cls = findClass(widget);
        if (cls == null || !View.class.isAssignableFrom(cls)) {
            Log.e(TAG, "no view class " + widget);
            return null;
        }
        try {
            Constructor<?> constructor;
            Object[] args;
            try {
                constructor = cls.getConstructor(Context.class);
                args = new Object[] {context};
            } catch (NoSuchMethodException e) {
                constructor = cls.getConstructor(Context.class, AttributeSet.class);
                args = new Object[] {context, null};
            }
            return (View) constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "constructor of " + widget + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot make " + widget, e);
        }
        return null;
    }

    private static Class<?> findClass(String widget) {
        ClassLoader loader = DynamicView.class.getClassLoader();
        String[] names = widget.indexOf('.') >= 0 ? new String[] {widget}
                : new String[] {"android.widget." + widget, "android.view." + widget};
        for (String name : names) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }

    private static ViewGroup.LayoutParams layoutParams(Context context, JSONObject json,
            ViewGroup parent) {
        // Width, height, margins and the other keys are read as flat keys of each view object.
        // json2view itself reads a view's attributes from a "properties" array of name/type/value
        // entries, so JSON in that form gets only wrap_content sizes and no attributes here.
        int width = size(context, json.opt("width"));
        int height = size(context, json.opt("height"));
        ViewGroup.MarginLayoutParams params = paramsFor(parent, width, height);

        String layoutGravity = json.optString("layout_gravity", null);
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            if (layoutGravity != null) {
                lp.gravity = gravity(layoutGravity);
            }
            lp.weight = (float) json.optDouble("weight", 0);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            if (layoutGravity != null) {
                addRules((RelativeLayout.LayoutParams) params, layoutGravity);
            }
        } else if (params instanceof FrameLayout.LayoutParams) {
            if (layoutGravity != null) {
                ((FrameLayout.LayoutParams) params).gravity = gravity(layoutGravity);
            }
        }

        int margin = dimension(context, json.opt("margin"), 0);
        params.setMargins(dimension(context, json.opt("marginLeft"), margin),
                dimension(context, json.opt("marginTop"), margin),
                dimension(context, json.opt("marginRight"), margin),
                dimension(context, json.opt("marginBottom"), margin));
        return params;
    }

    private static ViewGroup.MarginLayoutParams paramsFor(ViewGroup parent, int width,
            int height) {
        if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(width, height);
        } else if (parent instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(width, height);
        } else if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(width, height);
        }
        return new ViewGroup.MarginLayoutParams(width, height);
    }

    private static void applyProperties(Context context, View view, JSONObject json) {
        String visibility = json.optString("visibility", null);
        if (visibility != null) {
            switch (visibility) {
                case "visible":
                    view.setVisibility(View.VISIBLE);
                    break;
                case "invisible":
                    view.setVisibility(View.INVISIBLE);
                    break;
                case "gone":
                    view.setVisibility(View.GONE);
                    break;
                default:
                    Log.w(TAG, "unknown visibility " + visibility);
            }
        }

        String background = json.optString("background", null);
        if (background != null) {
            if (background.equals("none") || background.equals("@null")) {
                view.setBackground(null);
            } else if (background.startsWith("#")) {
                try {
                    view.setBackgroundColor(Color.parseColor(background));
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "bad colour " + background);
                }
            } else {
                int res = resourceId(context, background);
                if (res != 0) {
                    view.setBackgroundResource(res);
                } else {
                    Log.w(TAG, "no resource " + background);
                }
            }
        }

        if (json.has("padding")) {
            int padding = dimension(context, json.opt("padding"), 0);
            view.setPadding(padding, padding, padding, padding);
        }

        String orientation = json.optString("orientation", null);
        if (orientation != null && view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation(orientation.equals("vertical")
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }

        String gravity = json.optString("gravity", null);
        if (gravity != null) {
            if (view instanceof LinearLayout) {
                ((LinearLayout) view).setGravity(gravity(gravity));
            } else if (view instanceof RelativeLayout) {
                ((RelativeLayout) view).setGravity(gravity(gravity));
            } else if (view instanceof TextView) {
                ((TextView) view).setGravity(gravity(gravity));
            }
        }

        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            String src = json.optString("src", null);
            if (src != null) {
                int res = resourceId(context, src);
                if (res != 0) {
                    image.setImageResource(res);
                } else {
                    Log.w(TAG, "no resource " + src);
                }
            }
            String scaleType = json.optString("scaleType", null);
            if (scaleType != null) {
                ImageView.ScaleType type = scaleType(scaleType);
                if (type != null) {
                    image.setScaleType(type);
                } else {
                    Log.w(TAG, "unknown scaleType " + scaleType);
                }
            }
        }
    }

    /** A drawable, mipmap or colour resource of the app by name, or 0. */
    private static int resourceId(Context context, String name) {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        if (name.startsWith("@")) {
            int slash = name.indexOf('/');
            if (slash > 1) {
                return res.getIdentifier(name.substring(slash + 1), name.substring(1, slash), pkg);
            }
            name = name.substring(1);
        }
        for (String type : new String[] {"drawable", "mipmap", "color"}) {
            int id = res.getIdentifier(name, type, pkg);
            if (id != 0) {
                return id;
            }
        }
        return 0;
    }

    private static ImageView.ScaleType scaleType(String name) {
        switch (name) {
            case "matrix":
                return ImageView.ScaleType.MATRIX;
            case "fitXY":
                return ImageView.ScaleType.FIT_XY;
            case "fitStart":
                return ImageView.ScaleType.FIT_START;
            case "fitCenter":
                return ImageView.ScaleType.FIT_CENTER;
            case "fitEnd":
                return ImageView.ScaleType.FIT_END;
            case "center":
                return ImageView.ScaleType.CENTER;
            case "centerCrop":
                return ImageView.ScaleType.CENTER_CROP;
            case "centerInside":
                return ImageView.ScaleType.CENTER_INSIDE;
            default:
                return null;
        }
    }

    /** A width or height: match_parent / fill_parent / wrap_content or a dimension. */
    private static int size(Context context, Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equals("match_parent") || s.equals("fill_parent")) {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (s.equals("wrap_content")) {
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        return dimension(context, value, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** "12dp", "12dip", "12sp", "12px" or a bare number (dp), in pixels; else the fallback. */
    private static int dimension(Context context, Object value, int fallback) {
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        float amount;
        if (value instanceof Number) {
            amount = ((Number) value).floatValue();
        } else {
            String s = value.toString().trim().toLowerCase();
            String number = s;
            if (s.endsWith("dip")) {
                number = s.substring(0, s.length() - 3);
            } else if (s.endsWith("dp")) {
                number = s.substring(0, s.length() - 2);
            } else if (s.endsWith("sp")) {
                unit = TypedValue.COMPLEX_UNIT_SP;
                number = s.substring(0, s.length() - 2);
            } else if (s.endsWith("px")) {
                unit = TypedValue.COMPLEX_UNIT_PX;
                number = s.substring(0, s.length() - 2);
            }
            try {
                amount = Float.parseFloat(number.trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad dimension " + value);
                return fallback;
            }
        }
        return Math.round(TypedValue.applyDimension(unit, amount,
                context.getResources().getDisplayMetrics()));
    }

    private static int gravity(String value) {
        int result = 0;
        for (String token : value.split("\\|")) {
            switch (token.trim()) {
                case "left":
                    result |= Gravity.LEFT;
                    break;
                case "right":
                    result |= Gravity.RIGHT;
                    break;
                case "start":
                    result |= Gravity.START;
                    break;
                case "end":
                    result |= Gravity.END;
                    break;
                case "top":
                    result |= Gravity.TOP;
                    break;
                case "bottom":
                    result |= Gravity.BOTTOM;
                    break;
                case "center":
                    result |= Gravity.CENTER;
                    break;
                case "center_horizontal":
                    result |= Gravity.CENTER_HORIZONTAL;
                    break;
                case "center_vertical":
                    result |= Gravity.CENTER_VERTICAL;
                    break;
                default:
                    Log.w(TAG, "unknown gravity " + token);
            }
        }
        return result;
    }

    private static void addRules(RelativeLayout.LayoutParams params, String value) {
        for (String token : value.split("\\|")) {
            switch (token.trim()) {
                case "left":
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case "right":
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case "start":
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    break;
                case "end":
                    params.addRule(RelativeLayout.ALIGN_PARENT_END);
                    break;
                case "top":
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                case "bottom":
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case "center":
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    break;
                case "center_horizontal":
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    break;
                case "center_vertical":
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                default:
                    Log.w(TAG, "unknown gravity " + token);
            }
        }
    }

    /** A new holder whose @DynamicViewId fields hold the views built with those ids. */
    private static Object fillHolder(Class<?> holderClass, Map<String, View> ids) {
        Object holder;
        try {
            Constructor<?> constructor = holderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            holder = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "cannot make holder " + holderClass.getName(), e);
            return null;
        }
        for (Class<?> cls = holderClass; cls != null && cls != Object.class;
                cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                DynamicViewId annotation = field.getAnnotation(DynamicViewId.class);
                if (annotation == null) {
                    continue;
                }
                View view = ids.get(annotation.id());
                if (view == null) {
                    continue;
                }
                if (!field.getType().isInstance(view)) {
                    Log.w(TAG, "view " + annotation.id() + " does not fit field " + field.getName());
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(holder, view);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "cannot set field " + field.getName(), e);
                }
            }
        }
        return holder;
    }
}

package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceHelper;

/**
 * The navigation bar of a page: back, title, close and the tools on its right. Its views are
 * looked up inside the view it is given ({@code m4399_nav_return}, {@code m4399_nav_title},
 * {@code m4399_nav_close}, {@code m4399_nav_tools}); a missing one is skipped.
 */
public class NavBar {

    /**
     * May be null; every look-up then finds nothing and each method does nothing.
     */
    private final View root;

    public NavBar(View root) {
        this.root = root;
    }

    private View find(String name) {
        return root == null ? null : root.findViewById(ResourceHelper.id(name));
    }

    private NavBar listen(String name, View.OnClickListener listener) {
        View view = find(name);
        if (view != null) {
            view.setOnClickListener(listener);
            // Setting any listener, null included, makes the view visible, so a hidden back or
            // close button appears.
            view.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public NavBar setTitle(CharSequence title) {
        View view = find("m4399_nav_title");
        // A title view of another type is left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setText(title);
        }
        return this;
    }

    public NavBar title(CharSequence title) {
        return setTitle(title);
    }

    public NavBar setTitle(int titleRes) {
        return setTitle(ResourceHelper.getString(titleRes));
    }

    public NavBar setTitleRes(int titleRes) {
        return setTitle(titleRes);
    }

    public NavBar setBackListener(View.OnClickListener listener) {
        return listen("m4399_nav_return", listener);
    }

    public NavBar onBack(View.OnClickListener listener) {
        return setBackListener(listener);
    }

    public NavBar setCloseListener(View.OnClickListener listener) {
        return listen("m4399_nav_close", listener);
    }

    /**
     * Inflate {@code layout} into the tools area and bind each tool's listener by its view id.
     */
    public NavBar setTools(int layout, ToolItem... tools) {
        View view = find("m4399_nav_tools");
        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;
            // Replaces earlier tools, those from addTool included.
            container.removeAllViews();
            // With attachToRoot true, inflate returns the container, so the look-ups below search
            // all of it.
            View toolsView = LayoutInflater.from(container.getContext()).inflate(layout, container, true);
            for (ToolItem tool : tools) {
                View item = toolsView.findViewById(tool.id);
                // A tool whose id is not in the layout is skipped.
                if (item != null) {
                    item.setOnClickListener(tool.listener);
                }
            }
        }
        return this;
    }

    public NavBar tools(int layout, Tool... tools) {
        // A Tool[] is a ToolItem[], so it passes straight through.
        return setTools(layout, tools);
    }

    /**
     * Inflate {@code layout} into the tools area as one tool with the listener.
     */
    public NavBar addTool(int layout, View.OnClickListener listener) {
        View view = find("m4399_nav_tools");
        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;
            // attachToRoot false returns the tool itself, with the container's layout params, for
            // its listener; it is then appended after any tools already there.
            View tool = LayoutInflater.from(container.getContext()).inflate(layout, container, false);
            tool.setOnClickListener(listener);
            container.addView(tool);
        }
        return this;
    }

    public NavBar setRightAction(int layout, View.OnClickListener listener) {
        return addTool(layout, listener);
    }

    /**
     * Lay the bar out again, after the window changed size or orientation.
     */
    public void refresh() {
        if (root != null) {
            // Only asks for a new layout pass; titles and tools stay as set.
            root.requestLayout();
        }
    }

    /**
     * One tool: a view id in the tools layout and its listener.
     */
    public static class ToolItem {
        final int id;
        final View.OnClickListener listener;

        public ToolItem(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    /**
     * The other name of {@link ToolItem}.
     */
    public static class Tool extends ToolItem {
        public Tool(int id, View.OnClickListener listener) {
            super(id, listener);
        }
    }

    /**
     * A bar with no views, for pages shown without one.
     */
    public static class EmptyNavBar extends NavBar {
        public EmptyNavBar(Context context) {
            // A FrameLayout with no children, so every look-up finds nothing.
            super(new FrameLayout(context));
        }
    }
}

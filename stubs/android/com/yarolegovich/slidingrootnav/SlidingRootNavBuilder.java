// Stand-in for SlidingRootNav's builder: puts the menu layout behind the activity's content and
// wires the toolbar's navigation button to open and close it.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlidingRootNavBuilder {
    private static final String KEY_OPENED = "slidingrootnav.opened";

    private final Activity activity;
    private Toolbar toolbar;
    private float rootViewScale = 1f;
    private int dragDistanceDp = 180;
    private boolean contentClickableWhenOpened = true;
    private Bundle savedState;
    private int menuLayout;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withToolbarMenuToggle(Toolbar toolbar) { this.toolbar = toolbar; return this; }
    public SlidingRootNavBuilder withRootViewScale(float scale) { rootViewScale = scale; return this; }
    public SlidingRootNavBuilder withDragDistance(int dp) { dragDistanceDp = dp; return this; }
    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean clickable) { contentClickableWhenOpened = clickable; return this; }
    public SlidingRootNavBuilder withSavedState(Bundle state) { savedState = state; return this; }
    public SlidingRootNavBuilder withMenuLayout(int layout) { menuLayout = layout; return this; }

    public SlidingRootNav inject() {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        View menu = LayoutInflater.from(activity).inflate(menuLayout, contentParent, false);
        float density = activity.getResources().getDisplayMetrics().density;
        final SlidingRootNav nav = new SlidingRootNav(activity, menu, content, dragDistanceDp * density,
                rootViewScale, contentClickableWhenOpened);
        contentParent.addView(nav, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (toolbar != null) {
            DrawerArrowDrawable icon = new DrawerArrowDrawable(toolbar.getContext());
            nav.setToggleIcon(icon);
            toolbar.setNavigationIcon(icon);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    nav.toggle();
                }
            });
        }
        if (savedState != null && savedState.getBoolean(KEY_OPENED)) nav.openMenu(false);
        keepStateOf(nav);
        return nav;
    }

    /** Saves the open state with the activity's state, for withSavedState after a re-creation. */
    private void keepStateOf(final SlidingRootNav nav) {
        final Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivitySaveInstanceState(Activity a, Bundle out) {
                if (a == activity) out.putBoolean(KEY_OPENED, nav.isMenuOpened());
            }

            public void onActivityDestroyed(Activity a) {
                if (a == activity) app.unregisterActivityLifecycleCallbacks(this);
            }

            public void onActivityCreated(Activity a, Bundle state) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
        });
    }
}

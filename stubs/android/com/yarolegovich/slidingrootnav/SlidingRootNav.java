// Stand-in for SlidingRootNav's nav: a layout holding the menu behind the activity's content.
// Opening slides (and scales) the content to the right to reveal the menu; closing slides it back.
package com.yarolegovich.slidingrootnav;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingRootNav extends FrameLayout {
    private final View menu;
    private final View content;
    private final float dragDistancePx;
    private final float rootViewScale;
    private final boolean contentClickableWhenOpened;
    private DrawerArrowDrawable toggleIcon;
    private boolean opened;

    SlidingRootNav(Context context, View menu, View content, float dragDistancePx, float rootViewScale,
                   boolean contentClickableWhenOpened) {
        super(context);
        this.menu = menu;
        this.content = content;
        this.dragDistancePx = dragDistancePx;
        this.rootViewScale = rootViewScale;
        this.contentClickableWhenOpened = contentClickableWhenOpened;
        addView(menu);
        addView(content);
        menu.setVisibility(INVISIBLE);
    }

    void setToggleIcon(DrawerArrowDrawable icon) {
        toggleIcon = icon;
    }

    public boolean isMenuOpened() {
        return opened;
    }

    public void closeMenu() {
        closeMenu(true);
    }

    void openMenu(boolean animated) {
        opened = true;
        menu.setVisibility(VISIBLE);
        move(dragDistancePx, rootViewScale, animated);
    }

    void closeMenu(boolean animated) {
        opened = false;
        move(0f, 1f, animated);
    }

    void toggle() {
        if (opened) closeMenu();
        else openMenu(true);
    }

    private void move(float translation, float scale, boolean animated) {
        if (toggleIcon != null) toggleIcon.setProgress(opened ? 1f : 0f);
        content.setPivotX(0f);
        content.setPivotY(content.getHeight() / 2f);
        content.animate().cancel();
        Runnable end = new Runnable() {
            public void run() {
                if (!opened) menu.setVisibility(INVISIBLE);
            }
        };
        if (animated) {
            content.animate().translationX(translation).scaleX(scale).scaleY(scale).setDuration(200).withEndAction(end);
        } else {
            content.setTranslationX(translation);
            content.setScaleX(scale);
            content.setScaleY(scale);
            end.run();
        }
    }

    /** With the menu open and the content not clickable, a touch on the content closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return blocksContent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!blocksContent(ev)) return super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) closeMenu();
        return true;
    }

    private boolean blocksContent(MotionEvent ev) {
        if (!opened || contentClickableWhenOpened) return false;
        Rect hit = new Rect();
        content.getHitRect(hit);
        return hit.contains((int) ev.getX(), (int) ev.getY());
    }
}

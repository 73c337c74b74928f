package com.lanrimex.lagurockbaratoffline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the player screens. onCreate builds the content through the setContentView() hook and
 * makes the toolbar the action bar. Once the screen's own onCreate has run, the screen gets the
 * toolbar's colour through onToolbarSwatchReady and then onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate up to a parent screen: true when one of the screen's
     * parent class names, other than its own, is an activity of this app.
     */
    public static class ParentChecker {
        /** The style (the screens pass "material") does not change the answer. */
        boolean isReachable(Activity activity, String style) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())
                        && new Intent().setClassName(activity, name).resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Called once the screen's views exist. swatchColor is the toolbar's background colour and
     * savedColor the controls' colour; -1 means none (the controls then take the toolbar theme's).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int savedColor);

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
        // Posted, so both hooks run after the screen's onCreate has inflated its views.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                View toolbar = findViewById(R.id.toolbar);
                onToolbarSwatchReady(toolbar != null && toolbar.getBackground() instanceof ColorDrawable
                        ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1, -1);
                onDelayedAdLoad();
            }
        });
    }

    /** Called once after the screen has started; the place to load a banner. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The screens end their onCreateOptionsMenu(Menu) here; the base adds no items of its own, so
     * the menu is always shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return true;
    }
}

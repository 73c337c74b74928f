package com.lanrimex.lagurockbaratoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private static final int AT_MOST_1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);

    /** A view with a 200x100 drawable whose size may not pass half of the ancestor R.id.recycler's. */
    private static AspectRatioImageView imageView(String flags) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.aspectAdjust, flags)
                        .addAttribute(R.attr.parentId, "@id/recycler")
                        .addAttribute(R.attr.widthRatio, "0.5")
                        .addAttribute(R.attr.heightRatio, "0.5")
                        .build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    /** Measures the view alone, then inside a 600x600 ancestor with id R.id.recycler. */
    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        String alone = view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
        FrameLayout parent = new FrameLayout(view.getContext());
        ancestor.addView(parent);
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return alone + " " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void bothFlagsFitTheDrawableRatioInTheBoxAndTheAncestorLimit() {
        assertEquals("1000x500 300x150", measure(imageView("adjustWidth|adjustHeight"), AT_MOST_1000, AT_MOST_1000));
    }

    @Test
    public void adjustWidthSetsTheHeightFromTheWidth() {
        // The width spec is kept; the height follows the width, limited to 300 by the ancestor.
        assertEquals("500x250 500x150", measure(imageView("adjustWidth"), exactly(500), AT_MOST_1000));
    }

    @Test
    public void adjustHeightSetsTheWidthFromTheHeight() {
        assertEquals("800x400 600x400", measure(imageView("adjustHeight"), AT_MOST_1000, exactly(400)));
    }

    /** Attached to a window where no ancestor has R.id.recycler, the walk ends at the root and the size is the view's own. */
    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheSizeAlone() {
        AspectRatioImageView view = imageView("adjustWidth|adjustHeight");
        Robolectric.setupActivity(Activity.class).setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(AT_MOST_1000, AT_MOST_1000);
        assertEquals("1000x500", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    /** A 2-column manager's list as wide as the screen, once laid out. */
    private static RecyclerView settledList() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // The list has no width when attached, so the manager waits for the first layout.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static int spanCount(RecyclerView list) {
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void largeScreenPicksTheColumnsNearestTheMaxColumnWidth() {
        // 600 px max width / 2 columns = 300 px; 1280 px lists 4 columns of 320 px.
        RecyclerView list = settledList();
        assertEquals(4, spanCount(list));
        // Attached again, as when the screen comes back from the back stack, it starts once more from 2 columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, spanCount(list));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-normal-mdpi")
    public void smallScreenKeepsTheColumnCount() {
        assertEquals(2, spanCount(settledList()));
    }
}

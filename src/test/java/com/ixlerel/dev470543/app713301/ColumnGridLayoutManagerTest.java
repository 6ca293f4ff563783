/*
 * Checks how ColumnGridLayoutManager picks its column count from the screen configuration and the
 * RecyclerView's width. columnsAtWidth builds a list whose manager starts with 2 columns, measures
 * and lays it out at an exact width and 800 px high, then attaches the manager twice; the second
 * attach must leave the count unchanged. The @Config qualifiers set the smallest width and the
 * density for each case.
 */
package com.ixlerel.dev470543.app713301;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int columnsAtWidth(int widthPx) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 2);
        list.setLayoutManager(manager);
        list.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, widthPx, 800);
        manager.onAttachedToWindow(list);
        int columns = manager.getSpanCount();
        manager.onAttachedToWindow(list);
        assertEquals("attaching again keeps the count", columns, manager.getSpanCount());
        return columns;
    }

    @Test
    @Config(qualifiers = "sw720dp-w960dp-mdpi")
    public void aTabletTakesTheColumnCountClosestToTheDesiredWidth() {
        // At mdpi one dp is one pixel, so a 1500 px wide list is split into three columns.
        assertEquals(3, columnsAtWidth(1500));
    }

    @Test
    @Config(qualifiers = "sw720dp-w960dp-hdpi")
    public void aDenserTabletMeasuresItsColumnsInPixels() {
        // At hdpi 1440 px is 960 dp, and two columns result.
        assertEquals(2, columnsAtWidth(1440));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-mdpi")
    public void aPhoneKeepsItsColumnCount() {
        // A 360 dp phone keeps the 2 given to the constructor, however wide the list is laid out.
        assertEquals(2, columnsAtWidth(1500));
    }
}

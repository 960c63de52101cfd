/*
 * ViewPager asks getCount for the number of pages, calls instantiateItem to build each TextView
 * and add it to the container, and calls destroyItem to remove it again. The TextView itself is
 * the page's key object.
 */
package com.dorvivia.sharedpremium.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page per tutorial text: the text centered in white over the page color set by Tutorial.
 */
public class TutorialAdapter extends PagerAdapter {

    private final Context context;
    private final String[] tutorial;
    private final Resources res;

    public TutorialAdapter(Context context, String[] tutorial, Resources res) {
        this.context = context;
        this.tutorial = tutorial;
        this.res = res;
    }

    @Override
    public int getCount() {
        return tutorial.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view as its key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 24 dp in pixels: on a 2.0-density screen this gives 48 px of padding per side. The cast
        // drops any fraction.
        int padding = (int) (24 * res.getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setText(tutorial[position]);
        text.setTextColor(Color.WHITE);
        // The plain float overload reads the size in sp.
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setPadding(padding, padding, padding, padding);
        container.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return text;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the TextView that instantiateItem returned for this page.
        container.removeView((View) object);
    }
}

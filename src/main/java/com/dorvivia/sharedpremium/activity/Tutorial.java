/*
 * Shows a paged tutorial whose pages come from a string-array resource, recoloring the background
 * and status bar for each page and turning the bottom button from next into done on the last page.
 * A stored first-tutorial flag is read once in onCreate into firstTutorial and decides whether the
 * skip button and the back key can leave early. Page selection, handled through the listener set
 * on the indicator, swaps the button's label and click handler. Completing the last page clears
 * the stored flag and opens MainActivity.
 */
package com.dorvivia.sharedpremium.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorvivia.sharedpremium.R;
import com.dorvivia.sharedpremium.adapter.TutorialAdapter;
import com.dorvivia.sharedpremium.utils.CirclePageIndicator;
import com.dorvivia.sharedpremium.utils.SmartPreferences;

public class Tutorial extends AppCompatActivity {
    
    private Resources res;
    private ViewPager tutorialPager;
    /**
     * Captured from preferences once in onCreate and read again by onBackPressed, so back-key
     * behavior follows the value at launch.
     */
    private boolean firstTutorial;
    private SmartPreferences smartPreferences;
    private Context context;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        
        context = this;
        
        res = getResources();
        
        smartPreferences = new SmartPreferences(context);
        
        // Colors are indexed by page position, so there must be at least as many entries as
        // tutorial pages. Entry 0 is applied up front because ViewPager does not call
        // onPageSelected for the initial page.
        final String primaryColor[] = {"#009688", "#2196F3", "#F44336", "#9C27B0", "#4CAF50", "#3F51B5", "#00BCD4", "#E91E63", "#8BC34A"};
        
        final Window window = getWindow();
        // setStatusBarColor exists only from API 21, and the system-bar-backgrounds flag must be
        // set for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(primaryColor[0]));
        }
        
        final RelativeLayout relativelayoutTutorial = (RelativeLayout) findViewById(R.id.relativelayoutTutorial);
        relativelayoutTutorial.setBackgroundColor(Color.parseColor(primaryColor[0]));
        
        tutorialPager = (ViewPager) findViewById(R.id.tutorialPager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.pageIndicator);
        Button skip = (Button) findViewById(R.id.skip);
        final Button done = (Button) findViewById(R.id.done);
        
        // first run: the tutorial cannot be skipped
        
        firstTutorial = smartPreferences.getFirstTutorial();
        
        if (firstTutorial) {
            // Blanking the text hides the label but keeps the button's place in the layout; no
            // click listener is attached in this branch.
            skip.setText("");
            skip.setClickable(false);  
        } else {
            if (skip != null) {
                skip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        }
        
        done.setText(res.getString(R.string.tutorial_next));
        
        final String tutorial[] = res.getStringArray(R.array.tutorial);
        
        TutorialAdapter adapter = new TutorialAdapter(this, tutorial, res);
        tutorialPager.setAdapter(adapter);
        
        // Moves forward one page, bounded by the page count: with 3 pages and item 2, 2+1 < 3 is
        // false, so the pager stays put.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int item = tutorialPager.getCurrentItem();
                if (item + 1 < tutorial.length) {
                    tutorialPager.setCurrentItem(item+1);
                }
            }
        });
        
        // Multiplying by density scales the radius to the screen, e.g. 4 becomes 8 at a density of
        // 2.0.
        final float density = getResources().getDisplayMetrics().density;
        pageIndicator.setFillColor(Color.parseColor("#41FFFFFF"));
        pageIndicator.setPageColor(Color.parseColor("#14FFFFFF"));
        pageIndicator.setRadius(4 * density);
        pageIndicator.setStrokeColor(Color.parseColor("#E0E0E0"));
        pageIndicator.setStrokeWidth(1);
        
        // The indicator is bound to the pager before its page-change listener is set.
        pageIndicator.setViewPager(tutorialPager);
        
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageSelected(int position) {
                
                relativelayoutTutorial.setBackgroundColor(Color.parseColor(primaryColor[position]));
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(Color.parseColor(primaryColor[position]));
                } 
                
                // Every selection replaces the done listener, so only the last page's handler
                // completes the tutorial, and swiping back from the last page restores the
                // next-page handler.
                if (position == tutorial.length-1) {
                    done.setText(res.getString(R.string.tutorial_done));
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the flag before leaving lets later runs skip the tutorial;
                            // the slide animation applies to the switch into MainActivity.
                            smartPreferences.updateFirstTutorial(false);
                            finish();
                            Intent mainActivity = new Intent(context, MainActivity.class);
                            startActivity(mainActivity);
                            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    });
                } else {
                    done.setText(res.getString(R.string.tutorial_next));
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int item = tutorialPager.getCurrentItem();
                            if (item + 1 < tutorial.length) {
                                tutorialPager.setCurrentItem(item+1);
                            }
                        }
                    });
                }
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        
    }
    
    @Override
    public void onBackPressed() {
        // On the first run, back only shows a notice and the activity stays open.
        if (firstTutorial) {
            Toast.makeText(this, res.getString(R.string.tutorial_notif), Toast.LENGTH_LONG).show();
        } else {
            finish();
        }
    }
}

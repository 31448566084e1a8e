/*
 * Home screen that shows a grid of eight website shortcuts, a search entry and a navigation bar.
 * onCreate sets the layout, hides the status and action bars, then fills three parallel arrays
 * from resources before building the views. Those arrays feed the grid adapter and its click
 * listener. Tapping a cell starts BrowserActivity with that cell's URL, and tapping the search
 * text starts it with an empty one.
 */
package com.evrovan.lightreader.temp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.base.BaseActivity;

/**
 * 首页：网站入口宫格
 */
public class MainActivity extends BaseActivity {

    /**
     * Parallel arrays indexed by grid position. Names and URLs come straight from string-array
     * resources, while the logo array holds drawable ids resolved from the names in
     * temp_website_resource.
     */
    private String[] mWebsiteName;
    private String[] mWebsiteUrl;
    private int[] mWebsiteLogo;

    public static void goActivity(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_main);
        hideStatusBar();
        // initData must run before initView, because the grid adapter and its click listener index
        // the three arrays that initData fills.
        initData();
        initView();
    }

    private void initData() {
        Resources resources = getResources();
        mWebsiteName = resources.getStringArray(R.array.temp_website_name);
        mWebsiteUrl = resources.getStringArray(R.array.temp_website_url);
        String[] logoNames = resources.getStringArray(R.array.temp_website_resource);
        mWebsiteLogo = new int[8];
        for (int i = 0; i < logoNames.length; i++) {
            // getIdentifier looks up a drawable by name in this package and yields 0 when no
            // drawable has that name, so an unknown name leaves a 0 id in that cell.
            mWebsiteLogo[i] = resources.getIdentifier(logoNames[i], "drawable", getPackageName());
        }
    }

    private void initView() {
        initNavigationBar();
        initWebsiteGrid();
        findViewById(R.id.temp_tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search entry passes an empty URL, while grid cells pass their own URL from
                // mWebsiteUrl.
                BrowserActivity.goActivity(MainActivity.this, "");
            }
        });
    }

    private void initWebsiteGrid() {
        GridView gridView = (GridView) findViewById(R.id.temp_gv_website);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position equals the cell index, so cell n opens mWebsiteUrl[n].
                BrowserActivity.goActivity(MainActivity.this, mWebsiteUrl[position]);
            }
        });
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The count is fixed at eight, so positions 0 to 7 index all three arrays, and
                // each array must hold at least eight entries.
                return 8;
            }

            @Override
            public Object getItem(int position) {
                // No item object and a zero id are reported; the click listener looks the URL up
                // by position instead.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflated with attachToRoot false so that the GridView adds the returned view
                // itself.
                View view = getLayoutInflater().inflate(R.layout.item_website, parent, false);
                ImageView logo = (ImageView) view.findViewById(R.id.iv_website_logo);
                TextView name = (TextView) view.findViewById(R.id.tv_website_name);
                logo.setImageResource(mWebsiteLogo[position]);
                name.setText(mWebsiteName[position]);
                return view;
            }
        });
    }

    private void initNavigationBar() {
        ImageView back = (ImageView) findViewById(R.id.iv_navigation_back);
        ImageView foward = (ImageView) findViewById(R.id.iv_navigation_forward);
        ImageView home = (ImageView) findViewById(R.id.iv_navigation_home);
        // On this screen back and forward show their disabled images and home shows its normal
        // image; no click handlers are set here.
        back.setImageResource(R.drawable.navigation_back_disabled);
        foward.setImageResource(R.drawable.navigation_forward_disabled);
        home.setImageResource(R.drawable.navigation_home_normal);
    }

    private void hideStatusBar() {
        // setStatusBarColor exists from API 21, so older devices skip the transparent layout under
        // the status bar but still lose the action bar below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = getWindow().getDecorView();
            // These flags let the content draw under the status bar while the insets stay stable;
            // the transparent color then lets the content show through.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}

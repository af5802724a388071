/*
 * Checks WebViewActivity built from an intent carrying "url" and an optional "title" extra. The
 * web view must load that URL, the action bar must show the title, and the home (up) item must
 * finish the screen. A second test adds a fragment with no view that asks for an options menu and
 * records the ids of clicked items. It shows that the activity passes a menu click on to its
 * fragments.
 */
package com.lorvitec.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.lorvitec.core.R;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** The page of "url" is shown under the "title"; back (the up button) closes. */
    @Test
    public void showsThePageUnderItsTitleAndBackCloses() throws Exception {
        TestSupport.freshDevice();
        TestSupport.startApp();
        // TestSupport.launch starts the activity with these extras, and the URL must reach
        // ShadowWebView.getLastLoadedUrl unchanged.
        WebViewActivity web = TestSupport.launch(WebViewActivity.class,
                new Intent().putExtra("url", "http://files.example/terms.html").putExtra("title", "Terms"));
        ShadowWebView page = Shadow.extract(web.findViewById(R.id.webView));
        assertEquals("http://files.example/terms.html", page.getLastLoadedUrl());
        assertEquals("Terms", web.getSupportActionBar().getTitle());

        TestSupport.shadow(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }

    /**
     * A fragment with no view that records every menu item id it receives; returning true marks
     * the item as handled.
     */
    public static class MenuFragment extends Fragment {
        final List<Integer> picked = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment manager only sends options-menu callbacks to fragments that called
            // setHasOptionsMenu(true); without this call, picked would stay empty.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            picked.add(item.getItemId());
            return true;
        }
    }

    /** A menu item a fragment of the screen put in reaches that fragment. */
    @Test
    public void aFragmentsMenuItemReachesTheFragment() throws Exception {
        TestSupport.freshDevice();
        TestSupport.startApp();
        WebViewActivity web = TestSupport.launch(WebViewActivity.class, new Intent().putExtra("url", "http://files.example/terms.html"));
        MenuFragment fragment = new MenuFragment();
        // commitNow attaches the fragment synchronously, so it is in place before the menu click
        // below.
        web.getSupportFragmentManager().beginTransaction().add(fragment, "menu").commitNow();

        TestSupport.shadow(web).clickMenuItem(R.id.action_item0);
        // Comparing the list's string form checks both that the fragment got the click and that it
        // got it exactly once.
        assertEquals("[" + R.id.action_item0 + "]", fragment.picked.toString());
    }
}

package com.lorvitec.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorvitec.core.R;
import com.lorvitec.paymovie.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** The page of "url" is shown under the "title"; back (the up button) closes. */
    @Test
    public void showsThePageUnderItsTitleAndBackCloses() throws Exception {
        TestSupport.freshDevice();
        TestSupport.startApp();
        WebViewActivity web = TestSupport.launch(WebViewActivity.class,
                new Intent().putExtra("url", "http://files.example/terms.html").putExtra("title", "Terms"));
        ShadowWebView page = Shadow.extract(web.findViewById(R.id.webView));
        assertEquals("http://files.example/terms.html", page.getLastLoadedUrl());
        assertEquals("Terms", web.getSupportActionBar().getTitle());

        TestSupport.shadow(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }
}

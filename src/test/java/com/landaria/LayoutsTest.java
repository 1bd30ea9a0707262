/*
 * Inflates each layout under AppTheme and checks through find that every listed id exists and is
 * an instance of the class given. webviewFragment checks the set of views shared by four web view
 * fragment layouts. View stubs in a_main are inflated one by one to check both what they produce
 * and the id that view ends up with in the tree. The single test keeps no state between layouts.
 */
package com.landaria;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.RippleDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.*;

import androidx.cardview.widget.CardView;
import androidx.test.core.app.ApplicationProvider;

import com.landaria.R;
import com.landaria.ui.customviews.*;
import com.landaria.ui.topbar.TopBar;
import com.landaria.webview.SlideWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/** Each layout the code inflates, with the app's theme, holds the views the code looks up, of the classes it casts them to. */
public class LayoutsTest {

    /**
     * The parent supplies layout params for the root's layout_* attributes, while attachToRoot
     * false keeps the view detached.
     */
    private View inflate(Context ctx, int layout) {
        FrameLayout parent = new FrameLayout(ctx);
        return LayoutInflater.from(ctx).inflate(layout, parent, false);
    }

    /**
     * Fails with the id's entry name when the view is missing, and with the actual class when it
     * has the wrong type. For example, a plain WebView under R.id.webview fails with "webview is
     * class ...". On success it returns the view cast to type.
     */
    private <T> T find(View root, int id, Class<T> type) {
        View v = root.findViewById(id);
        assertNotNull("missing id " + root.getResources().getResourceEntryName(id), v);
        assertTrue(root.getResources().getResourceEntryName(id) + " is " + v.getClass(), type.isInstance(v));
        return type.cast(v);
    }

    /**
     * progress_background is looked up once from the top bar and once from loading_link_container.
     * Since findViewById searches only within the given subtree, each container must hold its own.
     */
    private void webviewFragment(Context ctx, int layout) {
        View v = inflate(ctx, layout);
        TopBar tb = find(v, R.id.topbar, TopBar.class);
        find(tb, R.id.topbar_logo, ImageView.class);
        find(tb, R.id.topbar_loading_container, FrameLayout.class);
        find(tb, R.id.topbar_progress_overlay, FrameLayout.class);
        find(tb, R.id.progress_background, ImageView.class);
        find(v, R.id.webview, SlideWebView.class);
        find(v, R.id.swipe_to_refresh_container, SwipeToRefreshView.class);
        find(v, R.id.fullscreen, RelativeLayout.class);
        View overlay = find(v, R.id.page_unavailable_overlay_content_view, PageUnavailableOverlayView.class);
        find(overlay, R.id.page_unavailable_overlay_label, TextView.class);
        find(overlay, R.id.page_unavailable_overlay_try_again_card, CardView.class);
        find(overlay, R.id.page_unavailable_overlay_try_send_email_card, CardView.class);
        find(overlay, R.id.page_unavailable_overlay_try_again_btn, TextView.class);
        find(overlay, R.id.page_unavailable_overlay_send_email_btn, TextView.class);
        View link = find(v, R.id.loading_link_container, FrameLayout.class);
        find(link, R.id.progress_background, ImageView.class);
        find(v, R.id.progress_overlay, FrameLayout.class);
        // The link loading container starts hidden.
        assertEquals(View.GONE, link.getVisibility());
    }

    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() {
        // Wrapping the application context in AppTheme makes theme attributes referenced by the
        // layouts resolve as they do in the app.
        Context ctx = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);
        webviewFragment(ctx, R.layout.tab_content_webview);
        webviewFragment(ctx, R.layout.f_link_webview);
        webviewFragment(ctx, R.layout.f_login);
        webviewFragment(ctx, R.layout.f_preloading_webview);

        View s = inflate(ctx, R.layout.f_splashscreen);
        SlideProgressBar pb = find(s, R.id.splashscreen_progress_bar, SlideProgressBar.class);
        // These checks show the layout itself supplies the drawables, since nothing is set in code
        // here.
        assertNotNull(pb.getProgressDrawable());
        find(s, R.id.page_unavailable_overlay_content_view, PageUnavailableOverlayView.class);
        find(s, R.id.splashscreen_text, TextView.class);
        assertNotNull(find(s, R.id.splashscreen_bg, ImageView.class).getDrawable());
        assertNotNull(find(s, R.id.splashscreen_logo, ImageView.class).getDrawable());

        View d = inflate(ctx, R.layout.demo_config_input);
        find(d, R.id.demo_config_input_edittext, EditText.class);
        View l = inflate(ctx, R.layout.loading_dialog);
        assertNotNull(find(l, R.id.progressBar, ProgressBar.class).getIndeterminateDrawable());

        View la = inflate(ctx, R.layout.a_launcher);
        find(la, R.id.a_launcher_frag_container, FrameLayout.class);
        find(la, R.id.f_configuration_selection_screen_container, FrameLayout.class);

        View pd = inflate(ctx, R.layout.a_push_details);
        find(pd, R.id.a_push_details_title, TextView.class);
        find(pd, R.id.a_push_details_image, ImageView.class);
        find(pd, R.id.a_push_details_description, TextView.class);
        find(pd, R.id.a_push_details_date, TextView.class);
        find(pd, R.id.topbar, TopBar.class);
        find(pd, R.id.topbar_logo, ImageView.class);

        View al = inflate(ctx, R.layout.a_links);
        for (int id : new int[]{R.id.a_link_splashscreen_frag_container, R.id.a_link_settings_container, R.id.a_link_fragment_container, R.id.f_login_container, R.id.f_welcome_screen_container})
            find(al, id, FrameLayout.class);
        find(al, R.id.share_overlay_content_view, View.class);
        find(al, R.id.backButton, Button.class);
        // The back button's params must be RelativeLayout.LayoutParams, so code that reads them as
        // that class works.
        assertTrue(al.findViewById(R.id.backButton).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        SlidingMessageBanner mb = find(al, R.id.message_banner, SlidingMessageBanner.class);
        find(mb, R.id.message_banner_text, TextView.class);

        View m = inflate(ctx, R.layout.a_main);
        for (int id : new int[]{R.id.splashscreen_frag_container, R.id.a_link_fragment_container2, R.id.a_main_settings_container, R.id.f_login_container, R.id.f_welcome_screen_container})
            find(m, id, FrameLayout.class);
        find(m, R.id.backButton, Button.class);
        find(m, R.id.share_overlay_content_view, View.class);
        find(m, R.id.message_banner, SlidingMessageBanner.class);
        // ViewStub.inflate replaces the stub in m and returns the inflated view, whose id must be
        // preloading_frag_container.
        View pre = ((ViewStub) m.findViewById(R.id.preloading_viewstub)).inflate();
        assertEquals(R.id.preloading_frag_container, pre.getId());
        // The tab bar stub is inflated first, because the tab item stubs live inside the bar it
        // produces.
        View bar = ((ViewStub) m.findViewById(R.id.tabbar_viewstub)).inflate();
        find(bar, R.id.tab_bar_top_separator, View.class);
        find(bar, R.id.tab_bar_inner_container, LinearLayout.class);
        // Each row holds the item stub in the bar, the content stub in a_main, and the id the
        // inflated content must carry.
        int[][] pairs = {
            {R.id.tabbar_item_home_viewstub, R.id.tabbar_content_first_viewstub, R.id.tabbar_content_first},
            {R.id.tabbar_item_second_viewstub, R.id.tabbar_content_second_viewstub, R.id.tabbar_content_second},
            {R.id.tabbar_item_third_viewstub, R.id.tabbar_content_third_viewstub, R.id.tabbar_content_third},
            {R.id.tabbar_item_fourth_viewstub, R.id.tabbar_content_fourth_viewstub, R.id.tabbar_content_fourth},
            {R.id.tabbar_item_alerts_viewstub, R.id.tabbar_content_alerts_viewstub, R.id.tabbar_content_alerts},
            {R.id.tabbar_item_linking_viewstub, R.id.tabbar_content_linking_viewstub, R.id.tabbar_content_linking}};
        for (int[] p : pairs) {
            // Item stubs are looked up in the bar, and content stubs in the main layout.
            View item = ((ViewStub) bar.findViewById(p[0])).inflate();
            find(item, R.id.tab_bar_item_icon_tv, TextView.class);
            find(item, R.id.tab_bar_item_icon_iv, TintableImageView.class);
            find(item, R.id.tab_bar_item_label, TextView.class);
            find(item, R.id.badge, TextView.class);
            // The item background must be a ripple.
            assertTrue(item.getBackground() instanceof RippleDrawable);
            View content = ((ViewStub) m.findViewById(p[1])).inflate();
            assertEquals(p[2], content.getId());
            assertTrue(content instanceof FrameLayout);
            // assertSame checks that a lookup by the new id from the main root returns this
            // inflated view, so the stub was replaced in place.
            assertSame(content, m.findViewById(p[2]));
        }

    }
}

/*
 * Robolectric tests fix AppHelper's number formatting, the names and order of the form fields
 * getApiRequest builds, click forwarding around interstitial ads and image URL joining, plus
 * DisplayHelper's first-launch defaults. Each test builds its own helper from the Robolectric
 * application. The interstitial test changes AppConfig's static ad settings and restores them in
 * finally.
 */
package com.prisanex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    /**
     * Values are rounded to one decimal and trailing ".0" is dropped. 999.9 shows 999 because no
     * decimals appear below 1000, while 999.95 rounds to 1000 and becomes 1K. Likewise 999_949
     * gives 999.9K but 999_950 becomes 1M. 2e12 stays 2000B because B is the largest suffix.
     */
    @Test
    public void formatNumberMovesToTheNextSuffixOnlyWhenTheRoundedValueWould() {
        AppHelper helper = new AppHelper(RuntimeEnvironment.getApplication());
        double[] numbers = {0, 999, 999.9, 999.95, 1500, 999_949, 999_950, 2_000_000, 1.5e9, 2e12};
        String[] texts = {"0", "999", "999", "1K", "1.5K", "999.9K", "1M", "2M", "1.5B", "2000B"};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(texts[i], helper.formatNumber(numbers[i]));
        }
    }

    /**
     * Each positional argument lands under a fixed key in this order, so callers must fill every
     * slot in place; page is sent as text.
     */
    @Test
    public void getApiRequestSendsEveryKeyWithItsSlotsValue() {
        FormBody body = (FormBody) new AppHelper(RuntimeEnvironment.getApplication()).getApiRequest("get_latest", 3, "i", "t", "x",
                "q", "p", "4", "n", "e", "w", "ph", "u", "gif");
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < body.size(); i++) pairs.add(body.name(i) + "=" + body.value(i));
        assertEquals(Arrays.asList("method_name=get_latest", "page=3", "id=i", "type=t", "extra=x", "search_text=q", "post_id=p",
                "rate=4", "name=n", "email=e", "password=w", "phone=ph", "user_id=u", "post_type=gif"), pairs);
    }

    /**
     * With interstitials on every 2nd click, the fake ad never loads. Each of the four clicks must
     * still reach the listener once the main looper has run the posted load failure.
     */
    @Test
    public void handleItemClickPassesEveryClickOnWhenNoInterstitialFills() {
        List<String> clicks = new ArrayList<>();
        AppHelper helper = new AppHelper(RuntimeEnvironment.getApplication(), (position, type) -> clicks.add(position + type));
        helper.handleItemClick(0, "Portrait");
        AppConfig.isInterstitialAd = true;
        AppConfig.interstitialAdClickCount = 2;
        try {
            for (int i = 1; i <= 4; i++) {
                helper.handleItemClick(i, "gif");
                // Idling the main looper delivers the posted onAdFailedToLoad before the next
                // click.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            AppConfig.isInterstitialAd = false;
            AppConfig.interstitialAdClickCount = 5;
        }
        assertEquals(Arrays.asList("0Portrait", "1gif", "2gif", "3gif", "4gif"), clicks);
    }

    @Test
    public void getImageUrlJoinsBareNamesToTheImageBase() {
        AppHelper helper = new AppHelper(RuntimeEnvironment.getApplication());
        // An empty name stays empty, a bare file name gets imageBaseUrl prepended, and http or
        // https URLs pass through unchanged, whatever the type argument.
        assertEquals("", helper.getImageUrl("", "Portrait"));
        assertEquals(AppConfig.imageBaseUrl + "logo.png", helper.getImageUrl("logo.png", "Portrait"));
        assertEquals("http://h/a.png", helper.getImageUrl("http://h/a.png", "gif"));
        assertEquals("https://h/a.png", helper.getImageUrl("https://h/a.png", "gif"));
    }

    /**
     * On a fresh application, the first-launch flag is true and the wall type is Portrait.
     */
    @Test
    public void displayHelperStartsAsAFirstLaunchShowingPortrait() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new DisplayHelper(app).getIsFirst());
        assertEquals("Portrait", new DisplayHelper(app).getWallType());
    }
}

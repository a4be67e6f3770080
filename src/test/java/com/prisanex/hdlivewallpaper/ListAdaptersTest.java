/*
 * Unit-tests list adapters and the endless scroll listener on plain data, with no activity. It
 * covers WallpaperAdapter2's extra rows and position mapping, CategoryAdapter's case-insensitive
 * filter, and ColorAdapter's selection string. It also covers when EndlessScrollListener asks for
 * another page, using a GridLayoutManager whose item count and last visible position the test sets
 * directly.
 */
package com.prisanex.hdlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisanex.utils.EndlessScrollListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.CategoryAdapter;
import app.adapter.ColorAdapter;
import app.adapter.WallpaperAdapter2;
import app.remote.items.Category;
import app.remote.items.ColorTag;
import app.remote.items.Wallpaper;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wallpaperGridHasAFooterAdSlotsAndMapsPositionsPastThem() {
        Wallpaper a = StandIn.wallpaper("1", "Nature", "Portrait", "1", "");
        Wallpaper b = StandIn.wallpaper("2", "City", "Portrait", "1", "");
        Wallpaper c = StandIn.wallpaper("3", "Space", "Portrait", "1", "");
        // The null entry is an ad slot; four entries plus a footer row make five items.
        WallpaperAdapter2 grid = new WallpaperAdapter2(app, "Portrait", new ArrayList<>(Arrays.asList(a, b, null, c)), p -> { });
        assertEquals(5, grid.getItemCount());
        // View types: 1 for a wallpaper, 1002 for the null ad slot, -1 for the footer at position
        // 4.
        assertEquals(1, grid.getItemViewType(1));
        assertEquals(1002, grid.getItemViewType(2));
        assertEquals(-1, grid.getItemViewType(4));
        assertTrue(grid.isLoadingRow(4));
        // getIndexOf maps adapter position 3, wallpaper c after the ad slot, to its index 2 in the
        // list without the null.
        assertEquals(2, grid.getIndexOf(3, new ArrayList<>(Arrays.asList(a, b, c))));
    }

    @Test
    public void categoryFilterIgnoresCaseAndAnEmptyQueryBringsAllBack() throws Exception {
        CategoryAdapter categories = new CategoryAdapter(app, new ArrayList<>(Arrays.asList(new Category("1", "Nature", "", "", "6"),
                new Category("2", "City", "", "", "6"), new Category("3", "Abstract", "", "", "6"), new Category("4", "Space", "", "", "6"))));
        // AC matches, ignoring case, Abstract and Space but not Nature or City, giving 2. The
        // filter publishes later, hence waitFor.
        categories.getFilter().filter("AC");
        StandIn.waitFor(() -> categories.getItemCount() == 2);
        categories.getFilter().filter("");
        StandIn.waitFor(() -> categories.getItemCount() == 4);
        // The cleared filter restores the original order, so position 1 is City, id 2.
        assertEquals("2", categories.getCategoryId(1));
    }

    @Test
    public void colourSelectionTogglesAndListsIdsInListOrder() {
        ColorAdapter colors = new ColorAdapter(app, new ArrayList<>(Arrays.asList(new ColorTag("1", "Red", "#E53935"),
                new ColorTag("2", "Blue", "#1E88E5"), new ColorTag("3", "Green", "#43A047"))));
        assertEquals("", colors.getSelectedColorIds());
        // Toggle order does not matter: ids come out comma-joined in list order, 1 before 3, and
        // toggling index 2 again drops 3.
        colors.toggleColor(2);
        colors.toggleColor(0);
        assertEquals("1,3", colors.getSelectedColorIds());
        colors.toggleColor(2);
        assertEquals("1", colors.getSelectedColorIds());
    }

    @Test
    public void endlessScrollAsksOncePerNewTotalNearTheEnd() {
        // The arrays let the overridden layout methods read values the test changes between calls.
        int[] total = {10}, last = {9};
        GridLayoutManager layout = new GridLayoutManager(app, 3) {
            @Override
            public int getItemCount() {
                return total[0];
            }

            @Override
            public int findLastVisibleItemPosition() {
                return last[0];
            }
        };
        List<String> asked = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(layout) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                asked.add(page + ":" + totalItemsCount);
            }
        };
        RecyclerView list = new RecyclerView(app);
        // A call with dy 0 asks nothing, even at item 9 of 10.
        listener.onScrolled(list, 0, 0);
        // At item 9 of 10 page 2 is asked once for total 10; the repeat call at the same total
        // asks nothing more.
        listener.onScrolled(list, 0, 5);
        listener.onScrolled(list, 0, 5);
        total[0] = 20;
        last[0] = 14;
        // At item 14 of 20 nothing is asked; at 15 of 20 page 3 is asked for total 20.
        listener.onScrolled(list, 0, 5);
        last[0] = 15;
        listener.onScrolled(list, 0, 5);
        // a reload from the start makes the list shorter
        total[0] = 4;
        last[0] = 3;
        // The total falling from 20 to 4 restarts the count, so page 2 is asked again for total 4.
        listener.onScrolled(list, 0, 5);
        assertEquals(Arrays.asList("2:10", "3:20", "2:4"), asked);
    }
}

// Stand-in for a support-library class that no published version holds under this name: starts
// and stops a menu item's refresh spinner through the item's action view.
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    /** Stop: the item shows its icon or title again. */
    public static void a(MenuItem item)
    {
        item.setActionView(null);
    }

    /** Start: the item shows an indeterminate progress bar. */
    public static void b(MenuItem item)
    {
        item.setActionView(com.pelnoro.suara.burung.tekukur.pikat.mp3.R.layout.refresh_progress);
    }
}

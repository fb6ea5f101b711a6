// Stand-in for a support-library class that no published version holds under this name. It
// hands on to the real ContextCompat.
package android.support.v4.content;

import android.content.Context;

public class a_2
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}

// Stand-in for a support-library class that no published version holds under this name: an
// AlertDialog builder. It hands every call on to appcompat's own AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
    /** The builder's parameters: a is the Context, f the title. */
    public static class Params
    {
        public final Context a;
        public CharSequence f;

        Params(Context context)
        {
            a = context;
        }
    }

    public static class a
    {
        public final Params a;
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            a = new Params(context);
            builder = new AlertDialog.Builder(context);
        }

        /** Content view */
        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        /** Positive button */
        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button */
        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Message */
        public a b(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        /** Create */
        public AlertDialog a()
        {
            builder.setTitle(a.f);
            return builder.create();
        }
    }
}

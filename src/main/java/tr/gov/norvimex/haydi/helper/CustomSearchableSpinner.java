/*
 * Adds only a public static flag, tapLocked, to the base spinner. Being static, it is shared by
 * every instance in the process.
 */
package tr.gov.norvimex.haydi.helper;

import android.content.Context;
import android.util.AttributeSet;

import app.SearchableSpinner;

/**
 * The concrete SearchableSpinner that layouts inflate.
 */
public class CustomSearchableSpinner extends SearchableSpinner
{
    public static boolean tapLocked = false;

    public CustomSearchableSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}

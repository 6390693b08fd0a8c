package res;

import tr.gov.norvimex.haydi.R;

/**
 * The app's styleables, declared in res/values/attrs.xml.
 */
public final class StyleableAttrs
{
    /** Index 0 is hintText, the prompt that SearchableSpinner shows until the first pick. */
    public static final int[] searchableSpinner = R.styleable.SearchableSpinner;
}

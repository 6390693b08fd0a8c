/*
 * Replaces the spinner's dropdown with a searchable dialog that opens when the user lifts a finger
 * on the spinner. When a hint text is set, a one-item adapter holding the hint is shown, and the
 * spinner reports no selection until the first pick. The caller's real adapter is kept aside and
 * swapped in once the user has picked. On each tap, the real adapter's items are copied into a
 * list that the dialog shares, and the dialog's pick callback selects the chosen item.
 */
package app;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import tr.gov.norvimex.haydi.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchableSpinner extends AppCompatSpinner implements View.OnTouchListener,
        SearchDialogFragment.OnItemPickedListener {

    private SearchDialogFragment searchDialog;
    /**
     * The same list instance is given to the dialog in init, so refilling it in onTouch changes
     * what the dialog lists.
     */
    private List items;
    private Context context;
    private String prompt;
    /**
     * Stays false until the first pick. While it is false and a prompt exists, the placeholder is
     * shown and no selection is reported.
     */
    private boolean initialized;
    private ArrayAdapter originalAdapter;
    /**
     * A one-shot flag: the next setAdapter shows its argument without storing it as
     * originalAdapter, then clears itself.
     */
    private boolean skipAdapterSet;

    public SearchableSpinner(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchableSpinner);
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {

                // hintText is read as the prompt text. Other attributes are ignored.
                case R.styleable.SearchableSpinner_hintText:
                    prompt = a.getString(attr);
                    break;
            }
        }

        a.recycle();
        init();
    }

    private void init() {
        items = new ArrayList();
        searchDialog = SearchDialogFragment.newInstance(items);
        searchDialog.setOnItemPickedListener(this);
        setOnTouchListener(this);

        // May be null at this point. onTouch opens the dialog only once an adapter has been set.
        originalAdapter = (ArrayAdapter) getAdapter();

        if (!TextUtils.isEmpty(prompt)) {
            ArrayAdapter adapter = new ArrayAdapter(context,
                    android.R.layout.simple_list_item_1, new String[]{prompt});
            skipAdapterSet = true; // show the prompt adapter without replacing originalAdapter
            setAdapter(adapter);
        }

    }

    /**
     * Walks the chain of base contexts until it finds an Activity, and returns null if there is
     * none.
     */
    private Activity findActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    @Override
    public void onItemPicked(Object item, int position) {

        // indexOf uses equals, so an item missing from the list gives -1. Before the first pick
        // this selection applies to the placeholder, so it is repeated after the real adapter is
        // swapped in.
        setSelection(items.indexOf(item));

        if (!initialized) {
            initialized = true;
            setAdapter(originalAdapter);
            setSelection(items.indexOf(item));
        }

    }

    @Override
    public Object getSelectedItem() {

        // Hides the placeholder row so callers see no selection, matching the -1 position below.
        if (!TextUtils.isEmpty(prompt) && !initialized) {
            return null;
        }
        return super.getSelectedItem();
    }

    @Override
    public int getSelectedItemPosition() {

        if (!TextUtils.isEmpty(prompt) && !initialized) {
            return -1;
        }
        return super.getSelectedItemPosition();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on ACTION_UP. Returning true for every event consumes all touches, so the
        // built-in dropdown never opens.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (originalAdapter != null) {
                // Copies the items on every tap, so adapter changes made after setup appear in the
                // dialog.
                items.clear();
                for (int i = 0; i < originalAdapter.getCount(); i++) {
                    items.add(originalAdapter.getItem(i));
                }

                // Requires the spinner's context to wrap an Activity whose fragment manager can
                // host the dialog.
                FragmentManager fm = findActivity(context).getFragmentManager();
                searchDialog.show(fm, "TAG");
            }
        }

        return true;
    }

    public void setOnSearchTextChangedListener(SearchDialogFragment.OnSearchTextChangedListener listener) {
        searchDialog.setOnSearchTextChangedListener(listener);
    }

    public void setPositiveButton(String okText) {
        searchDialog.setPositiveButton(okText);
    }

    public void setTitle(String title) {
        searchDialog.setTitle(title);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {

        // Example: with prompt "Select", setAdapter(cities) stores cities but shows "Select". The
        // first pick calls setAdapter(originalAdapter), which now shows cities because initialized
        // is true.
        if(!skipAdapterSet) {
            originalAdapter = (ArrayAdapter) adapter;
            if (!TextUtils.isEmpty(prompt) && !initialized) {
                super.setAdapter(new ArrayAdapter(
                        context, android.R.layout.simple_list_item_1, new String[]{prompt}));
            } else {
                super.setAdapter(adapter);
            }
        } else {
            skipAdapterSet = false;
            super.setAdapter(adapter);
        }
    }

}

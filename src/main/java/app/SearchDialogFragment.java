/*
 * Builds a dialog entirely in code: a search field above a list, both bound to one ArrayAdapter
 * over the list given to newInstance. Typing runs the adapter's filter and then tells the optional
 * text listener. Tapping a row hands that row's item to the pick listener and closes the dialog.
 * Title, button text and listeners are plain fields, so they must be set on the instance before
 * onCreateDialog runs, and they are lost if the framework recreates the fragment from its empty
 * constructor.
 */
package app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

/**
 * The search list SearchableSpinner opens. It shows the list it was made with, filters it by the
 * typed text, and hands the picked item to OnItemPickedListener.
 */
public class SearchDialogFragment extends DialogFragment
{
    /**
     * The adapter is built over this same list each time the dialog is made, so whatever the
     * caller put into it beforehand is what shows.
     */
    private List items;
    private String title;
    private String positiveButton;
    /**
     * Must be set before a row is tapped, because the click handler calls it without a null check.
     */
    private OnItemPickedListener onItemPickedListener;
    /**
     * Optional; afterTextChanged skips it when null.
     */
    private OnSearchTextChangedListener onSearchTextChangedListener;

    public interface OnItemPickedListener
    {
        void onItemPicked(Object item, int position);
    }

    public interface OnSearchTextChangedListener
    {
        void onSearchTextChanged(String text);
    }

    /**
     * The list is kept, not copied, so the spinner can refill it before each show.
     */
    public static SearchDialogFragment newInstance(List items)
    {
        SearchDialogFragment fragment = new SearchDialogFragment();
        fragment.items = items;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // One adapter both shows and filters the rows, so the clicked position always indexes the
        // rows on screen.
        final ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, items);

        EditText searchEdit = new EditText(getActivity());
        searchEdit.setHint("Ara");
        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // ArrayAdapter filters off the main thread and republishes its rows when done, so
                // the listener below receives the typed text before the list has changed.
                adapter.getFilter().filter(s);
                if (onSearchTextChangedListener != null)
                    onSearchTextChangedListener.onSearchTextChanged(s.toString());
            }
        });

        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        // The position is the one in the filtered list, so the item itself is handed on.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onItemPickedListener.onItemPicked(adapter.getItem(position), position);
            // Closing right after the callback allows at most one pick per opening.
            dismiss();
        });

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(searchEdit);
        layout.addView(listView);

        // The positive button only closes the dialog, so leaving without tapping a row reports no
        // pick.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positiveButton, (dialog, which) -> dismiss())
                .create();
    }

    public void setOnItemPickedListener(OnItemPickedListener onItemPickedListener)
    {
        this.onItemPickedListener = onItemPickedListener;
    }

    public void setOnSearchTextChangedListener(OnSearchTextChangedListener onSearchTextChangedListener)
    {
        this.onSearchTextChangedListener = onSearchTextChangedListener;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setPositiveButton(String positiveButton)
    {
        this.positiveButton = positiveButton;
    }
}

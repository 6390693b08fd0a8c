/*
 * Shows a full-screen popup over a given view with a message and one button. Pressing the button
 * closes the popup and, when the caller asked for it, starts YardimIsteActivity through the
 * inherited openHelpActivity.
 */
package app;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import tr.gov.norvimex.haydi.R;

import ui.BaseActivity;

public class PopupHelper extends BaseActivity
{
    public void showPopup(View rootView, Context context, String message, boolean redirect)
    {

        LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.popup_window, null);

        // The last argument makes the window focusable, so it takes key input such as back while
        // it is shown.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        TextView txtMesaj = popupView.findViewById(R.id.txtMesaj);
        txtMesaj.setText(message);

        Button btnTamam = popupView.findViewById(R.id.btnTamam);
        btnTamam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The redirect flag is captured from the call. The application context is passed,
                // which works because openHelpActivity adds the new-task flag.
                if (redirect)
                    openHelpActivity(context.getApplicationContext());
            }
        });
    }
}

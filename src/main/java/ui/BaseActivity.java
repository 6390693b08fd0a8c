/*
 * Base screen class that adds a helper for starting YardimIsteActivity from any context.
 */
package ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tr.gov.norvimex.haydi.activity.YardimIsteActivity;

public abstract class BaseActivity extends AppCompatActivity {
    public void openHelpActivity(Context context) {
        Intent mainMenuIntent = new Intent(context, YardimIsteActivity.class);
        // The new-task flag lets startActivity run from a context that is not an activity, such as
        // the application context that PopupHelper passes.
        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainMenuIntent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

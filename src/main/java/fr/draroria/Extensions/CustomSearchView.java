package fr.draroria.Extensions;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.SearchView;

/**
 * SearchView that hands the back key to the screen showing it, even while the keyboard is up, so
 * the screen decides whether back closes the keyboard, the search or the page.
 */
public class CustomSearchView extends SearchView {

    // The screen currently showing a search bar, set by it on resume.
    private static Activity searchActivity;

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setSearchActivity(Activity activity) {
        searchActivity = activity;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (searchActivity != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                searchActivity.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}

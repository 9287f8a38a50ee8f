package com.mivorio.dev519296.app769511;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's screens: sets the content and title, sets up ads unless the feature is
 * bought, applies the theme colours and offers the preferences screen in the options menu.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final int MENU_SETTINGS = Menu.FIRST + 1000;

    /** A lazily computed flag shared by the instances of a screen. */
    public static class FlagCache {
        public boolean loaded;
        public boolean value;
    }

    protected abstract void setContentLayout();

    protected abstract String getActivityTitle();

    protected abstract boolean isFeatureEnabled();

    /** -1 for either value means: take it from the theme. */
    protected abstract void applyThemeColors(int colorHint, int colors);

    public abstract String[] getActivityClasses();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        if (!isFeatureEnabled()) {
            setupAds();
        }
        applyThemeColors(-1, -1);
        // The screen's own content is hidden while the preferences fragment is on the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showContent();
            }
        });
        showContent();
    }

    private void showContent() {
        View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (content != null) {
            content.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setupAds() {
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.CATEGORY_SECONDARY, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_SETTINGS) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PodcastPreferencesFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

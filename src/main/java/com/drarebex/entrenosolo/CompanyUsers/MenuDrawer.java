/*
 * Hosts one fragment at a time in menu_container behind a start-side navigation drawer. onCreate
 * links the drawer toggle to the action bar, shows the access-code entry only when
 * Global.CheckIfCompanyUser allows it, and opens the public course list. Drawer taps go to
 * onNavigationItemSelected, which swaps the fragment through ShowFragment and closes the drawer.
 * The toggle field is shared with onOptionsItemSelected, which lets the action bar's home button
 * open and close the drawer.
 */
package com.drarebex.entrenosolo.CompanyUsers;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.drarebex.entrenosolo.CompanyUsers.MenuFragments.ShowCodeAccess;
import com.drarebex.entrenosolo.CompanyUsers.MenuFragments.ShowPublicCourses;
import com.drarebex.entrenosolo.Global;
import com.drarebex.entrenosolo.R;

/**
 * Navigation drawer over the public course list, shown first, and, for a stored company user,
 * the access code.
 */
public class MenuDrawer extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    private DrawerLayout drawer_layout;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_drawer);
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer_layout, R.string.OPEN_MENU, R.string.CLOSE_MENU);
        drawer_layout.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Called after the listener is added and the home button is enabled, so the indicator
        // matches the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigation_view = (NavigationView) findViewById(R.id.navigation_view);
        // Decided once per launch, so a user who never logged in cannot reach ShowCodeAccess from
        // the drawer.
        navigation_view.getMenu().findItem(R.id.nav_code_access).setVisible(Global.CheckIfCompanyUser(this));
        navigation_view.setNavigationItemSelectedListener(this);
        Global.overrideFonts(this, findViewById(android.R.id.content));
        // On recreation the fragment manager restores the fragment already in the container;
        // adding the list again would replace whatever screen the user had open.
        if (savedInstanceState == null)
        {
            ShowFragment(ShowPublicCourses.newInstance(null, null));
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == R.id.nav_code_access)
        {
            ShowFragment(ShowCodeAccess.newInstance(null, null));
        }
        else
        {
            // Every item other than the access code, including any added to the menu later, falls
            // back to the public course list.
            ShowFragment(ShowPublicCourses.newInstance(null, null));
        }
        drawer_layout.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle gets the first chance and consumes the home button; other items go to the
        // default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void ShowFragment(Fragment fragment)
    {
        // replace drops the previous fragment and nothing is added to the back stack, so Back
        // leaves the activity. commit runs later, which is why tests call
        // executePendingTransactions.
        getFragmentManager().beginTransaction().replace(R.id.menu_container, fragment).commit();
    }
}

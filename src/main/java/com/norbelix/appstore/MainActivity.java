package com.norbelix.appstore;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norbelix.appstore.fragment.HomeFragment;
import com.norbelix.appstore.fragment.MineFragment;
import com.norbelix.appstore.fragment.UpdatesFragment;

/**
 * 主 Activity —— 底部导航 + Fragment 管理
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each tab keeps one fragment instance, the restored one after recreation, and tab switches
     * hide and show it instead of replacing it, so its state survives switching.
     */
    private HomeFragment homeFragment = new HomeFragment();
    private UpdatesFragment updatesFragment = new UpdatesFragment();
    private MineFragment mineFragment = new MineFragment();

    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                switchFragment(homeFragment);
                return true;
            } else if (id == R.id.nav_updates) {
                switchFragment(updatesFragment);
                return true;
            } else if (id == R.id.nav_mine) {
                switchFragment(mineFragment);
                return true;
            }
            return false;
        });

        // Only a fresh start adds the home fragment. On recreation the fragment manager restores
        // the fragments it had added; the tabs take them over, and the shown one is current.
        if (savedInstanceState == null) {
            // 默认显示「首页」(应用中心)
            switchFragment(homeFragment);
        } else {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof HomeFragment) homeFragment = (HomeFragment) f;
                else if (f instanceof UpdatesFragment) updatesFragment = (UpdatesFragment) f;
                else if (f instanceof MineFragment) mineFragment = (MineFragment) f;
                else continue;
                if (!f.isHidden()) currentFragment = f;
            }
        }
    }

    private void switchFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The first call only adds. Later calls hide the current fragment and add the target, or
        // show it if it is already added. Selecting the tab already shown does nothing.
        if (currentFragment == null) {
            ft.add(R.id.fragment_container, fragment).commit();
        } else if (currentFragment != fragment) {
            if (!fragment.isAdded()) {
                ft.hide(currentFragment).add(R.id.fragment_container, fragment).commit();
            } else {
                ft.hide(currentFragment).show(fragment).commit();
            }
        }
        currentFragment = fragment;
    }
}

/*
 * Lets a PreferenceActivity use AppCompat features by routing content views, the menu inflater,
 * the title and lifecycle events through one AppCompatDelegate. The delegate is created lazily on
 * first use and kept for the activity's lifetime, and every override below reaches it through
 * getDelegate.
 */
package ru.weltelor.android.realty.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CommonPreferences extends PreferenceActivity {

  /**
   * Null until getDelegate first runs; all forwarding methods read it through that getter, never
   * directly, so they never see it null.
   */
  private AppCompatDelegate delegate;

  /**
   * Passing null as the callback gives the delegate no AppCompatCallback; the same instance is
   * returned on every later call.
   */
  final AppCompatDelegate getDelegate() {
    if (delegate == null) {
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }

  @Override public void addContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().addContentView(view, params);
  }

  @NonNull @Override public MenuInflater getMenuInflater() {
    return getDelegate().getMenuInflater();
  }

  @Override public void invalidateOptionsMenu() {
    getDelegate().invalidateOptionsMenu();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getDelegate().onConfigurationChanged(newConfig);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The view factory must be installed and the delegate created before super.onCreate, so that
    // views inflated afterwards are built by AppCompat.
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  @Override protected void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override protected void onStop() {
    super.onStop();
    getDelegate().onStop();
  }

  @Override protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    // Copies the new title into the delegate so the AppCompat action bar shows it too.
    getDelegate().setTitle(title);
  }

  @Override public void setContentView(@LayoutRes int layoutResID) {
    getDelegate().setContentView(layoutResID);
  }

  @Override public void setContentView(View view) {
    getDelegate().setContentView(view);
  }

  @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().setContentView(view, params);
  }
}

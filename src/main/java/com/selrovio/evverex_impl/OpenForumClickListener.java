/*
 * When its preference is clicked, opens a fixed forum web address through an ACTION_VIEW intent
 * started from the owning fragment, and returns true so the click counts as handled.
 */
package com.selrovio.evverex_impl;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

// OpenForumClickListener — opens the forum URL.
public final class OpenForumClickListener implements Preference.OnPreferenceClickListener {
    public final SettingAct.SettingFragment owner;
    public OpenForumClickListener(SettingAct.SettingFragment owner) { this.owner = owner; }
    @Override public final boolean onPreferenceClick(Preference p) {
        owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://board.example/cgi/cb/c-board.cgi")));
        return true;
    }
}

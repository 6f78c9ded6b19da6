package com.fg.persoslite.fragments;

import com.fg.persoslite.EditContactsActivity;

/**
 * The contacts screen reached from Settings and from the end of the wizard: the contact list
 * with its pick, add, delete and clear actions, as EditContactsActivity does them.
 */
public class ContactosFragmentActivity extends EditContactsActivity {
}

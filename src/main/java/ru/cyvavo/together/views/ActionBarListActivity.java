package ru.cyvavo.together.views;

import ru.cyvavo.together.BindingActivity;

/**
 * Base of the toolbar list screens (downloads, soundtracks). Their fragments treat it as a
 * BindingActivity; the toolbar, app and ga members it needs all come from there.
 */
public class ActionBarListActivity extends BindingActivity {
}

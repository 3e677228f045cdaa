/*
 * Operations the main screen can call on each list fragment: searching, becoming selected and
 * tearing down.
 */
package ru.cyvavo.together.views.fragments.main;

public interface IMainListFragment {
    public void searchData(String aQuery, int aRecentQueryId);
    public void makeSelected();
    public void clearInstance();
}

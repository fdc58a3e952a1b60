/*
 * Posted to the main thread by SearchScreen when a query is skipped; it clears the screen's
 * loading flag so the search box stops waiting.
 */
package com.dorritec.polnav.mobile.androidAuto;

class LoadingResetTask implements Runnable {
    final SearchScreen searchScreen;

    LoadingResetTask(SearchScreen searchScreen) {
        this.searchScreen = searchScreen;
    }

    @Override
    public void run() {
        searchScreen.setProgressVisibility(4);
    }
}

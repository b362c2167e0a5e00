package com.telnetec.obiwan.venus;

/**
 * Base contract for a presenter
 */

public interface BasePresenter<ViewT> {

    /**
     * Unsubscribes the view from any events and invalidates it
     */
    void onDestroyView();

    /**
     * Handles hardware back button press and returns true if event was consumed
     * @return true if event is consumed
     */
    boolean onBackPressed();
}

package com.telnetec.obiwan.venus;

/**
 * Base contract for view
 */
public interface BaseView<T> {

    /**
     * Set presenter for the view to use
     * @param presenter presenter
     */
    void setPresenter(T presenter);
}

package com.quararex.youni.modules.contacts;

/**
 * Callbacks through which a contacts list reports refreshes, loading, opening, closing and
 * scrolling.
 */
public interface ContactsListListener
{
    void onRefresh();
    
    void onLoadingChanged(boolean loading);
    
    void onOpen();
    
    void onClose();
    
    void onScrollStart();
    
    void onScrollEnd();
}

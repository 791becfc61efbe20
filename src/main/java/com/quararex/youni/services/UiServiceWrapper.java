package com.quararex.youni.services;

import android.os.RemoteException;

/**
 * 通知栏服务封装
 */
public final class UiServiceWrapper
{
    /**
     * May be null. Every method checks it first, so a wrapper built with null turns each call into
     * a no-op and each query into false.
     */
    private INoti service;

    public UiServiceWrapper(INoti service)
    {
        this.service = service;
    }

    /**
     * Reports only that a service object was supplied. It does not check whether the remote side
     * is still alive.
     */
    public final boolean isAttached()
    {
        return service != null;
    }

    public final void sendText(String text)
    {
        // A null text is dropped here as well as a missing service, so removeTag never receives
        // null from this wrapper.
        if (service == null || text == null)
        {
            return;
        }
        try
        {
            service.removeTag(text);
        }
        catch (RemoteException e)
        {
            // Remote failures are printed and swallowed here and in every method below. Callers
            // get no signal that the call never reached the service.
            e.printStackTrace();
        }
    }

    public final void sendRecord(String tag, String title, String summary,
            String message, long time, long smsId, String title2, long sourceId)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.postNotification(tag, title, summary, message, time,
                    smsId, null, sourceId);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void sendRecordShort(String tag, String title, String summary,
            String message, long time, long smsId, String title2)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.updateNotification(tag, title, summary, message, time,
                    smsId, null);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void sendTimed(String summary, long time)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.setTimestamp(summary, time);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void sendRecordAlt(String tag, String title, String summary,
            String message, long time, long smsId, String title2)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.cancelNotification(tag, title, summary, message, time,
                    smsId, null);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void sendStrings(String text, String summary, String number,
            String smsContent, String person, String date)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.logEvent(text, summary, number, smsContent, person, date);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void flushPending()
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.release();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void cancelById(long id)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.setDelay(-1L);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final boolean queryFlag(boolean text, long personId, long id)
    {
        if (service == null)
        {
            return false;
        }
        try
        {
            return service.checkVisible(false, personId, id);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        // Reached only after a RemoteException, so a failed remote call looks the same to the
        // caller as a false answer.
        return false;
    }

    public final boolean queryStatus(boolean status, long personId, long id)
    {
        if (service == null)
        {
            return false;
        }
        try
        {
            return service.checkActive(true, personId, id);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        // As in queryFlag, a RemoteException ends here and reads as false, the same as a genuine
        // negative answer.
        return false;
    }

    public final void clearAll()
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.flush();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void setFlagged(boolean text, String normal, String emotion,
            int flag)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.showNotice(true, normal, emotion, flag);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void setStatus(boolean id, String status, String emotion, int flag)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.refreshNotice(true, status, emotion, flag);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void setHidden(boolean hidden, String normal, int emotion)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.setNoticeLevel(false, normal, 1);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void setEnabled(boolean enabled)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.setVisible(enabled);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void removeItem(String summary)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.setSource(summary);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void removeById(long id)
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.setTime(id);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public final void finish()
    {
        if (service == null)
        {
            return;
        }
        try
        {
            service.dismiss();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

}

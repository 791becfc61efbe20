/*
 * Holds per-number contact data with a staleness flag, plus one process-wide dispatcher that can
 * mark the entries in its map stale. init must run before refreshAll, because refreshAll uses the
 * static dispatcher that init creates. The static ContentObserver calls refreshAll whenever it is
 * notified. The dispatcher also owns a background worker thread that runs queued tasks in order.
 * Number and name are read and written under the entry's own monitor, the same lock markAllStale
 * takes per entry.
 */
package com.quararex.youni.modules.contact;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.quararex.youni.providers.YouniContracts;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class ContactEntry {
	private static ContactUpdateDispatcher dispatcher;
    /**
     * new Handler() binds to the Looper of the thread that first initializes this class; onChange
     * ignores the selfUpdate flag.
     */
    private static final ContentObserver observer = 
        new ContentObserver(new Handler()) {
            @Override
            public final void onChange(boolean selfUpdate) {
                refreshAll();
            }            
        };

	private static final HashSet<Contact.UpdateListener> listeners = new HashSet<Contact.UpdateListener>();
	
	private String name;
	private String number;
	private String nameAndNumber;
	
	private boolean loading;
    private long lastUpdated;
    private int version;
    private boolean isStale;
    
    public int type;
    public String nickName;
    
    public String signature;
    public boolean hidden;

    /**
     * A new entry starts stale with empty name, nickname and signature, so getDisplayName returns
     * the number until a name is set.
     */
    public ContactEntry(String number) {
        this.name = "";
		setNumber(number);

        loading = false;
        lastUpdated = 0;
        version = 0;
        isStale = true;
        
        type = 0;
        nickName = "";
        
        signature = "";
        hidden = false;
    }
    
    @Override
    public final String toString() {
        // Null fields print as the text null, and isStale is appended after the closing brace,
        // e.g. "..., nickName=}, isStale=true".
        return 
            String.format(
                "{ number=%s, name=%s, nameAndNumber=%s, nickName=%s}",
                number != null ? number : "null",
                name != null ? name : "null",
                nameAndNumber != null ? nameAndNumber : "null",
                nickName != null ? nickName : "null"
            )
            + ", isStale=" + isStale;
    }
    
    /**
     * Marks every entry known to the dispatcher as stale.
     */
    public static void refreshAll() {
        // Throws NullPointerException if init has not been called.
        dispatcher.markAllStale();
    }
    
    public final synchronized String getNumber() {
        return number;
    }

    private synchronized void setNumber(String value) {
        number = value;
    }

    public final synchronized String getDisplayName() {
        // A null or empty name falls back to the number, e.g. name "" and number "123" gives
        // "123".
        return TextUtils.isEmpty(name) ? number : name;
    }

    private static final class ContactUpdateDispatcher {
        private static final Uri uri = YouniContracts.ContactsTable.contactsUri;
        private static final String[] projection =
                new String[] {
                    "contact_id",
                    "display_name",
                    "nick_name",
                    "signature",
                    "phone_number",
                    "contact_type"};

        private static final Uri contactUri = ContactsContract.Data.CONTENT_URI;
        private static final String[] contactProjection =
                new String[] {"data4",
                              "contact_presence",
                              "contact_id",
                              "display_name"};
        
        private final Context context;
        private final WorkerQueue worker = new WorkerQueue();  
        private final HashMap<String, ArrayList<ContactEntry>> entriesByKey = 
            new HashMap<String, ArrayList<ContactEntry>>();
        
        static final CharBuffer buffer = CharBuffer.allocate(5);

        private static final class WorkerQueue {
            private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();
            /**
             * Takes tasks from the front of the list, first in first out, and waits on the list's
             * monitor while it is empty, so code that adds a task must notify on tasks.
             */
            Thread thread = new Thread(new Runnable() {    
                @Override
                public final void run() {
                    while (true) {
                        Runnable task = null;
                        synchronized (tasks) {
                            if (tasks.size() == 0) {
                                try {
                                    // After any wakeup, by notify, interrupt or spuriously, the
                                    // size is checked again, so a wakeup with nothing queued just
                                    // loops.
                                    tasks.wait();
                                } catch (InterruptedException e) {
                                    // Ignore the exception
                                }
                            }
                            
                            if (tasks.size() > 0) {
                                task = tasks.remove(0);
                            }
                        }
                        
                        if (task != null) {
                            // The task runs outside the lock so new tasks can be queued meanwhile;
                            // an exception thrown by a task ends the loop and the thread.
                            task.run();
                        }
                    }
                }
            });

            public WorkerQueue() {
                // The thread starts here, so each WorkerQueue, and so each dispatcher, owns its
                // own running thread.
                thread.start();
            }
        }
        
        private ContactUpdateDispatcher(Context context) {
            this.context = context;
        }
        
		final void markAllStale() {
			// The dispatcher lock guards the map, and each entry is locked in turn so the flag
			// write matches ContactEntry's synchronized accessors.
			synchronized (this) {
				for (ArrayList<ContactEntry> entries : entriesByKey.values()) {
					for (ContactEntry entry : entries) {
						synchronized (entry) {
							entry.isStale = true;
						}
					}
				}
			}
		}
    }
    
	public static void init(Context context) {
		// Each call replaces the dispatcher and so starts another worker thread; RecipientUtils is
		// initialized with the same context.
		dispatcher = new ContactUpdateDispatcher(context);
        
        RecipientUtils.init(context);
	}
}

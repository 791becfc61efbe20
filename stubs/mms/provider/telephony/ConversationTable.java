// Stand-in for a telephony-provider compatibility class under the obfuscated name
// mms.provider.telephony.ConversationTable: the threads and messages of the platform's SMS/MMS
// provider. It hands on to android.provider.Telephony.
package mms.provider.telephony;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Set;

public final class ConversationTable {

	private ConversationTable() {
	}

	public static final class Threads {
		private Threads() {
		}

		/** The thread of a single address, created when it doesn't exist. */
		public static long getOrCreateThreadId(Context context, String recipient) {
			return Telephony.Threads.getOrCreateThreadId(context, recipient);
		}

		/** The thread of a group of addresses, created when it doesn't exist. */
		public static long getOrCreateThreadId(Context context, Set<String> recipients) {
			return Telephony.Threads.getOrCreateThreadId(context, recipients);
		}
	}

	public static final class Messages {
		private Messages() {
		}

		/** The SMS messages of every thread. */
		public static final Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;
	}
}

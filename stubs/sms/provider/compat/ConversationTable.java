// Stand-in for a telephony-provider compatibility class under the obfuscated name
// sms.provider.compat.ConversationTable: the threads of the platform's SMS/MMS provider. It hands
// on to android.provider.Telephony.
package sms.provider.compat;

import android.content.Context;
import android.provider.Telephony;

public final class ConversationTable {

	private ConversationTable() {
	}

	public static final class Threads {
		private Threads() {
		}

		/** The thread id of an address; the provider allocates one for a new address. */
		public static long getThreadId(Context context, String recipient) {
			return Telephony.Threads.getOrCreateThreadId(context, recipient);
		}
	}
}

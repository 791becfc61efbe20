package com.quararex.youni.modules.koufei;

import com.quararex.youni.utils.FileUtils2;

/**
 * Where the fee messages are kept: one file per message, named after its date.
 */
final class KoufeiStore {

	static final String dir = FileUtils2.baseDir + "/koufei";

	private KoufeiStore() {
	}
}

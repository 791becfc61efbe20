/*
 * Base for plugin list rows, carrying only an integer category, defaulting to zero.
 */
package com.quararex.youni.modules.plugin;

public class PluginBase {
	public int category = 0;
}

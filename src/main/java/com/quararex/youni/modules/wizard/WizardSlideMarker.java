/*
 * An empty marker interface with no methods to implement.
 */
package com.quararex.youni.modules.wizard;

public interface WizardSlideMarker {

}

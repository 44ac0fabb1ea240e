/*
 * Holds one view set by a caller; null until set.
 */
package org.bratebex.gpi.util;

import android.view.View;

public class TypingField {
	
	private View typingField = null;
	
	public void setTypingField(View field) {
		this.typingField = field;
	}
	
	public View getTypingField() {
		return typingField;
	}

}

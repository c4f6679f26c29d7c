/*
 * Only forwards the context and XML attributes to View, adding no drawing or state.
 */
package viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sensor status bar of the display screen.
 */
public class statusView extends View {
	public statusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

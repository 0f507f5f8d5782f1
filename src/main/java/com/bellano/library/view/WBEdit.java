/*
 * Deprecated EditText whose four-argument constructor sets a hint and attaches a WBTextWatch built
 * from the given WBUtils and formatter id; the one-argument form adds nothing.
 */
package com.bellano.library.view;

import android.content.Context;
import android.widget.EditText;

import com.bellano.library.utility.WBUtils;
import com.bellano.library.view.Listener.WBTextWatch;

@Deprecated
public class WBEdit extends EditText {

    public WBEdit(Context context) {
        super(context);
    }

    public WBEdit(Context context, String hint, int textFormatterId, WBUtils u) {
        super(context);
        this.setHint(hint);
        WBTextWatch tw = new WBTextWatch(u, textFormatterId);
        addTextChangedListener(tw);
    }
}

/*
 * Implements a TransformationMethod that shows a view's text in upper case. The locale is read
 * once from the context's configuration in the constructor, so a later locale change only takes
 * effect in a new instance.
 */
package android.support.v7.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

// Upper-cases the shown text using the context's locale.
public class AllCapsTransformationMethod implements TransformationMethod {
    private Locale locale;
    
    
    public AllCapsTransformationMethod(Context context) {
        this.locale = context.getResources().getConfiguration().locale;
    }

    public CharSequence getTransformation(CharSequence source, View view) {
        if (source != null) {
            source = source.toString().toUpperCase(this.locale);
        } else {
            source = null;
        }

        return source;
    }

    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}

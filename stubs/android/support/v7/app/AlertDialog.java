package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

// Stand-in for the support library's AlertDialog: its Builder hands on to the framework's.
public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        // Sets the title.
        public Builder a(CharSequence title) {
            setTitle(title);
            return this;
        }

        // Sets the content view.
        public Builder b(View view) {
            setView(view);
            return this;
        }

        // Sets the positive button.
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        // Sets the negative button.
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeButton(text, listener);
            return this;
        }

        // Creates the dialog.
        public android.app.AlertDialog b() {
            return create();
        }
    }
}

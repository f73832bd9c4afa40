/*
 * Handles the buttons of the renderer-crash dialog that GameWebViewClient opens, reaching the
 * activity through that client.
 */
package app.host;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final GameWebViewClient client;

    public DialogClickListener(GameWebViewClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Mode 0, the Reopen button, recreates the activity; any other mode, the Close button,
        // finishes it.
        switch (this.mode) {
            case 0:
                this.client.activity.recreate();
                return;
            default:
                this.client.activity.finish();
                return;
        }
    }
}

// Stand-in for AIHelp, whose support service can't be reached here (see README.md).
package net.aihelp.ui.listener;

/** Stand-in for AIHelp: hears the count of unread support messages. */
public interface OnMessageCountArrivedCallback {
    void onMessageCountArrived(int count);
}

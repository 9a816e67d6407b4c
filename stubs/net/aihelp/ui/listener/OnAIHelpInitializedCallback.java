// Stand-in for AIHelp, whose support service can't be reached here (see README.md).
package net.aihelp.ui.listener;

/** Stand-in for AIHelp: hears that AIHelp is ready. */
public interface OnAIHelpInitializedCallback {
    void onAIHelpInitialized();
}

package net.aihelp.ui.listener;

/** Stand-in for AIHelp: hears that AIHelp is ready. */
public interface OnAIHelpInitializedCallback {
    void onAIHelpInitialized();
}

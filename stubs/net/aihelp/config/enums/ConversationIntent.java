// Stand-in for AIHelp, whose support service can't be reached here (see README.md).
package net.aihelp.config.enums;

/** Stand-in for AIHelp: who answers a conversation first. */
public enum ConversationIntent {
    BOT_SUPPORT, HUMAN_SUPPORT
}

// Stand-in for AIHelp, whose support service can't be reached here (see README.md).
package net.aihelp.config.enums;

/** Stand-in for AIHelp: when the FAQ offers a conversation. */
public enum ShowConversationMoment {
    NEVER, ALWAYS
}

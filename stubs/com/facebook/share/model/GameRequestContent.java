// Stand-in for the Facebook SDK, whose services can't be reached here (see README.md).
package com.facebook.share.model;

/** Stand-in for the Facebook SDK: a game request to send. */
public final class GameRequestContent {
    private final String title;
    private final String message;

    private GameRequestContent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public static final class Builder {
        private String title;
        private String message;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(title, message);
        }
    }
}

// Stand-in for Twitter's TweetComposer: show() starts an ACTION_SEND intent with the text, url and image.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {
    public static class Builder {
        private final Context context;
        private String text;
        private Uri image;
        private URL url;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        /**
         * Always starts a plain ACTION_SEND aimed at no app, unlike Twitter's TweetComposer, which
         * targets the Twitter app and falls back to a tweet web page.
         */
        public void show() {
            String message = text == null ? "" : text;
            if (url != null) {
                message = message.isEmpty() ? url.toString() : message + " " + url;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            if (image != null) {
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, image);
            } else {
                intent.setType("text/plain");
            }
            context.startActivity(intent);
        }
    }
}

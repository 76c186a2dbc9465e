/*
 * Holds the newsletter list reply as Gson fills it: a total plus one NewsLetters entry per issue,
 * read through getters.
 */
package com.quavevel.ctfclub.android.bean;

import java.util.ArrayList;

/**
 * The newsletter list response, read with Gson: the field names are the JSON keys.
 */
public class NewsLetterBean extends BaseResponse {
    public int newsletter_total;
    public ArrayList<NewsLetters> newsletters;

    public static class NewsLetters {
        /**
         * Renaming any of these fields leaves it null after parsing unless the JSON key is renamed
         * too.
         */
        private String newsletter_id;
        private String year;
        private String month;
        private String image;
        private String link;

        public String getNewsletter_id() {
            return newsletter_id;
        }

        public String getYear() {
            return year;
        }

        public String getMonth() {
            return month;
        }

        public String getImage() {
            return image;
        }

        public String getLink() {
            return link;
        }
    }
}

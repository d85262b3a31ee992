/*
 * An immutable value that pairs a piece of text with a language tag, compared and hashed by both
 * fields.
 */
package app.web;

import java.util.Objects;

import util.Equality;

public final class SpeechSegment {
    public final String text;
    public final String lang;

    public SpeechSegment(String text, String lang) {
        // Text is required, so a null text throws NullPointerException here; lang is stored
        // without a check.
        Objects.requireNonNull(text);
        this.text = text;
        this.lang = lang;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SpeechSegment) {
                SpeechSegment speechSegment = (SpeechSegment) obj;
                if (Equality.areEqual(this.text, speechSegment.text) && this.lang.equals(speechSegment.lang)) {
                    return true;
                }
                return false;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Computed as 31 times the text hash plus the lang hash, which covers the same two fields
        // that equals compares.
        return this.lang.hashCode() + (this.text.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "SpeechSegment(text=" + this.text + ", lang=" + this.lang + ")";
    }
}

// Stand-in for Answers' CustomEvent (com.crashlytics.android.answers, not served): a named event.
package com.crashlytics.android.answers;

public class CustomEvent {

    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}

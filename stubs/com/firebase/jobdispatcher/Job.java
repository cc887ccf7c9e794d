// Stand-in for firebase-jobdispatcher's Job (not served): what to run, under which tag, when and with
// which extras.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final JobTrigger trigger;
    final boolean replaceCurrent;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        trigger = builder.trigger;
        replaceCurrent = builder.replaceCurrent;
        extras = builder.extras;
    }

    public static final class Builder {

        private Class<? extends JobService> service;
        private String tag;
        private JobTrigger trigger;
        private boolean replaceCurrent;
        private Bundle extras;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * No check that a service and tag are set, unlike firebase-jobdispatcher, whose build()
         * validates the job and throws on an invalid one.
         */
        public Job build() {
            return new Job(this);
        }
    }
}

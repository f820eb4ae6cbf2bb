/*
 * Subscribes the app in the background to a Firebase Cloud Messaging topic named by the part after
 * "public/".
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;

final class TopicSubscribeTask extends AsyncTask {
    private String topic;

    TopicSubscribeTask(String topic) {
        this.topic = topic;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Example: "app/public/news" splits into ["app/", "news"] and subscribes to "news"; a name
        // without "public/" is used whole.
        String[] separated = topic.split("public/");
        String shortTopic = separated[0];
        if (separated.length == 2) {
            shortTopic = separated[1];
        }

        // the 'default' topic is subscribed under its alias
        shortTopic = shortTopic.equalsIgnoreCase("default") ? "chabok" : shortTopic;
        FirebaseMessaging.getInstance().subscribeToTopic(shortTopic);
        return true;
    }

    @Override
    protected final void onPostExecute(Object result) {
    }
}

/* Stand-in for Firebase Firestore's AggregateSource: where an aggregation is computed. */
package com.google.firebase.firestore;

public enum AggregateSource {
    SERVER
}

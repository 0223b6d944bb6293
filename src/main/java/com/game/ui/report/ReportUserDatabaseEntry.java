/*
 * Plain data object that Firestore maps to and from a document through its empty constructor and
 * getter and setter pairs, so the property names become the document's keys.
 */
package com.game.ui.report;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * One report a user has filed against another user: the reported user's id and name.
 */
public class ReportUserDatabaseEntry {

    private String reportUserId;
    private String reportUserName;
    /**
     * When this is null on a write, Firestore stores the server's time instead.
     */
    @ServerTimestamp
    private Date timestamp;

    /**
     * Firestore needs this empty constructor to rebuild the object from a document.
     */
    public ReportUserDatabaseEntry() {

    }

    public String getReportUserId() {
        return reportUserId;
    }

    public void setReportUserId(String reportUserId) {
        this.reportUserId = reportUserId;
    }

    public String getReportUserName() {
        return reportUserName;
    }

    public void setReportUserName(String reportUserName) {
        this.reportUserName = reportUserName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
